/*
 * Singleton front end that keeps the BLE link state in static fields and drives it through
 * SdkHandler on the main looper. connect stores the name and PIN, arms the timeout (4115) and
 * queues a scan (4112). When a device's advertised name matches, ScanCallback stops the scan and
 * posts 4114 with its address, which starts the GATT connect. State codes arrive as 4116, and 4117
 * marks the link as connected (16) and starts a new heart thread. wirteSync sends a packet with a
 * sequence byte and polls the shared response field, resending on timeout. LifecycleCallbacks and
 * BluetoothReceiver track the foreground and adapter state to reconnect or auto-close (4119).
 */
package com.valrevia.sim.sdk;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.valrevia.common.ByteUtil;
import com.valrevia.sim.prefs.SimConfig;
import com.valrevia.sim.prefs.SimPrefs;

public class ValreviaSim
{
  private static ValreviaSim instance;
  private static Context context;
  static ValreviaSimCallback callback;
  private static BluetoothManager bluetoothManager;
  static BluetoothAdapter bluetoothAdapter;
  /**
   * Holds the last state code. The value 16 is treated as connected all through this class; it is
   * set by messages 4116 and 4117.
   */
  static int connectionState = 0;
  /**
   * Starts true, so scans and connects are ignored until connect(name, pin) clears it. close sets
   * it again.
   */
  boolean userClosed = true;
  /**
   * Volatile so that a value stored from another thread is seen by the polling loop in wirteSync.
   * It is cleared before each send and after each read.
   */
  static volatile byte[] response = null;
  static Handler handler;
  static boolean connecting;
  static MyHeartThread heartThread;
  static BleConnModel bleConnModel;
  static String bleName;
  /**
   * In seconds. connect multiplies it by 1000, so the default of 20 arms 4115 after 20000 ms.
   */
  private static int connectTimeout = 20;
  private static SdkCommunicateManager communicateManager;
  private boolean adapterEnabledByUs;
  static boolean autoClose = true;
  static boolean disableBtOnClose = true;
  static int closeDelaySeconds = 300;
  static boolean inForeground;
  static int activityCount;
  static PowerManager.WakeLock wakeLock;
  private static BluetoothReceiver bluetoothReceiver;
  /**
   * In milliseconds. setSyncTimeout keeps it at 1000 or more.
   */
  private static int syncTimeout = 10000;
  /**
   * Incremented before use, so the first packet carries 2. It runs up to 255, then the next packet
   * carries 1.
   */
  private static int packSeq = 1;
  private static int resendCount = 0;
  /**
   * With 2, wirteSync sends one packet at most three times: the first try plus two resends.
   */
  private static int maxResends = 2;
  static byte[] pendingPacket;
  BluetoothAdapter.LeScanCallback leScanCallback = new ScanCallback(this);

  public static int getConnectionState()
  {
    return connectionState;
  }

  public static void setSyncTimeout(int timeout)
  {
    if (timeout < 1000)
      timeout = 1000;
    syncTimeout = timeout;
  }

  public static String getVersion()
  {
    return "ValreviaSim_v2.0_20161111";
  }

  public static void setConnectTimeout(int timeout)
  {
    connectTimeout = timeout;
  }

