/*
 * Holds the GATT service, characteristic and descriptor UUIDs, the packet sizes, an auth key and
 * two BLE availability checks. PACK_LEN_1 and PACK_LEN_BODY_1 are mutable shared state that SpUtil
 * overwrites from a stored or received MTU, so readers see whatever value was last loaded.
 * setAuthKey builds a key and keeps it in a static field for getAuthKey(). checkBle and isBle
 * report failures through the optional callback.
 */
package com.valrevia.sim.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.valrevia.sim.sdk.ValreviaSim;
import com.valrevia.sim.sdk.ValreviaSimCallback;

import java.util.UUID;

/*
 * 蓝牙相關
 */

public final class BleUtil {

	private static final String TAG = "BleUtil";// 调试TAG

	/** 设备名称服务 */
	public static final UUID DEVICE_NAME_SERVICE = UUID
			.fromString("00001800-0000-1000-8000-00805F9B34FB");
	/** 设备名称特征 */
	public static final UUID DEVICE_NAME_CHARACTERISTIC = UUID
			.fromString("00002a00-0000-1000-8000-00805f9b34fb");

	/** 扫描 */
	public static final UUID DEVICE_TRANS_SERVICE = UUID
			.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID DEVICE_SCAN[] = new UUID[] { DEVICE_TRANS_SERVICE };

	/** 插卡通道-写特征 */
	public static final UUID DEVICE_TRANS_WRITE_CHARACTERISTIC = UUID
			.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	/** 插卡通道-读特征 */
	public static final UUID DEVICE_TRANS_READ_CHARACTERISTIC = UUID
			.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	/** 插卡通道-读描述 */
	public static final UUID DEVICE_TRANS_READ_DESCRIPTOR = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** 发出去的包体长度20，加上有效数据19位length+data 1+19 */
	public static final int PACK_LEN = 20;
	public static final int PACK_LEN_HEAD = 1;
	public static final int PACK_LEN_BODY = PACK_LEN - PACK_LEN_HEAD;

	/**
	 * Starts at 101, so PACK_LEN_BODY_1 starts at 100; SpUtil.getMtu and setMtu replace both
	 * values at runtime.
	 */
	public static int PACK_LEN_1 = 20 + 81;
	public static final int PACK_LEN_HEAD_1 = 1;
	/**
	 * Computed once at class load, so any code that changes PACK_LEN_1 must also recompute this
	 * value, as SpUtil does.
	 */
	public static int PACK_LEN_BODY_1 = PACK_LEN_1 - PACK_LEN_HEAD_1;

	/** 验证密钥 */
	private static byte[] authKey = null;

	public static byte[] getAuthKey() {
		return authKey;
	}

	/**
	 * Takes the device name from index 10 onward, appends pwd and hex-decodes the result. A
	 * 12-character name and a 6-digit pin, as SpUtil.haveVcDatas requires, give 8 hex digits,
	 * which is 4 bytes; for example, suffix "AB" and pin "123456" give AB 12 34 56. Those 4 bytes
	 * are copied to offsets 0, 4 and 8, and bytes 12-15 stay zero. Fewer than 8 hex digits makes
	 * arraycopy throw, and a name shorter than 10 characters makes substring throw.
	 */
	public static void setAuthKey(String deviceName, String pwd) {
		String skey = deviceName.substring(10) + pwd;
		byte[] bkey = ToolUtil.StringHexToByteHex(skey);
		byte[] key = new byte[16];
		System.arraycopy(bkey, 0, key, 0, 4);
		System.arraycopy(bkey, 0, key, 4, 4);
		System.arraycopy(bkey, 0, key, 8, 4);
		authKey = key;
	}

	/**
	 * Uses the same derivation as setAuthKey but returns the key without storing it in the static
	 * field.
	 */
	public static byte[] getAuthKey(String deviceName, String pwd) {
		String skey = deviceName.substring(10) + pwd;
		byte[] bkey = ToolUtil.StringHexToByteHex(skey);
		byte[] authKey = new byte[16];
		System.arraycopy(bkey, 0, authKey, 0, 4);
		System.arraycopy(bkey, 0, authKey, 4, 4);
		System.arraycopy(bkey, 0, authKey, 8, 4);
		return authKey;
	}

	/**
	 * Return whether Bluetooth LE is supported and enabled on this device.
	 * 
	 */
	public static boolean checkBle(Context context, ValreviaSimCallback callback) {
		// A missing BLE feature, or any exception while querying the package manager, is reported
		// as BLE_NOT_SUPPORT.
		try {
			if (!context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				Log.e(TAG, "the device does't support ble");
				if (callback != null)
					callback.onConnectionStateChange(ValreviaSim.BLE_NOT_SUPPORT);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onConnectionStateChange(ValreviaSim.BLE_NOT_SUPPORT);
			}
			return false;
		}
		// Initializes Bluetooth adapter.
		final BluetoothManager mBluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		// A missing manager or adapter returns false without notifying the callback.
		if (mBluetoothManager == null) {
			Log.e(TAG, "Unable to initialize BluetoothManager.");
			return false;
		}
		BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		// This is the only path that returns true; a disabled adapter is reported as
		// BLE_NOT_ENABLE.
		if (mBluetoothAdapter.isEnabled()) {
			Log.e(TAG, "Bluetooth is enable.");
			return true;
		} else {
			Log.e(TAG, "Bluetooth is disable.");
			if (callback != null) {
				callback.onConnectionStateChange(ValreviaSim.BLE_NOT_ENABLE);
			}
			return false;
		}
	}

	/**
	 * Runs the same checks as checkBle, except that an adapter that exists but is disabled still
	 * returns true and sends no BLE_NOT_ENABLE callback; the enabled state only affects the log.
	 */
	public static boolean isBle(Context context, ValreviaSimCallback callback) {
		try {
			if (!context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				Log.e(TAG, "the device does't support ble");
				if (callback != null)
					callback.onConnectionStateChange(ValreviaSim.BLE_NOT_SUPPORT);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onConnectionStateChange(ValreviaSim.BLE_NOT_SUPPORT);
			}
			return false;
		}
		// Initializes Bluetooth adapter.
		final BluetoothManager mBluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			Log.e(TAG, "Unable to initialize BluetoothManager.");
			return false;
		}
		BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		if (mBluetoothAdapter.isEnabled()) {
			Log.e(TAG, "Bluetooth is enable.");
		}
		return true;
	}
}
