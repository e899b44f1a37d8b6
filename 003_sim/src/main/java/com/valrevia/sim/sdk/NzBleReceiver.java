/*
 * Receives a status handshake between apps on one device that embed this SDK. An ask broadcast
 * names the asking package, and any other app whose connection state is not 0 answers with its
 * package, app name and state. When an answer addressed to this app comes from another app with a
 * non-zero state, the callback gets code 28 and the answering app's package and name.
 */
package com.valrevia.sim.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrevia.sim.util.SimUtils;

@SuppressWarnings("all")
public class NzBleReceiver extends BroadcastReceiver {
    private ValreviaSimCallback callback;
    private String packageName;
    private String appName;
    public NzBleReceiver(ValreviaSimCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	// Both names are read again on every broadcast, so they are set before either branch
    	// compares against them.
    	packageName = context.getPackageName();
        appName=SimUtils.getAppName(context);
        String ask_action = intent.getAction();
        if (ask_action.equals("com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ASK"))
    	{
        	String packageNameAsk = intent.getStringExtra("PACKAGENAME_ASK");
        	if(ValreviaSim.getConnectionState()!=0&&!packageName.equals(packageNameAsk)){
        		//当前连接状态不为断开，且与发送广播的不为同一APP
        		// 反馈连接状态
        		Intent intentAnswer=new Intent("com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER");
        		intentAnswer.putExtra("PACKAGENAME_ASK", packageNameAsk);
        		intentAnswer.putExtra("PACKAGENAME_ANSWER", packageName);
                intentAnswer.putExtra("APPNAME", appName);
                intentAnswer.putExtra("CONNECTION_STATUS", ValreviaSim.getConnectionState());
        		context.sendBroadcast(intentAnswer);
        		
        	}
    	}else if (ask_action.equals("com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER"))
        {
        	String packageNameAsk = intent.getStringExtra("PACKAGENAME_ASK");
    	    String packageNameAnswer = intent.getStringExtra("PACKAGENAME_ANSWER");
            String appName =intent.getStringExtra("APPNAME");
            // A missing state extra reads as 0 and is ignored. The local appName here is the
            // answering app's name and hides the field of the same name.
            int valreviaSimSdkConnectionStatus = intent.getIntExtra("CONNECTION_STATUS",0);
            //其他APP的连接状态不为断开时，回调
        	if(valreviaSimSdkConnectionStatus!=0&&!packageName.equals(packageNameAnswer)&&packageName.equals(packageNameAsk)){
        		if(callback!=null)
                {
                    callback.onConnectionStateChange(28);
                    callback.onMsgBack(packageNameAnswer,appName);
                }
        		
        	}
        }
    }
}
