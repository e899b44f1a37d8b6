/*
 * Lets app instances using this SDK find out whether another app already holds a connection,
 * through an ask/answer pair of broadcasts. On an ask from another package, it answers only when
 * ValreviaSim reports a non-disconnected state, echoing the asker's package with its own package,
 * app name and state. On an answer from another package to its own ask, it reports code 28 and the
 * answerer to the callback.
 */
package com.valrevia.sim.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrevia.sim.util.SimUtils;

public class NzBleReceiver extends BroadcastReceiver {
    private static final String  TAG = "NzBleReceiver";
    private static final String ACTION_NZSIM_SDK_CONNECT_STATUS_ASK =
            "com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ASK";
    private static final String ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER =
            "com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER";
    /**
     * May be null; matching answers are then dropped without notice.
     */
    private ValreviaSimCallback mValreviaSimCallback;
    private String mPacName = null;
    private String mAppName = null;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    public NzBleReceiver(ValreviaSimCallback valreviaBleCallback){
        mValreviaSimCallback = valreviaBleCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent){
        // Read on every broadcast because the Context only arrives here; both branches compare
        // against this value.
        mPacName = context.getPackageName();
        mAppName = SimUtils.getAppName(context);
        String action = intent.getAction();
        if(action.equals(ACTION_NZSIM_SDK_CONNECT_STATUS_ASK)){//收到ASK
            String pacNameAsk = intent.getStringExtra("PACKAGENAME_ASK");
            // Any non-zero state, connecting as well as connected, makes this app answer.
            if(ValreviaSim.getConnectionState() != STATE_DISCONNECTED )//自己sdk连接上了
            {
                // An app's receiver also gets the ask it broadcast itself, so this check keeps it
                // from answering its own ask.
                if(!mPacName.equals(pacNameAsk)) {
                    Intent answerIn = new Intent(ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER);
                    // The asker's package is echoed so that only the asking app accepts this
                    // answer below.
                    answerIn.putExtra("PACKAGENAME_ASK", pacNameAsk);
                    answerIn.putExtra("PACKAGENAME_ANSWER", mPacName);
                    answerIn.putExtra("APPNAME", mAppName);
                    answerIn.putExtra("CONNECTION_STATUS", ValreviaSim.getConnectionState());
                    context.sendBroadcast(answerIn);
                }
            }
        }
        else if(action.equals(ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER)){//收到ANSWER
            String pacNameAsk = intent.getStringExtra("PACKAGENAME_ASK");
            String pacName_answer = intent.getStringExtra("PACKAGENAME_ANSWER");
            String appName = intent.getStringExtra("APPNAME");//ble名称
            int currentState = intent.getIntExtra("CONNECTION_STATUS", 0);//此状态共享，0：未连接 1：连接中 2：已连接

                // A missing CONNECTION_STATUS extra defaults to 0 and is dropped like a
                // disconnected reply.
                if (currentState != STATE_DISCONNECTED) {
                    // Example: app A asks and app B answers with ASK=A and ANSWER=B; only A
                    // passes, while B's own receiver fails the first test.
                    if (!mPacName.equals(pacName_answer) && mPacName.equals(pacNameAsk)) {
                        if (mValreviaSimCallback != null) {
                            // State code 28 is reported first, then the answering package and its
                            // app name.
                            mValreviaSimCallback.onConnectionStateChange(28);
                            mValreviaSimCallback.onMsgBack(pacName_answer, appName);
                        }
                    }
                }
        }
    }

}
