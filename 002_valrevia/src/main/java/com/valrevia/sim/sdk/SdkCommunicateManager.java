/*
 * Keeps one process-wide manager that registers an NzBleReceiver for both the ask and answer
 * actions, and broadcasts asks. ask() sends this package's name; other apps' receivers answer, and
 * this app's receiver passes matching answers to the callback. The Context and callback are fixed
 * by the first getInstance call.
 */
package com.valrevia.sim.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valrevia.sim.util.SimUtils;

public class SdkCommunicateManager {
    private static final String  TAG = "SdkCommunicateManager";
    private static final String ACTION_NZSIM_SDK_CONNECT_STATUS_ASK =
            "com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ASK";
    private static final String ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER =
            "com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER";
    private Context mContext;
    private ValreviaSimCallback mValreviaSimCallback;
    private NzBleReceiver mReceiver;
    private String mPacName;
    private String mAppName = null;
    private static SdkCommunicateManager mSdkCommunicateManager;

    /**
     * Later calls return the existing instance; their context and callback arguments are ignored.
     */
    public static SdkCommunicateManager getInstance(Context context, ValreviaSimCallback valreviaBleCallback) {
        if (mSdkCommunicateManager == null) {
           mSdkCommunicateManager = new SdkCommunicateManager(context, valreviaBleCallback);
        }
        return mSdkCommunicateManager;
    }
    /**
     * The receiver is registered here, so it starts listening from the first getInstance call,
     * before any ask is sent.
     */
    private SdkCommunicateManager(Context context, ValreviaSimCallback valreviaBleCallback) {
        mContext = context;
        mValreviaSimCallback = valreviaBleCallback;
        mReceiver = new NzBleReceiver(mValreviaSimCallback);
        IntentFilter mFilter = new IntentFilter(ACTION_NZSIM_SDK_CONNECT_STATUS_ASK);
        mFilter.addAction(ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER);
        // Priority affects delivery order only for ordered broadcasts.
        mFilter.setPriority(Integer.MAX_VALUE);
        mContext.registerReceiver(mReceiver, mFilter);
}
    /**
     * Replies arrive asynchronously through the receiver; if no other app reports a
     * non-disconnected state, nothing comes back.
     */
    public void ask(){
        mPacName = mContext.getPackageName();
        mAppName = SimUtils.getAppName(mContext);
        Intent askIn = new Intent(ACTION_NZSIM_SDK_CONNECT_STATUS_ASK);
        askIn.putExtra("PACKAGENAME_ASK",mPacName);
        mContext.sendBroadcast(askIn);
    }
}
