/*
 * Holds the fields decoded from one packet header byte: a 2-bit type, a 1-bit end flag and a 5-bit
 * packet number (0 to 31). DecodeComm reuses a single instance and overwrites it for each packet.
 */
package com.valrevia.sim.sdk.pack;

/**
 * 消息收发的类型
 */
public class BeanComm {
    /**
     * 消息类型
     * 00：普通数据
     * 10：控制数据
     * 11：验证请求
     */
    private int mType;

    /**
     * 消息位置标志
     * 1：结束位置
     * 0：非结束位置
     */
    private boolean mFlag;
    /**
     * 包序号
     */
    private int mNum;


    public void setType(int liv_Type) {
        this.mType = liv_Type;
    }

    public int getType() {
        return this.mType;
    }

    public void setFlag(boolean liv_Flag) {
        this.mFlag = liv_Flag;
    }

    public boolean getFlag() {
        return this.mFlag;
    }

    public void setNum(int liv_Num) {
        this.mNum = liv_Num;
    }

    public int getNum() {
        return this.mNum;
    }

}