  public void connect(String name, String pin)
  {
    // Invalid input returns silently, before anything is stored. The name must be 12 characters
    // and the PIN 6, the same rule haveVcDatas applies to the stored values.
    if ((name == null) || (name.length() != 12) || (pin == null) || (pin.length() != 6))
      return;
    SharedPreferences sharedPreferences = context.getSharedPreferences("com.valrevia.sp.vericard", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    // The pair is stored first so that connect() can reuse it later, for example when message 4120
    // arrives.
    editor.putString("BleName", name).commit();
    editor.putString("BlePin", pin).commit();
    // close sets userClosed to true; it is cleared again below, before any scan is queued.
    if (connectionState == 16)
      close();
    bleName = name;
    communicateManager = SdkCommunicateManager.getInstance(context, callback);
    communicateManager.ask();
    SimConfig.setBleInfo(name, pin);
    this.userClosed = false;
    // If the adapter is off, it is only switched on here. The scan then starts when
    // BluetoothReceiver sees STATE_ON and posts 4120, and that path does not arm the 4115 timeout.
    if (bluetoothAdapter.isEnabled())
    {
      handler.sendEmptyMessageDelayed(4115, connectTimeout * 1000);
      handler.sendEmptyMessageDelayed(4112, 50L);
      return;
    }
    bluetoothAdapter.enable();
    // Lets closeBle switch the adapter off again only when this instance turned it on.
    this.adapterEnabledByUs = true;
  }

  private ValreviaSim(Context appContext, ValreviaSimCallback simCallback)
  {
    context = appContext;
    callback = simCallback;
    bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();
    // The handler runs on the main looper, so every SdkHandler case runs on the main thread.
    handler = new SdkHandler(this, context.getMainLooper());
    bleConnModel = BleConnModel.getInstance(context, handler);
    // The saved packet length is loaded into SimConfig before any link is opened.
    SimPrefs.getInstance(context).restore();
  }

  public static void setSdkParams(boolean enableAutoClose, boolean enableBtDisable, int delaySeconds)
  {
    autoClose = enableAutoClose;
    disableBtOnClose = enableBtDisable;
    closeDelaySeconds = delaySeconds;
    // The delay is clamped to at least 180 s.
    if (closeDelaySeconds < 180)
    {
      closeDelaySeconds = 180;
    }
  }

  public static synchronized ValreviaSim initialize(Application application, ValreviaSimCallback simCallback)
  {
    if (!SimConfig.canInitialize(application, simCallback))
      return null;
    // The instance is built once. A later call returns it unchanged, and the first call's callback
    // is the one kept.
    if (instance == null)
    {
      instance = new ValreviaSim(application, simCallback);
      application.registerActivityLifecycleCallbacks(new LifecycleCallbacks(application));
    }
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    // The receiver is registered once per process, no matter how often initialize runs.
    if (bluetoothReceiver == null)
    {
      bluetoothReceiver = new BluetoothReceiver(instance);
      context.registerReceiver(bluetoothReceiver, filter);
    }
    return instance;
  }

  public void closeBle()
  {
    close();
    SharedPreferences sharedPreferences = context.getSharedPreferences("com.valrevia.sp.vericard", Context.MODE_PRIVATE);
    boolean phonePowered = sharedPreferences.getBoolean("phone_powerd", false);
    // The adapter is switched off only when all three hold: this instance enabled it,
    // disableBtOnClose is set, and the "phone_powerd" preference is true.
    if ((this.adapterEnabledByUs) && (disableBtOnClose) && (phonePowered))
    {
      this.adapterEnabledByUs = false;
      bluetoothAdapter.disable();
    }
    if ((wakeLock != null) && (wakeLock.isHeld()))
    {
      wakeLock.release();
      wakeLock = null;
    }
  }

  public void close()
  {
    // Setting userClosed first makes scan results and queued 4112 and 4114 messages do nothing
    // afterwards.
    this.userClosed = true;
    connectionState = 0;
    callback.onConnectionStateChange(18);
    if ((heartThread != null) && (heartThread.getHandler() != null) && (heartThread.isAlive()))
      heartThread.getHandler().sendEmptyMessage(8208);
    // Removing the pending timeout keeps state 27 from being reported after a close. Message 4113
    // stops any scan still running.
    handler.removeMessages(4115);
    handler.sendEmptyMessage(4113);
    try
    {
      if (bleConnModel == null)
        return;
      bleConnModel.disconnect();
      return;
    }
    catch (Exception exception)
    {
      // Exceptions from disconnect are only printed, so close itself never throws them.
      exception.printStackTrace();
    }
  }

  public synchronized byte[] wirteSync(byte[] data)
  {
    // In the background, every call moves the auto-close back by a full closeDelaySeconds.
    if (!inForeground)
    {
      handler.removeMessages(4119);
      if (autoClose)
        handler.sendEmptyMessageDelayed(4119, closeDelaySeconds * 1000);
    }
    if (connectionState != 16)
      return null;
    // Payloads from 1 to 270 bytes are accepted. After the sequence byte is added, the packet is
    // at most 271 bytes.
    if ((data == null) || (data.length <= 0) || (data.length > 270))
      return null;
    // The sequence byte is added once, so every resend carries the same sequence number.
    pendingPacket = withSequence(data);
    response = null;
    byte[] result = null;
    // For example, with maxResends 2 and syncTimeout 10000 there are up to three tries of about 10
    // s each. Because the method is synchronized, other callers of wirteSync and wirte wait for up
    // to about 30 s.
    while (resendCount <= maxResends)
    {
      // If the link drops between tries, the method resets the resend state and returns null.
      if (connectionState != 16)
      {
        pendingPacket = null;
        resendCount = 0;
        return null;
      }
      bleConnModel.wirte(pendingPacket);
      int waited = 0;
      // Poll for the response, in 10 ms steps, up to syncTimeout
      while ((response == null) && (waited < syncTimeout))
      {
        try
        {
          Thread.sleep(10L);
          waited += 10;
        }
        catch (InterruptedException interruptedException)
        {
          interruptedException.printStackTrace();
        }
      }
      result = response;
      response = null;
      if (result != null)
        break;
      // A try that times out with no response increases resendCount and sends the same packet
      // again.
      resendCount += 1;
    }
    pendingPacket = null;
    resendCount = 0;
    return result;
  }

  public synchronized void wirte(byte[] data)
  {
    if (data.length > 270)
      return;
    // Sends right away with the same size limit and sequence byte as wirteSync. It does not check
    // the link state or wait for a response.
    bleConnModel.wirte(withSequence(data));
  }

  // Prepends a rolling sequence number (1..255) to the packet
  private static byte[] withSequence(byte[] data)
  {
    // Example: with packSeq at 255 the next packet carries 1; with packSeq at 7 it carries 8.
    if (packSeq < 255)
      packSeq += 1;
    else
      packSeq = 1;
    byte[] packet = new byte[data.length + 1];
    System.arraycopy(data, 0, packet, 1, data.length);
    packet[0] = (byte)packSeq;
    return packet;
  }

  public boolean getRssiVal()
  {
    return bleConnModel.getRssiVal();
  }

  public boolean haveVcDatas()
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences("com.valrevia.sp.vericard", Context.MODE_PRIVATE);
    String name = sharedPreferences.getString("BleName", "");
    String pin = sharedPreferences.getString("BlePin", "");
    if ((name == null) || (name.length() != 12) || (pin == null) || (pin.length() != 6))
      return false;
    return true;
  }

