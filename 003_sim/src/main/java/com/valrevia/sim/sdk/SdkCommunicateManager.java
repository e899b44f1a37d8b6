/*
 * Process-wide singleton that registers the status receiver for both the ask and the answer
 * broadcasts at the highest priority, and sends asks carrying this app's package name. The first
 * call to getInstance fixes the context and callback, and later arguments are ignored.
 */
package com.valrevia.sim.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valrevia.sim.util.SimUtils;

public class SdkCommunicateManager {
	private ValreviaSimCallback callback;
	private Context context;
	private  NzBleReceiver receiver;
	private String packageName;
	private static SdkCommunicateManager instance=null;

	private SdkCommunicateManager(Context context,ValreviaSimCallback callback) {
		this.context=context;
		this.callback=callback;
		
		// The receiver shares this callback, so answers from other apps reach the same listener as
		// the rest of the SDK.
		this.receiver = new NzBleReceiver(this.callback);
        IntentFilter filter = new IntentFilter("com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ASK");
        filter.addAction("com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER");
        filter.setPriority(Integer.MAX_VALUE);
        this.context.registerReceiver(receiver, filter);
	}
	public static SdkCommunicateManager getInstance(Context context,ValreviaSimCallback callback){
		if(instance==null){
			instance=new SdkCommunicateManager(context,callback);
		}
		return instance;
	}
	public void ask(){
		packageName=context.getPackageName();
		SimUtils.getAppName(context);
		Intent intentAsk = new Intent("com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ASK");
		intentAsk.putExtra("PACKAGENAME_ASK", packageName);
		context.sendBroadcast(intentAsk);
	}

}
