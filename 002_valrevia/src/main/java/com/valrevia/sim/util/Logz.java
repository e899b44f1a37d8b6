/*
 * Static logging helpers, each passing tag and message unchanged to the matching android.util.Log
 * level: info, error, debug or warning.
 */
package com.valrevia.sim.util;

import android.util.Log;

/**
 * The SDK's log, forwarding to android.util.Log.
 */
public final class Logz {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