  public boolean connect()
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences("com.valrevia.sp.vericard", Context.MODE_PRIVATE);
    String name = sharedPreferences.getString("BleName", "");
    String pin = sharedPreferences.getString("BlePin", "");
    // The stored values are read again inside haveVcDatas. True means a connect attempt was
    // started with them.
    if (haveVcDatas())
    {
      connect(name, pin);
      return true;
    }
    return false;
  }

  public static final boolean isGpsEnable(Context context)
  {
    LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    // Either the GPS provider or the network provider is enough.
    if ((gpsEnabled) || (networkEnabled))
      return true;
    return false;
  }

  static class ScanCallback
    implements BluetoothAdapter.LeScanCallback
  {
    private ValreviaSim sim;

    ScanCallback(ValreviaSim valreviaSim)
    {
      this.sim = valreviaSim;
    }

    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
      // A scan result that arrives after a close stops the scan instead of connecting.
      if (sim.userClosed)
      {
        ValreviaSim.handler.sendEmptyMessage(4113);
        return;
      }
      String name = ByteUtil.parseName(scanRecord);
      // The scan is stopped before 4114 is posted, so one matching advertisement leads to one
      // connect.
      if ((ValreviaSim.bleName != null) && (ValreviaSim.bleName.equals(name)))
      {
        ValreviaSim.handler.sendEmptyMessage(4113);
        ValreviaSim.handler.obtainMessage(4114, device.getAddress()).sendToTarget();
      }
    }
  }

  static class SdkHandler extends Handler
  {
    private ValreviaSim sim;

    SdkHandler(ValreviaSim valreviaSim, Looper looper)
    {
      super(looper);
      this.sim = valreviaSim;
    }

    @Override
    public void handleMessage(Message message)
    {
      super.handleMessage(message);
      switch (message.what)
      {
      default:
        return;
      case 4112:
        // A scan starts only when the user has not closed the link, the adapter is on and the link
        // is not already connected. Clearing connecting lets the next 4114 through.
        if ((!this.sim.userClosed) && (ValreviaSim.bluetoothAdapter.isEnabled()) && (ValreviaSim.connectionState != 16))
        {
          ValreviaSim.connecting = false;
          ValreviaSim.bluetoothAdapter.startLeScan(this.sim.leScanCallback);
          return;
        }
        return;
      case 4113:
        ValreviaSim.bluetoothAdapter.stopLeScan(this.sim.leScanCallback);
        return;
      case 4114:
        // The connecting flag drops repeated 4114 messages from further scan results. State 23 is
        // reported before the GATT connect starts.
        if ((ValreviaSim.connecting == true) || (this.sim.userClosed))
          return;
        ValreviaSim.connecting = true;
        ValreviaSim.callback.onConnectionStateChange(23);
        ValreviaSim.bleConnModel.connect((String)message.obj);
        return;
      case 4115:
        if ((ValreviaSim.connectionState == 16) || (this.sim.userClosed))
          return;
        ValreviaSim.callback.onConnectionStateChange(27);
        return;
      case 4116:
        // arg1 is both stored as the current state and forwarded to the callback.
        ValreviaSim.connectionState = message.arg1;
        ValreviaSim.callback.onConnectionStateChange(message.arg1);
        return;
      case 4117:
        ValreviaSim.connectionState = 16;
        // A heart thread that is still running is sent message 11 before a new thread replaces it.
        if ((ValreviaSim.heartThread != null) && (ValreviaSim.heartThread.getHandler() != null) && (ValreviaSim.heartThread.isAlive()))
          ValreviaSim.heartThread.getHandler().sendEmptyMessage(11);
        ValreviaSim.heartThread = this.sim.new MyHeartThread("MyHeartThread");
        ValreviaSim.heartThread.start();
        ValreviaSim.bleConnModel.setmHeartThreadHandler(ValreviaSim.heartThread.getHandler());
        ValreviaSim.callback.onConnectionStateChange(16);
        return;
      case 4118:
        ValreviaSim.callback.onMsgWrite(1);
        // Reconnect after a failed write unless closed by the user
        if (this.sim.userClosed)
          return;
        // In state 15, a failed write is only reported and the link is left alone.
        if (ValreviaSim.connectionState == 15)
          return;
        ValreviaSim.bleConnModel.disconnect();
        // The link is dropped, then a new scan is queued 50 ms later, and that scan repeats the
        // 4112 checks.
        ValreviaSim.handler.sendEmptyMessageDelayed(4112, 50L);
        return;
      case 4119:
        this.sim.closeBle();
        return;
      // Only 4120 leaves the switch, because every other case returns. It reconnects with the
      // stored name and PIN.
      case 4120:
      }
      this.sim.connect();
    }
  }

  static class LifecycleCallbacks
    implements Application.ActivityLifecycleCallbacks
  {
    private final Application application;

    LifecycleCallbacks(Application application)
    {
      this.application = application;
    }

    public void onActivityStopped(Activity activity)
    {
      // Counts started activities. When it reaches 0, the app is treated as being in the
      // background.
      ValreviaSim.activityCount--;
      if (ValreviaSim.activityCount > 0)
        return;
      ValreviaSim.inForeground = false;
      // A partial wake lock keeps the CPU running for the delayed close. closeBle, or the next
      // activity start, releases it.
      ValreviaSim.wakeLock = ((PowerManager)this.application.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mywakelock");
      ValreviaSim.wakeLock.acquire();
      if (ValreviaSim.autoClose)
      {
        // With the default of 300 s, closeBle runs 300000 ms later unless an activity starts
        // first.
        ValreviaSim.handler.sendEmptyMessageDelayed(4119, ValreviaSim.closeDelaySeconds * 1000);
      }
    }

    public void onActivityStarted(Activity activity)
    {
      ValreviaSim.activityCount++;
      // Any activity start cancels a pending auto-close.
      ValreviaSim.handler.removeMessages(4119);
      if (ValreviaSim.activityCount != 1)
        return;
      ValreviaSim.inForeground = true;
      // Back in front, the wake lock taken for the background is no longer needed.
      if ((ValreviaSim.wakeLock != null) && (ValreviaSim.wakeLock.isHeld()))
        ValreviaSim.wakeLock.release();
      // Only the first activity to start triggers a reconnect, and only when the link is not
      // already connected.
      if (ValreviaSim.connectionState == 16)
        return;
      ValreviaSim.handler.sendEmptyMessageDelayed(4120, 50L);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
    {
    }

    public void onActivityResumed(Activity activity)
    {
    }

    public void onActivityPaused(Activity activity)
    {
    }

    public void onActivityDestroyed(Activity activity)
    {
    }

    public void onActivityCreated(Activity activity, Bundle bundle)
    {
    }
  }

  public static class BluetoothReceiver extends BroadcastReceiver
  {
    private ValreviaSim sim;

    public BluetoothReceiver(ValreviaSim valreviaSim)
    {
      this.sim = valreviaSim;
    }

    public void onReceive(Context context, Intent intent)
    {
      // Only STATE_ON is handled. A missing extra yields BluetoothAdapter.ERROR and is ignored.
      switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
      {
      default:
        return;
      case BluetoothAdapter.STATE_ON:
      }
      // A reconnect is queued only when the user has not closed the link, the app is in the
      // foreground and the link is not already connected.
      if ((this.sim.userClosed) || (ValreviaSim.inForeground == false) || (ValreviaSim.connectionState == 16))
        return;
      ValreviaSim.handler.sendEmptyMessageDelayed(4120, 50L);
    }
  }
}
