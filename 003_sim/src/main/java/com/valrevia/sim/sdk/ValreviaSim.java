/*
 * Drives a Bluetooth LE link to one SIM device, named by a stored 12-character name and a
 * 6-character pin, as a process-wide singleton whose state lives mostly in static fields. Public
 * calls such as connect and close mostly post message codes to a main-looper handler, which steps
 * through scan, connect, connected, error and auto-close; the same handler is passed to the
 * connection module. Once the link reaches state 16, a heartbeat thread sends a keep-alive after
 * ten idle seconds. A looper thread matches replies to the pending command by its leading sequence
 * byte, which lets wirteSync block until its answer arrives. Activity lifecycle counting and the
 * adapter-on broadcast trigger reconnects in the foreground and a delayed close in the background.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.valrevia.sim.core.CredentialStore;
import com.valrevia.sim.core.SimInitializer;
import com.valrevia.sim.sdk.app.LoginSimActivity;
import com.valrevia.sim.util.SimUtils;
import com.valrevia.sim.util.bean.PowerStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ValreviaSim {
	
	static ValreviaSim instance; // SINGLETON
    
    static ValreviaSimCallback callback;
    /**
     * Connection state code shared by every thread here. It is 0 after close and 16 once the
     * handler sees message 4117; otherwise it holds whatever code arrives with message 4116.
     */
    static int connectionState = 0;
    
    /**
     * Starts true and is set again by close. connect(name, pin) clears it only after its length
     * checks pass. While it is set, scan results, timeouts and errors are ignored.
     */
    boolean stopped = true;
    
    /**
     * Reply to the pending command. The MyHeartThread looper writes it and wirteSync polls it; it
     * is volatile so the polling thread sees the write.
     */
    static volatile byte[] response = null;
    
    
    public static int getConnectionState() {
		return connectionState;
	}
    
    static Context appContext;
    /**
     * 是否由本SDK打开了蓝牙
     */
    private boolean enabledByUs;
    static Handler handler;
    /**
     * Set when a matching device is found and a connect begins, and cleared just before each new
     * scan, so only one connect runs per scan.
     */
    static boolean connecting;

    /**
     * 心跳指令
     */
    static final byte[] heartbeatCmd={(byte) 0x99,(byte) 0x98,0x00,0x00,(byte) 0xfb,0x00,0x00};
    /**
     * Refreshed on every synchronous write. The heartbeat thread compares it with the clock to
     * decide whether the link has been idle for more than ten seconds.
     */
    static long lastActiveTime = System.currentTimeMillis();
    static Thread heartThread;
    static MyHeartThread myHeartThread;
    /**
     * 蓝牙连接模块
     */
    static BleConnModel bleConn;
    static String bleName;
    static BluetoothAdapter bluetoothAdapter;
    private static BluetoothManager bluetoothManager;

    /**
     * In seconds. connect multiplies it by 1000 for the delayed timeout message, so 20 gives 20000
     * ms.
     */
    private static int connectTimeout = 20;
    private static SdkCommunicateManager communicateManager;

    public static void setConnectTimeout(int connectTimeout) {
		ValreviaSim.connectTimeout = connectTimeout;
	}


    /**
     * Runs once from initialize. It keeps the context and callback in statics, builds the
     * main-looper handler, binds the connection module to it and starts a background query whose
     * result decides whether closeBle may switch Bluetooth off.
     */
    private ValreviaSim(Context application, ValreviaSimCallback callback) {
        appContext = application;
        ValreviaSim.callback = callback;

        bluetoothManager = (BluetoothManager) appContext
                .getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        handler = new Handler(appContext.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 4113://停止扫描
                        bluetoothAdapter.stopLeScan(scanCallback);
                        break;
                    // Starts a scan unless the SDK is closed, the adapter is off or the link is
                    // already up. Clearing connecting here lets the next matching scan result
                    // start a new connect attempt.
                    case 4112:
                        if(stopped){
                            return;
                        }
                        if(!bluetoothAdapter.isEnabled()){
                            //若蓝牙关闭
                            return;
                        }
                        //已连接时不再扫描
                        if(connectionState==16){
                            return;
                        }
                        connecting = false;
                        bluetoothAdapter.startLeScan(scanCallback);
                        break;
                    case 4114://扫描到一个
                        // 同时只能有一个connecting
                        if (!connecting && !stopped) {
                            connecting = true;
                            callback.onConnectionStateChange(23);
                            String mac = (String) msg.obj;
                            bleConn.connect(mac);
                        }
                        break;
                    case 4115://连接超时
                        // A timeout that fires after the link is up, or after close, is ignored.
                        // Otherwise the app only receives code 27, and nothing is stopped here.
                        if (connectionState == 16) {
                            return;
                        }
                        if (stopped) {
                            return;
                        }
                        callback.onConnectionStateChange(27);
                        break;
                    // Plain state change, with the new code in arg1. It is stored before the
                    // callback, so getConnectionState already returns it inside the callback.
                    case 4116:
                        connectionState = msg.arg1;
                        callback.onConnectionStateChange(msg.arg1);
                        break;
                    // State 16 must be set before the heartbeat loop starts, because that loop
                    // exits as soon as the state is anything else.
                    case 4117:
                        connectionState = 16;
                        callback.onConnectionStateChange(16);
                        //此时更新最后活动的时间
                        lastActiveTime = System.currentTimeMillis();
                        //此时启动心跳的发送线程
                        heartThread=new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Thread.currentThread().setName("HeartManager");
                                while (connectionState== 16) {
                                    //超过十秒未活动则发送心跳
                                    long currentTime = System.currentTimeMillis();
                                    // wirteSync refreshes lastActiveTime before anything else.
                                    // With currentTime fixed, this inner loop sends one heartbeat
                                    // and ends, and the outer loop then sleeps one second between
                                    // checks.
                                    while ((currentTime - lastActiveTime) > 10000L){
                                        byte[] res=instance.wirteSync(heartbeatCmd);
                                        SimUtils.printHex(res);
                                    }
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        heartThread.start();
                        // A looper thread left over from an earlier connection is told to quit
                        // with 8208 before a new one replaces it. getHandler waits until the new
                        // thread has built its handler, so the connection module gets a real
                        // handler from a live thread.
                        if(myHeartThread!=null&&myHeartThread.getHandler()!=null&&myHeartThread.isAlive()) {
                            myHeartThread.getHandler().sendEmptyMessage(8208);
                        }
                        myHeartThread=new MyHeartThread("MyHeartThread");
                        myHeartThread.start();
                        bleConn.setmHeartThreadHandler(myHeartThread.getHandler());
                        break;

                    case 4118:
                        //若连接错误返回，通知app
                        callback.onMsgWrite(1);
                        if (!stopped) {
                            // Reconnects after an error only while not closed and not in state 15:
                            // it drops the link, then scans again 50 ms later.
                            if (connectionState != 15) {
                                bleConn.disconnect();
                                ValreviaSim.handler.sendEmptyMessageDelayed(4112, 50L);
                            }
                        }

                        break;
                    // Posted with a delay when the app goes to the background, and removed again
                    // when any activity starts.
                    case 4119:{
                        closeBle();
                    }

                    break;
                    // Posted on return to the foreground and when the adapter turns on. It
                    // reconnects with the stored name and pin.
                    case 4120:{
                        connect();
                    }

                    break;
                }
            }
        };
        bleConn = BleConnModel.getInstance(appContext, handler);
        SimInitializer.getInstance(appContext).init();


        // Background request that sends the device model. On a reply with code 0 it stores the
        // powered flag that closeBle checks before disabling Bluetooth; any exception is only
        // printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://api.example:6623/app-admin//app/bluetoothPower/query.do";
                List<NameValuePair> nameValuePairs;
                nameValuePairs = new ArrayList<NameValuePair>();
                String mobileType = Build.MODEL;
                nameValuePairs.add(new BasicNameValuePair("mobileType", mobileType));
                String postForm = null;
                try {
                    postForm = SimUtils.postForm(url, nameValuePairs);
                    PowerStatus status= (PowerStatus) SimUtils.parseJsonToBean(postForm, PowerStatus.class);

                    if(status.getCode()==0){
                        SharedPreferences sp = appContext.getSharedPreferences("com.valrevia.sp.vericard", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("phone_powerd",status.isPowered());
                        editor.commit();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }

    /**
     * autoClose and autoCloseDelay (in seconds) control the background close that the lifecycle
     * callbacks post. autoBluetooth lets closeBle turn the adapter off.
     */
    static boolean autoClose = true;
    private static boolean autoBluetooth = true;
    static int autoCloseDelay = 300;
    /**
     * The flags are stored as given, but delays below three minutes are raised, so passing 60
     * stores 180.
     */
    public static void setSdkParams(boolean aclose, boolean abl, int autoCloseDelay) {
        ValreviaSim.autoClose = aclose;
        ValreviaSim.autoBluetooth = abl;
        ValreviaSim.autoCloseDelay = autoCloseDelay;
        if (autoCloseDelay < 3 * 60) {
            ValreviaSim.autoCloseDelay = 3 * 60;
        }
    }

    /**
     * foreground and activityCount track activities that have started and not yet stopped.
     * wakeLock is acquired when that count falls to zero and released on the next first start or
     * in closeBle.
     */
    static boolean foreground = false;
	static int activityCount = 0;
	@SuppressWarnings("deprecation")
	static PowerManager.WakeLock wakeLock;
	
	/**初始化*/
    public static synchronized ValreviaSim initialize(
            final Application application, ValreviaSimCallback callback) {
		// Returns null and creates nothing when the credential check fails. The lifecycle
		// callbacks, the instance and the Bluetooth receiver are each created only on the first
		// successful call, so later calls return the same instance with the first callback.
		if (!CredentialStore.verify(application, callback)) {
			return null;
		}
		
		if (instance == null) {
			application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				@Override
				public void onActivityStopped(Activity arg0) {
					// Counts down on every stop. At zero no activity is visible, so a partial wake
					// lock is taken and, if enabled, the close is scheduled autoCloseDelay seconds
					// later; for example, 300 gives 300000 ms.
					activityCount--;
					if (activityCount <= 0) {
						foreground = false;
					
						PowerManager pm = (PowerManager)application.getSystemService(Context.POWER_SERVICE);
						wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mywakelock");
						wakeLock.acquire();
					
						if (autoClose) {
	                        ValreviaSim.handler.sendEmptyMessageDelayed(4119,
									autoCloseDelay * 1000);
						}
					}
				}
			
				@Override
				public void onActivityStarted(Activity arg0) {
					// Any start cancels a pending background close. Only the first visible
					// activity releases the wake lock and schedules a reconnect 50 ms later when
					// the link is not up.
					activityCount++;

					handler.removeMessages(4119);

					if (activityCount == 1) {
						foreground = true;
						if (wakeLock != null && wakeLock.isHeld()) {
							wakeLock.release();
						}
							// 回到前台且未连接时，允许重连
							if (connectionState != 16) {
	                            ValreviaSim.handler.sendEmptyMessageDelayed(4120, 50L);
							}

					}
				}
			
				@Override
				public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {
				}

				@Override
				public void onActivityResumed(Activity arg0) {
				}

				@Override
				public void onActivityPaused(Activity arg0) {
				}
			
				@Override
				public void onActivityDestroyed(Activity arg0) {
				}

				@Override
				public void onActivityCreated(Activity arg0, Bundle arg1) {
				}
			});
		}
		
		if (instance == null) {
			instance = new ValreviaSim(application, callback);
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		if (bluetoothReceiver == null) {
			bluetoothReceiver = instance.new BluetoothReceiver();
            appContext.registerReceiver(bluetoothReceiver,
					intentFilter);
		}

		return instance;
	}

	/**
	 * 关闭连接，并根据配置关闭蓝牙
	 */
	public void closeBle() {
		// After closing, the adapter is switched off only when this SDK turned it on, automatic
		// Bluetooth is allowed and the stored powered flag is true. The wake lock taken by the
		// background callback is released as well.
		close();
        SharedPreferences sp = appContext.getSharedPreferences("com.valrevia.sp.vericard", Context.MODE_PRIVATE);
        boolean isPowered = sp.getBoolean("phone_powerd",false);
		if (enabledByUs && autoBluetooth && isPowered) {
			enabledByUs = false;
			bluetoothAdapter.disable();
		}
		if(wakeLock!=null && wakeLock.isHeld()){
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	public void close() {
		// stopped is set first, so scan results and queued handler messages that check it are
		// ignored. Pending scan-start messages are not removed, but they return early for the same
		// reason.
		stopped = true;
		connectionState = 0;
		callback.onConnectionStateChange(18);
		if(myHeartThread!=null&&myHeartThread.getHandler()!=null&&myHeartThread.isAlive()) {
            myHeartThread.getHandler().sendEmptyMessage(8208);
        }
        ValreviaSim.handler.removeMessages(4115);
		ValreviaSim.handler.sendEmptyMessage(4113);
		try {
			if (null == bleConn) {
				return;
			}
			bleConn.disconnect();

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * Blocking request. It wraps the buffer with a new sequence byte, sends it and polls every 10
	 * ms for a matching reply for up to syncTimeout ms, resending while retryCount stays within
	 * maxRetries; the default of 2 gives at most three sends and about 30 seconds. It returns the
	 * reply without its sequence byte, or null when not connected, for a null or empty buffer,
	 * when the link drops, or after the last retry. Both the instance and the class are locked, so
	 * only one request is in flight.
	 */
	public synchronized byte[] wirteSync(byte[] buffer) {
        synchronized (ValreviaSim.class) {
            byte[] ret = null;
            lastActiveTime=System.currentTimeMillis();
            if (connectionState != 16) {
                return null;
            }
            if (buffer != null && buffer.length > 0) {
                pendingCmd = wrapWithSequence(buffer);//pendingCmd全局变量，用于匹配应答的序列号
                // Clearing the reply before the first send stops a reply stored for an earlier
                // command from being returned for this one.
                response = null;
                while (retryCount <= maxRetries) {
                    if (connectionState != 16) {
                        pendingCmd = null;
                        retryCount = 0;
                        return null;
                    }
                    // 发送后轮询等待应答，超时则重发
                    lastActiveTime=System.currentTimeMillis();
                    bleConn.wirte(pendingCmd);

                    int timeRemain = 0;
                    // response is filled by the looper thread only when a reply's first byte
                    // equals the first byte of pendingCmd.
                    while (response == null && timeRemain < syncTimeout) {
                        try {
                            Thread.sleep(10L);
                            timeRemain += 10;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // 更新值
                    ret = response;
                    response = null;//记得重置
                    if (ret != null) {
                        break;
                    } else {
                        retryCount++;
                    }

                }
                //重置发送线程的最后活动时间
                lastActiveTime=System.currentTimeMillis();
                //直接释放pendingcmd
                pendingCmd=null;
                retryCount = 0;
                return ret;
            } else {
                return null;
            }
        }
	}
	
	/**
	 * Fire-and-forget send with its own sequence byte. Buffers longer than 270 bytes are dropped
	 * without notice, and no reply is awaited or matched.
	 */
	public synchronized void wirte(byte[] buffer) {
		if (buffer.length > 270) {
			return;
		}
		bleConn.wirte(wrapWithSequence(buffer));
	}
	
	private static BluetoothReceiver bluetoothReceiver = null;

    /**
     * Listens for adapter state changes. When the adapter comes on while a connection is wanted,
     * the app is in the foreground and the link is not up, it posts the reconnect message 50 ms
     * later; this is how a connect that had to enable the adapter resumes.
     */
    public class BluetoothReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
            int state = arg1.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            switch (state) {

                case BluetoothAdapter.STATE_ON:
					if (!stopped && foreground && connectionState != 16) {
							ValreviaSim.handler.sendEmptyMessageDelayed(4120,50L);
						}
					break;
				default:
					break;
			}
		}
	}
	
    /**
     * Last wrapped command from wirteSync, or null when none is pending. Its first byte is the
     * sequence number that a reply must carry.
     */
    static byte[] pendingCmd;

    private static int syncTimeout = 10000;
    /**
     * Starts at 1 and is incremented before use, so the first command carries 2; after 255 it
     * wraps to 1.
     */
    private static int sequence = 1;
    /**
     * Shared across calls and reset to 0 at each exit of wirteSync.
     */
    private static int retryCount = 0;
    private static int maxRetries = 2;//最多重试次数


    /**
     * Looper thread that ends on message 8208. On 8209 it takes a byte array whose first byte is a
     * sequence number and publishes the rest as response only when that byte matches the pending
     * command. Replies that arrive with no pending command, or that carry an older sequence, are
     * dropped.
     */
    class MyHeartThread extends Thread{

        private volatile Handler mHandler;

        public MyHeartThread(String name) {
            super(name);
        }

        public Handler getHandler() {
            // run() makes the handler once the looper is prepared; wait for it while the thread lives
            while (mHandler == null && isAlive()) {
                Thread.yield();
            }
            return mHandler;
        }

        @Override
        public void run() {
            super.run();
            // Looper.prepare must come before the Handler is built on this thread. The handler is
            // assigned before loop() blocks, and getHandler spins on that assignment.
            Looper.prepare();
            mHandler=new Handler(Looper.myLooper()){
                @SuppressWarnings("deprecation")
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what){
                        case 8208:{
                            // Quitting the looper returns from loop() and ends the thread. After
                            // that, getHandler returns the last handler without waiting.
                            getLooper().quit();
                            break;
                        }

                        case 8209:{
                            byte[] res = (byte[]) msg.obj;
                            byte[] realRes =new byte[res.length-1];
                            System.arraycopy(res,1,realRes,0,realRes.length);
                            // For example, pendingCmd starting with 7 and a reply of 7, 1, 2
                            // stores response 1, 2, while a reply starting with 6 is ignored.
                            if(pendingCmd!=null&&pendingCmd[0]==res[0]){
                                response = realRes;
                            }
                            break;
                        }


                    }
                }
            };
            Looper.loop();

        }
    }
	
	/**
	 * Stops a scan that outlives close. Otherwise it compares the advertised local name with
	 * bleName and, on a match, stops scanning and passes the device address to the handler as
	 * message 4114, which decides whether to connect.
	 */
	BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (stopped) {
                ValreviaSim.handler.sendEmptyMessage(4113);
				return;
			}
			String parserName = SimUtils.parseLocalName(scanRecord);
			// 以下则是扫描到了要连接的对象了
            if ((bleName != null) && bleName.equals(parserName)) {

                ValreviaSim.handler.sendEmptyMessage(4113);
                ValreviaSim.handler.obtainMessage(4114, device.getAddress()).sendToTarget();
			}
		}
	};

    public boolean getRssiVal() {
        return bleConn.getRssiVal();
    }

	/**
	 * True only when both values are stored with the lengths that connect(name, pin) requires, 12
	 * and 6 characters; missing entries fail the length check.
	 */
	public boolean haveVcDatas() {
        SharedPreferences sp = appContext.getSharedPreferences("com.valrevia.sp.vericard", Context.MODE_PRIVATE);
        String bleName = sp.getString("BleName", "");
        String blePin = sp.getString("BlePin", "");
		if (bleName != null && bleName.length() == 12 && blePin != null && blePin.length() == 6) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Opens the credential login screen from the application context, which needs
	 * FLAG_ACTIVITY_NEW_TASK because there is no calling activity. The tag and the app key go
	 * along as extras.
	 */
	public void getVcDatas() {
		Intent intent = new Intent(appContext, LoginSimActivity.class);
		intent.putExtra("tag", 0);
		intent.putExtra("appKey", SimUtils.getAppKey(appContext));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);
	}

	/**
	 * Reconnect path used by handler message 4120. It returns false and does nothing when no valid
	 * name and pin are stored.
	 */
	public boolean connect() {
        SharedPreferences sp = appContext.getSharedPreferences("com.valrevia.sp.vericard", Context.MODE_PRIVATE);
        String ble_name = sp.getString("BleName", "");
        String ble_pin = sp.getString("BlePin", "");
		if (haveVcDatas()) {
			connect(ble_name, ble_pin);
			return true;
		} else {
			return false;
		}
	}

    public void connect(String name, String pin) {
        // Invalid lengths return silently before anything is stored. Otherwise the name and pin
        // are saved, an existing link is closed, other apps are asked whether they hold a
        // connection, and stopped is cleared so the handler will act.
        if (name == null || name.length() != 12) {
            return;
        }
        if (pin == null || pin.length() != 6) {
            return;
        }
        SharedPreferences sp = appContext.getSharedPreferences("com.valrevia.sp.vericard", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("BleName",name).commit();
        editor.putString("BlePin",pin).commit();

        if (connectionState == 16) {
            close();
        }

        bleName = name;

        communicateManager = SdkCommunicateManager.getInstance(appContext,callback);

        communicateManager.ask();

        CredentialStore.save(bleName, pin);

        stopped = false;
        // With the adapter on, API 23 and later need a location provider enabled before scanning;
        // without one, a toast is shown and no scan or timeout is scheduled. Otherwise the timeout
        // fires connectTimeout seconds later and the scan starts after 50 ms.
        if (bluetoothAdapter.isEnabled()) {
            boolean isReturn = Build.VERSION.SDK_INT >= 23;
            if(isReturn){
                if(! isGpsEnable(appContext)){
                    //出弹框
                    Toast.makeText(appContext,"Please grant location access so this app can detect Bluetooth.",Toast.LENGTH_LONG).show();
                    return;
                }
            }

            ValreviaSim.handler.sendEmptyMessageDelayed(4115, connectTimeout * 1000);// 连接超时检测
            ValreviaSim.handler.sendEmptyMessageDelayed(4112, 50);
        } else {
            // With the adapter off, it is enabled and recorded as enabled by this SDK. Scanning
            // then waits for the STATE_ON handling in BluetoothReceiver.
            bluetoothAdapter.enable();
            enabledByUs = true;
        }

    }
    /**
     * Both arguments are ignored, and the app only gets code 111.
     */
    public static void onGetParams(String name, String pin) {
        callback.onConnectionStateChange(111);
    }

    //没有配置参数
    public static void onGetNoParams() {
        callback.onConnectionStateChange(110);
    }

    /**
     * True when either the GPS or the network location provider is enabled.
     */
    public static final boolean isGpsEnable(Context context)
    {
        LocationManager manager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network)
        {
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * Returns a new array one byte longer with the next sequence number in front, so a 7-byte
	 * command becomes 8 bytes. Because 255 wraps to 1, the sequence value stays within 1 to 255
	 * and is never 0.
	 */
	private static byte[] wrapWithSequence(byte[] buffer) {
		if (sequence < 255) {
			sequence++;
		} else {
			sequence = 1;
		}
		byte[] ret = new byte[buffer.length + 1];
		System.arraycopy(buffer, 0, ret, 1, buffer.length);
		ret[0] = (byte) sequence;
		return ret;
	}

    public static String getVersion() {
        return "ValreviaSim_v1.9" + "_" + "20160719";
    }

    /**
     * Values below 1000 ms are raised to 1000. The parameter is reassigned and then copied into
     * the static field.
     */
    public static void setSyncTimeout(int syncTimeout) {
        if (syncTimeout < 1000) {
            syncTimeout = 1000;
        }
        ValreviaSim.syncTimeout = syncTimeout;
    }


}
