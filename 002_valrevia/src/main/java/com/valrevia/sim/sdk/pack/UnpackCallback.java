package com.valrevia.sim.sdk.pack;

/**
 * 消息请求回调
 */
public interface UnpackCallback {
    /**
     * 消息接收回调
     *
     * @param rcvMsg  接收到的消息
     * @param rcvType 接收的消息类型
     */
    void onMsgRcv(byte[] rcvMsg, int rcvType);
    void onMsgAuthentication(byte[] rcvMsg);
    void onMsgMtu(byte[] rcvMsg);
    /**
     * 消息完整回调
     *
     * @param rcvMsg 接收完成的消息
     */

    void onMsgComplete(byte[] rcvMsg);
}
