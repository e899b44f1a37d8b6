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
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.valrevia.sim.util.BleUtil;
import com.valrevia.sim.util.Logz;
import com.valrevia.sim.util.NzConstant;
import com.valrevia.sim.util.SimUtils;
import com.valrevia.sim.util.SpUtil;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ValreviaSim {

	@SuppressWarnings("unused")
	private static final String TAG = "ValreviaSim";
	
	/**
	  * The version number of nationzsim SDK, format:
	  * ValreviaSim_v[major_version_number.minor_version_number]_[date]
	*/
	private static final String VERSION = "ValreviaSim_v2.0_20161111";

	private static ValreviaSim mValreviaSim;
	private static Context mContext;
	private static ValreviaSimCallback mValreviaSimCallback;
	
	private static BluetoothManager sBluetoothManager;
	private static BluetoothAdapter sBluetoothAdapter;
	
	//Connection state
	private static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 15;
	public static final int BLE_CONNECT_SUCCESS = 16;
	public static final int BLE_DISCONNECT_CONNECT = 17;
	public static final int BLE_DISCONNECTED = 18;
	public static final int BLE_DISCONNECT_IMSI = 19;
	public static final int BLE_AUTHENTICATION_ERR = 20;
	public static final int BLE_NOT_SUPPORT = 21;
	public static final int BLE_NOT_ENABLE = 22;
	public static final int BLE_FIND_DEVICE = 23;
	public static final int STATE_CONNECTED = 24;
	private static int sConnectionState = STATE_DISCONNECTED;
	/**
	 * Get connection state,
	 * return {BLE_CONNECT_SUCCESS:communication is OK.}
	 * {BLE_DISCONNECTED, STATE_CONNECTING, BLE_DISCONNECT_CONNECT and BLE_FIND_DEVICE BLE_DISCONNECT_IMSI are unavailable}
	 * @param none
	 * @return {*}
	 */
	public static int getConnectionState(){
		return sConnectionState;
	}
	
	//Write state
	public static final int SEND_SUC = 0;                     
	public static final int SEND_ERR = 1;
	public static final int RCV_TIMEOUT = 2;
	public static final int SEND_SUC_FRAME = 3;

	/**
	 * The limit applies to the payload before the pacNum byte is added.
	 */
	private static final int MSG_MAX_LENGTH = 270;
	protected static int mRepeatCount = 0;
	private boolean mCloseSdk_Flag = true;            //Flag for close SDK, true: need close  false:need not close.
	
	private static volatile byte[] sResult = null;
	private static Handler sHandler;
	private static boolean sHaveFind_Flag;            //Flag for find BLE right  true:have find right one false:have not found right

	public static final int sHANDLE_SCAN_START = 4112;      
	public static final int sHANDLE_SCAN_STOP = 4113;
	public static final int sHANDLE_FIND_RIGHT_DEVICE = 4114;
	public static final int sHANDLE_CONNECT_TIME_OUT = 4115;
	public static final int sHANDLE_SDK_STATE_NOTIFY = 4116;
	public static final int sHANDLE_AUTH_SUC = 4117;
	public static final int sHANDLE_WRITE_ERR = 4118;
	public static final int sHANDLE_CLEAR_BLUETOOTH = 4119;
	public static final int sHANDLE_SDK_CONNECT = 4120;
	
	private int dbm = -100;
	void initHandler(){
		sHandler =new Handler(mContext.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case sHANDLE_SCAN_START:
					Logz.e(TAG, "scanLeDevice:t:"+sBluetoothAdapter.isDiscovering()+" "+mLeScanCallback);
					// Each new scan forgets old candidates and cancels the previous stop timer, so
					// only one 8 s window is active.
					if(!mCloseSdk_Flag && sBluetoothAdapter.isEnabled() && sConnectionState != BLE_CONNECT_SUCCESS){
						sHaveFind_Flag = false;
						isNeedSelectDeviceInMap = true;
						deviceListMap.clear();
						if (mStopScanRunable != null) {
							sHandler.removeCallbacks(mStopScanRunable);
						}
						sBluetoothAdapter.startLeScan(mLeScanCallback);
						delayToStopScan();
					}
					break;

				case sHANDLE_SCAN_STOP:
					Logz.e(TAG, "scanLeDevice:f:"+sBluetoothAdapter.isDiscovering()+" "+mLeScanCallback);
					sBluetoothAdapter.stopLeScan(mLeScanCallback);
					break;
					
				case sHANDLE_FIND_RIGHT_DEVICE:
					// Both the scan callback and the stop-scan runnable can post this message. The
					// flag lets only the first one connect per scan.
					if(sHaveFind_Flag || mCloseSdk_Flag)
						return;
					sHaveFind_Flag = true;
					mValreviaSimCallback.onConnectionStateChange(BLE_FIND_DEVICE);
					mBleConnModel.connect((String)msg.obj);
					break;
					
				case sHANDLE_CONNECT_TIME_OUT:
					// Fires sConnectTimeout seconds after connect. It is ignored if the link is
					// already up or the SDK was closed meanwhile.
					if(sConnectionState == BLE_CONNECT_SUCCESS || mCloseSdk_Flag)
						return;
					mValreviaSimCallback.onConnectionStateChange(27);
					break;
					
				case sHANDLE_SDK_STATE_NOTIFY:
					sConnectionState = msg.arg1;
					mValreviaSimCallback.onConnectionStateChange(msg.arg1);
					break;

				case sHANDLE_AUTH_SUC:
					sConnectionState = BLE_CONNECT_SUCCESS;
					
					// Any previous heart thread is told to quit before a new one replaces it. Its
					// handler is then handed to the connection model.
					if(mMyHeartThread != null){
						if(mMyHeartThread.getHandler() != null && mMyHeartThread.isAlive())
							mMyHeartThread.getHandler().sendEmptyMessage(sHANDLE_REC_QUIT);
					}
					mMyHeartThread = new MyHeartThread("MyHeartThread");
					mMyHeartThread.start();
					mBleConnModel.setmHeartThreadHandler(mMyHeartThread.getHandler());
					mValreviaSimCallback.onConnectionStateChange(BLE_CONNECT_SUCCESS);
					break;
					
				case sHANDLE_WRITE_ERR:
					mValreviaSimCallback.onMsgWrite(ValreviaSim.SEND_ERR);
					reConnect();
					break;
					
				case sHANDLE_CLEAR_BLUETOOTH:
					closeBle();
					break;
					
				case sHANDLE_SDK_CONNECT:
					connect();
					break;
				default:
					break;
				}
			}
		};
		
	}
	
	
	public static final int sHANDLE_REC_QUIT = 8208;
	public static final int sHANDLE_REC_DATA = 8209;
	
	private static MyHeartThread mMyHeartThread;
	public class MyHeartThread extends HandlerThread{
		private Handler mMyHeartThreadHandler;
		public Handler getHandler(){
			return mMyHeartThreadHandler;
		}
		public MyHeartThread (String name){
			super(name);
		}
		@Override
		public synchronized void start(){
			super.start();
			mMyHeartThreadHandler = new Handler(getLooper()){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch(msg.what){
					case sHANDLE_REC_QUIT:
						Logz.e("ValreviaSim", "MyHeartThread quit");
						getLooper().quit();
						break;
					case sHANDLE_REC_DATA:
						byte[] data = (byte[]) msg.obj;
						// Expects data to hold at least the pacNum byte. The copy strips it, so a
						// 5-byte packet yields a 4-byte result.
						byte[] rTemp = new byte[data.length - 1];
						System.arraycopy(data, 1, rTemp, 0, rTemp.length);
						// A reply counts only when its first byte equals the pending wirteSync
						// packet number. Replies to the asynchronous wirte, or to an older packet,
						// are logged and dropped.
						if (sCurSyncMsg != null && sCurSyncMsg[0] == data[0]) {
							sResult = rTemp;
						} else if (sCurSyncMsg == null) {
							Logz.e("ValreviaSim", "curSyncMsg is null");
						} else if (sCurSyncMsg[0] != data[0]) {
							Logz.e("ValreviaSim", "sync have one wrong pacNum");
						}
						break;
					}
				}
			};
		}
	}
	
	// wirteSync Sync timeout (On-Off data return from the right end),
	// set less than 1s(1000ms) is meaningless.(in order to the real-time)
	private static int WIRTESYNC_TIMEOUT = 10000;
	/**
	 * Set wirteSync timeout (range in 1s ~ ...),value less than 1s will set 1s.
	 * @param timeout {ms]
	 */
	public static void setSyncTimeout(int timeout){
		// Values below 1000 ms are raised to 1000.
		if(timeout < 1000)
			timeout = 1000;
		WIRTESYNC_TIMEOUT = timeout;
	}
	/**
	 * Get the current version of nationzsim SDK, and will return the version number string include the date.
	 * @param none
	 * @return {*version}
	 */
	public static String getVersion(){
		return VERSION;
	}
	
	/**
	 * Set connect time out (range in 1s ~ ...),the default value is 20s.
	 * @param time {s}
	 * @return none
	 */
	public static void setConnectTimeout(int time){
		// No lower bound is applied here.
		sConnectTimeout = time;
	}
	
	private static int sConnectTimeout = 20;
	static BleConnModel mBleConnModel;               //包含ble连接相关操作
	private static SdkCommunicateManager mSdkCommunicateManager;
	private boolean mSdkEnableBle_Flag;
	private static String mBleSimName;
	private static String mBleSimPin;
	
	/*** App state and sdk set flag*/
	private static boolean sAppSetClose_Flag = true;              //Flag for set stop sdk. true:set false:no set
	private static boolean sAppSetDisableBle_Flag = true;                     //Flag for set disable the bluetooth. true:set false:no set
	private static int sCloseDelayTime = 5 * 60;                       //default 300s
	private static boolean sAppInFront;                     //Flag for app in front. true:front false:background
	private static int sActivityCount = 0;             //Count the number of activity
	private static PowerManager.WakeLock sWakeLock;               //keep CPU wake
	
	private static BluetoothReceiver mBluetoothReceiver;
	
	/**
	 * Connect to the BLE SIM advertising bleName and authenticate with authKey.
	 * @param
	 * bleName(12 characters),
	 * authKey(6 characters)
	 */
	public void connect(String bleName, String authKey){
		// Invalid lengths return silently, with nothing stored and no callback.
		if(bleName == null || bleName.length() != 12 || authKey == null || authKey.length() != 6)
			return;
		
		//Save connect params
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences(NzConstant.SP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();           //First instantiate an Editor object
		// Persisted so the no-argument connect() can reconnect with the same name and key.
		mEditor.putString(NzConstant.BLE_NAME, bleName).commit();
		mEditor.putString(NzConstant.BLE_PIN, authKey).commit();
		
		// An existing link is closed before switching devices.
		if(sConnectionState == BLE_CONNECT_SUCCESS)
			close();
		mBleSimName = bleName;
		mBleSimPin  = authKey;

		mSdkCommunicateManager = SdkCommunicateManager.getInstance(mContext, mValreviaSimCallback);
		mSdkCommunicateManager.ask();
		//Set the connect's params
		BleUtil.setAuthKey(bleName, authKey);
		
		
		// Cleared only after the parameters are set, because the handler, scan callback and
		// receiver all drop work while this flag is true.
		mCloseSdk_Flag = false;
		
		// If Bluetooth is off, no scan is started here. The STATE_ON broadcast later posts
		// sHANDLE_SDK_CONNECT, which runs connect() and re-enters this method with Bluetooth on.
		// mSdkEnableBle_Flag records that the SDK turned it on, so closeBle may turn it off again.
		if (sBluetoothAdapter.isEnabled()){
			Logz.e(TAG, "Bluetooth is enable.");
			// sConnectTimeout is in seconds; the default 20 becomes 20000 ms.
			sHandler.sendEmptyMessageDelayed(sHANDLE_CONNECT_TIME_OUT, (sConnectTimeout * 1000));
			sHandler.sendEmptyMessageDelayed(sHANDLE_SCAN_START, 50);
		}else{
			Logz.e(TAG, "Bluetooth is disable.");
			sBluetoothAdapter.enable();
			mSdkEnableBle_Flag = true;
		}
		
	}
	
	/**
	 * Default constructor
	 * @param  context, valreviaSimCallback
	 */
	private ValreviaSim(Context context, ValreviaSimCallback valreviaBleCallback){
		mContext = context;
		mValreviaSimCallback = valreviaBleCallback;
		sBluetoothManager=(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		sBluetoothAdapter=sBluetoothManager.getAdapter();
		initHandler();
		mBleConnModel = BleConnModel.getInstance(context,sHandler);
		SpUtil.getInstance(mContext).getMtu();
	}
	
	/**
	 * Set sdk params for close sdk and disable BLE  after pass delay time  .
	 * @parms
	 * closeFlag:set true, not set false
	 * btEnableFlag:true:allow disabling bluetooth on close. false:keep bluetooth on
	 * time:delay time in seconds (minimum 180)
	 */
	public static void setSdkParams(boolean closeFlag, boolean btEnableFlag, int time){
		Logz.e(TAG, "setSdkParams1:"+closeFlag+" "+btEnableFlag+" "+time);
		sAppSetClose_Flag = closeFlag;
		sAppSetDisableBle_Flag = btEnableFlag;
		sCloseDelayTime = time;
		Logz.e(TAG, "setSdkParams2:"+sAppSetClose_Flag+" "+sAppSetDisableBle_Flag+" "+sCloseDelayTime);
		
		// The delay is raised to at least 180 s, so 60 becomes 180.
		if (sCloseDelayTime < 180) {
			sCloseDelayTime = 180;
			Logz.e(TAG, "setSdkParams3:"+sAppSetClose_Flag+" "+sAppSetDisableBle_Flag+" "+sCloseDelayTime);
		}
	}
	
	/**
	 * Set the minimum RSSI. A matching device weaker than this value is not connected at once,
	 * but kept as a candidate until the scan period ends.
	 * @param {*dbm}
	 */
	public void setMinDbm(int _dbm) {
		this.dbm = _dbm;
	}
	
	/**
	 * Return valreviaSim instance.
	 * It is recommended to execute this method in the onCreate method of the Application;
	 * the instance is only created when an Application context is passed.
	 * 
	 * Be sure to execute this function before any other function operation
	 * @param {*app,valreviaSimCallback}
	 * @return  {* valreviaSim instance}
	 */
	public synchronized static ValreviaSim initialize(Context app,ValreviaSimCallback valreviaSimCallback){
		// Returns null when the device does not support BLE.
		if(!BleUtil.isBle(app,valreviaSimCallback)) {
			return null;
		}
		// With a non-Application context, no instance is created and any earlier instance is
		// returned.
		if (app instanceof Application) {
			if(mValreviaSim == null){
				Logz.i(TAG, "mValreviaSim:"+app.toString());
				mValreviaSim = new ValreviaSim(app,valreviaSimCallback);
				registerLifecycle((Application) app);
			}	
		}
		if (mValreviaSim == null) {
			return null;
		}
		initBluetoothReceiver();
		return mValreviaSim;
	}
	
	/**
	 * The lock is cleared only when it was held.
	 */
	private void releaseWakeLock() {
		if (sWakeLock != null && sWakeLock.isHeld()) {
			sWakeLock.release();
			sWakeLock = null;
		}
	}
	
	private static void registerLifecycle(final Application app) {
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityStopped(Activity activity) {
				// Counts started minus stopped activities. At zero the app is treated as
				// background: a partial wake lock is taken and, if allowed, closing is scheduled
				// after sCloseDelayTime seconds.
				sActivityCount = sActivityCount - 1;
				Logz.e("lifecycle", activity.getClass().getSimpleName()+ " onActivityStopped and sActivityCount is:"+sActivityCount);
				if (sActivityCount <= 0) {
					sAppInFront = false;
					PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);  
					sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mywakelock");  
					//申请设备电源锁  
					sWakeLock.acquire(); 
					// Release unavailable bluetooth, the need for simultaneous disable the phone bluetooth
					Logz.e(TAG, "registerLifecycle1:"+sAppSetClose_Flag+" "+sAppSetDisableBle_Flag+" "+sCloseDelayTime);
					if(sAppSetClose_Flag == true){                    
						Logz.e(TAG, "registerLifecycle2:"+sAppSetClose_Flag+" "+sAppSetDisableBle_Flag+" "+sCloseDelayTime);
						sHandler.sendEmptyMessageDelayed(sHANDLE_CLEAR_BLUETOOTH, (sCloseDelayTime * 1000));
					}
				}
			}

			public void onActivityStarted(Activity activity) {
				sActivityCount = sActivityCount + 1;
				Logz.e("lifecycle", activity.getClass().getSimpleName()
						+ " onActivityStarted and sActivityCount is :" + sActivityCount);
				// Any activity coming to the front cancels a pending close.
				sHandler.removeMessages(sHANDLE_CLEAR_BLUETOOTH);

				// The first visible activity releases the background wake lock and triggers a
				// reconnect when the link is not up.
				if (sActivityCount == 1) {
					sAppInFront = true;
					mValreviaSim.releaseWakeLock();
					if (sConnectionState != BLE_CONNECT_SUCCESS) {
						sHandler.sendEmptyMessageDelayed(sHANDLE_SDK_CONNECT, 50);
					}
				}
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityDestroyed(Activity activity) {
			}

			public void onActivityCreated(Activity activity,Bundle savedInstanceState) {
			}
		});
	}
	
	private static void initBluetoothReceiver(){
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		if (mBluetoothReceiver == null) {
			mBluetoothReceiver = mValreviaSim.new BluetoothReceiver();
			mContext.registerReceiver(mBluetoothReceiver, mFilter);
		}
	}
	
	public class BluetoothReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Logz.e(TAG, "** ON RECEIVE **"+action);
			final int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
			switch (currentState) {
			case BluetoothAdapter.STATE_ON:
				Logz.i(TAG, "BluetoothReceiver:"+toString());
				Logz.i(TAG, "[onReceive] current state = ON:"+mCloseSdk_Flag+sAppInFront);
				if (!mCloseSdk_Flag && sConnectionState != BLE_CONNECT_SUCCESS) {
					sHandler.sendEmptyMessageDelayed(sHANDLE_SDK_CONNECT, 50);
				}
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				Logz.i(TAG, "[onReceive] current state = TURNING_OFF");
				break;

			default:
				break;
			}
		}

	}
	
	private boolean reConnect() {
		// want to close
		if(mCloseSdk_Flag)
			return false;
		
		//scaning now, return
		Logz.e(TAG, "reConnect-----------------------mConnectionState:"+sConnectionState);
		// A reconnect already in progress is reported as success without starting another scan.
		if(sConnectionState == STATE_CONNECTING)
			return true;

		mBleConnModel.disconnect();							//Disconnected
		sHandler.sendEmptyMessageDelayed(sHANDLE_SCAN_START, 50);           //scan
		return true;
	}
	
	/**
	 * Close valreviaSim, then disable the phone's bluetooth if the SDK enabled it,
	 * disabling is allowed by setSdkParams and "phone_powerd" is set.
	 */
	public void closeBle() {
		// Bluetooth is disabled only when all three hold: the SDK enabled it, setSdkParams allows
		// it, and "phone_powerd" is true.
		close();									//Close nationzsim
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences(NzConstant.SP_NAME, Context.MODE_PRIVATE);
		boolean phonePower = mSharedPreferences.getBoolean(NzConstant.PHONE_POWERD, false);
		Logz.i(TAG, mSdkEnableBle_Flag+"");
		Logz.i(TAG, sAppSetDisableBle_Flag+"");
		Logz.i(TAG, phonePower+"");
		if(mSdkEnableBle_Flag == true && sAppSetDisableBle_Flag == true && phonePower == true){
			mSdkEnableBle_Flag = false;
			sBluetoothAdapter.disable();
		}
		releaseWakeLock();
	}
	
	/**
	 * Close nationzsim: stop scanning, quit the heart thread and disconnect the BLE link.
	 * Bluetooth stays enabled; use closeBle to also disable it.
	 * @param {*}
	 */
	public void close() {
		Logz.i(TAG, "Trying to close nationzsim."+toString());
		// Set first so that pending scan results and handler messages are discarded. Stopping the
		// scan is posted, not immediate.
		mCloseSdk_Flag = true;
		sConnectionState = STATE_DISCONNECTED;
		mValreviaSimCallback.onConnectionStateChange(BLE_DISCONNECTED);
		if(mMyHeartThread != null){
			if(mMyHeartThread.getHandler() != null && mMyHeartThread.isAlive())
				mMyHeartThread.getHandler().sendEmptyMessage(sHANDLE_REC_QUIT);
		}
		sHandler.removeMessages(sHANDLE_CONNECT_TIME_OUT);
		sHandler.sendEmptyMessage(sHANDLE_SCAN_STOP);
		try {
			if (mBleConnModel != null) {
				mBleConnModel.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static int sPacNum = 1;                //pacNum of communication synchronous data
	private static int sReSendCnting = 0;          //The amount of wirteSync() to resend
	private static int sReSendCntSet = 2;          //The set of amount to resendmsg when wirteSync() time out
	private static byte[] sCurSyncMsg;             //Current msg for writeSync
	
	/**
	 * Correctly spelled alias of the wirteSync function.
	 */
	public byte[] writeSync(byte[] bytes){
		return wirteSync(bytes);
	}
	
	/**
	 * Synchronous data transfer function, data longer than 270 bytes returns null.
	 * Must pay attention to: the call blocks until the response arrives or times out, so avoid using it on the UI thread.
	 * @param { *bytes (maximum 270 bytes)}
	 * @return { *response data, or null when not connected, on invalid input or on timeout }
	 */
	public synchronized byte[] wirteSync(byte[] bytes){
		
		// prepare to close SDK and is writing data,delay a moment to close SDK
		if(!sAppInFront){
			sHandler.removeMessages(sHANDLE_CLEAR_BLUETOOTH);
			if(sAppSetClose_Flag)
				sHandler.sendEmptyMessageDelayed(sHANDLE_CLEAR_BLUETOOTH, (sCloseDelayTime * 1000));
		}
		Logz.i(TAG, "wirteSync start ===========>>>>>>>>>>>>>>");
		if(sConnectionState != BLE_CONNECT_SUCCESS)
			return null;
		
		if(bytes == null || bytes.length < 1 || bytes.length > MSG_MAX_LENGTH)
			return null;
		
		sCurSyncMsg = setPacNum(bytes);
		sResult = null;
		byte[] r = null;
		// sReSendCnting runs from 0 to sReSendCntSet inclusive, so there are up to 3 writes. Each
		// waits WIRTESYNC_TIMEOUT, which with the defaults is at most 3 × 10000 = 30000 ms. Every
		// resend keeps the same packet number, so a late reply to an earlier attempt still
		// matches.
		while (sReSendCnting <= sReSendCntSet) {
			// Rechecked before every attempt so that a link dropped during waiting ends the call
			// with null. The shared counters are reset before returning.
			if(sConnectionState != BLE_CONNECT_SUCCESS) {
				sCurSyncMsg = null;
				sReSendCnting = 0;
				return null;
			}
			if (sCurSyncMsg == null) {
				Logz.e("ValreviaSim", "wirte curSyncMsg is null");
			}
			mBleConnModel.wirte(sCurSyncMsg);
			int time = 0;
			// Waiting for return conditions:No return value and is not timeout
			while (sResult == null && time < WIRTESYNC_TIMEOUT) {
				try {
					Thread.sleep(10);
					time += 10;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// No response before the timeout: count it and resend
			r = sResult;
			// Cleared at once so the next call cannot take this reply as its own.
			sResult = null;
			if(r != null){
				break;
			} else {
				Logz.e("ValreviaSim", "wirteSync timeout, to reSend msg.Thread.id:" + Thread.currentThread().getId());
				sReSendCnting++;
			}
		}
		
		sCurSyncMsg = null;
		sReSendCnting = 0;
		Logz.i(TAG, "wirteSync end ===========>>>>>>>>>>>>>>");
		return r;
	}
	
	/**
	 * Asynchronous full-duplex data transfer function
	 * For communication where data recovery is handled, asynchronous mode can be used. In this mode, when the server does not send, 
	 * the client can proceed with the next frame operation. The client does not need to wait.
	 * @param {bytes(maximum 270 bytes)}
	 */
	public synchronized void wirte(byte[] bytes){
		if(bytes.length > MSG_MAX_LENGTH){
			return;
		}
		mBleConnModel.wirte(setPacNum(bytes));
	}

	
	/**
	 * Packet numbers run 2..255 and then wrap to 1, because the counter is incremented before use.
	 * For example, 255 becomes 1 and the next call gives 2. The number is prepended as one byte,
	 * so a 270-byte payload becomes a 271-byte frame.
	 */
	private byte[] setPacNum(byte[] data){
		if (sPacNum < 0xFF) {
			sPacNum++;
		} else {
			sPacNum = 1;
		}
		byte[] msg = new byte[data.length + 1];
		System.arraycopy(data, 0, msg, pacNumLength, data.length);
		msg[0] = (byte) sPacNum;
		return msg;
	}
	
	private static final int pacNumLength = 1;
	
	/*
	 * Stop scanning after 8s and connect to the strongest matching device found.
	 */
	
	private boolean isNeedSelectDeviceInMap = true;
	/**
	 * Keys are RSSI values in descending order, so the first entry is the strongest candidate, for
	 * example -70 before -85. Two devices with equal RSSI share one key, and the later one
	 * replaces the earlier.
	 */
	private TreeMap<Integer, BluetoothDevice> deviceListMap = new TreeMap<Integer, BluetoothDevice>(
			new Comparator<Integer>() {
				@Override
				public int compare(Integer o1, Integer o2) {
					if (o1 > o2) {
						return -1;
					} else if (o1 < o2) {
						return 1;
					} else {
						return 0;
					}
				}
			});
	private Runnable mStopScanRunable;
	
	private void delayToStopScan() {
		mStopScanRunable = new Runnable() {

			@Override
			public void run() {
				Logz.e("TEST", "mStopScanRunable");
				// False once a device met the dbm threshold during the scan, so the candidate map
				// is ignored.
				if (isNeedSelectDeviceInMap) {
					sHandler.sendEmptyMessage(sHANDLE_SCAN_STOP);
					Set<Map.Entry<Integer, BluetoothDevice>> entrys = deviceListMap.entrySet();
					if (entrys.size() > 0) {
						Iterator<Map.Entry<Integer, BluetoothDevice>> i = entrys.iterator();
						Map.Entry<Integer, BluetoothDevice> entry = i.next();
						BluetoothDevice device = entry.getValue();
						sHandler.obtainMessage(sHANDLE_FIND_RIGHT_DEVICE, device.getAddress()).sendToTarget();
					}

				}

			}
		};
		sHandler.postDelayed(mStopScanRunable, 8000);
		Logz.e("TEST", "mStopScanRunable post delay");

	}
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (mCloseSdk_Flag) {
				sHandler.sendEmptyMessage(sHANDLE_SCAN_STOP);
				return;
			}
			Logz.i(TAG, "scanName:"+device.getName());
			Logz.i(TAG, "scanAddress:"+device.getAddress());
			Logz.i(TAG, "rssi is "+rssi);
			String name = SimUtils.parseLocalName(scanRecord);
			Logz.i(TAG, "parserName:"+name);
			Logz.i(TAG, "bleName:"+mBleSimName);
			if (mBleSimName != null && mBleSimName.equals(name)) {
				// With the default dbm of -100, almost any matching advertisement connects
				// immediately.
				if(rssi >= dbm){
					sHandler.sendEmptyMessage(sHANDLE_SCAN_STOP);
					sHandler.obtainMessage(sHANDLE_FIND_RIGHT_DEVICE, device.getAddress()).sendToTarget();
					sHandler.removeCallbacks(mStopScanRunable);
					isNeedSelectDeviceInMap = false;

					Logz.e("TEST", "have right devie to connect");
				}else{
					deviceListMap.put(rssi, device);
					Logz.e("TEST", "have device to put in map");
				}
			}
		}
	};
	public boolean getRssiVal(){
		return mBleConnModel.getRssiVal();
	}
	public boolean haveVcDatas(){
		return SpUtil.haveVcDatas(mContext);
	}
	/**
	 * Reconnects with the stored name and key, only when haveVcDatas reports saved data.
	 */
	public boolean connect(){
		SharedPreferences sp = mContext.getSharedPreferences(NzConstant.SP_NAME,Context.MODE_PRIVATE);
		String bleName = sp.getString(NzConstant.BLE_NAME, "");
		String blePin = sp.getString(NzConstant.BLE_PIN, "");
		
		if (haveVcDatas()) {
			connect(bleName, blePin);
			return true;
		}
		return false;
	}
	
	public static final boolean isGpsEnable(Context context)
	{
		LocationManager locationManager 
		                         = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// 通过GPS卫星定位
		boolean gps = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		// 通过WLAN或移动网络确定的位置
		boolean network = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
		// Either the GPS or the network provider counts as enabled.
		if (gps || network) {
			return true;
		}
        return false;
    }
}
