package com.valrevia.sim.sdk;

/**
 * Handed in by the app to ValreviaSim.initialize; the SDK reports through it.
 */
public interface ValreviaSimCallback {

	/** A connection state, such as ValreviaSim.BLE_CONNECT_SUCCESS (16) or BLE_DISCONNECTED (18). */
	void onConnectionStateChange(int state);

	/** A write state, such as ValreviaSim.SEND_ERR. */
	void onMsgWrite(int state);

	/** Another app, by its package and name, holds a card link (state 28). */
	void onMsgBack(String packageName, String appName);
}
