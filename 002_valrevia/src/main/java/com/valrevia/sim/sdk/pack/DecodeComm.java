/*
 * Reassembles messages from received packets, each a header byte followed by a body. DecodeMsg
 * decodes the header into the shared BeanComm and appends the body to mMsgList. On an end packet
 * with exactly num+1 bodies stored, it joins them and hands the result to UnpackCallback by type:
 * 2 as control, 3 as authentication, others after checksum handling. An end packet with a wrong
 * count clears the buffer and reports a retransmit with the static RCV_RE counter.
 */
package com.valrevia.sim.sdk.pack;

import com.valrevia.sim.des.IDesDALComm;
import com.valrevia.sim.des.impl.DesDALComm;
import com.valrevia.sim.util.BleUtil;
import com.valrevia.sim.util.ToolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息接收类
 */
public class DecodeComm {
    private static final int RCV_NORMAL = 0x00;// 正常接收
    /**
     * Static and mutable, so every DecodeComm instance shares it; it cycles 1, 2, 1 on failed
     * counts and returns to 1 after each assembled message.
     */
    private static int RCV_RE = 0x01;// 丢包重传
    private static int SEND_RE = 0x04;// 发送重传
    /**
     * Overwritten by every DecodeHead call, so a returned bean is only valid until the next
     * packet.
     */
    private BeanComm mTransBean;
    public IDesDALComm mDesBLLComm;
    /**
     * Header-stripped bodies in arrival order; the packet numbers inside them are not checked,
     * only the final count.
     */
    private List<byte[]> mMsgList;
    private boolean mRcvFlag;
    public byte[] mTotalBytes;
    private UnpackCallback mTransNotify;

    public DecodeComm(UnpackCallback nofityComm) {
        mTransBean = new BeanComm();
        mMsgList = new ArrayList<byte[]>();
        mRcvFlag = false;
        mTransNotify = nofityComm;
        mDesBLLComm = new DesDALComm();
    }

    /**
     * 将包头的byte（8位）数据解析成Bean（type，flag，num）
     *
     * @param msgHead 包头的byte
     * @return 返回Bean bean
     */
    public BeanComm DecodeHead(byte msgHead) {
        // Left-padded to 8 digits. Example: 0xA3 gives "10100011", so type 2 ("10"), flag true
        // ("1") and num 3 ("00011").
        String mHeadStr = Integer.toBinaryString((msgHead & 0xFF));
        int mLength = mHeadStr.length();
        for (int liv_Count = 0; liv_Count < 8 - mLength; liv_Count++) {
            mHeadStr = "0" + mHeadStr;
        }

        mTransBean.setType(Integer.valueOf(mHeadStr.substring(0, 2), 2));
        mTransBean.setFlag(Integer.parseInt(mHeadStr.substring(2, 3)) == 1);
        mTransBean.setNum(Integer.valueOf(mHeadStr.substring(3, 8), 2));
        return mTransBean;
    }

    /**
     * 解析收到的数据，如果满足与包头的要求，则将组成一条完整的消息。 ，否则返回false。 通过mTransNotify将数据传到上层。
     *
     * @return true 若满足（规律为：1.非结束的包，要求包是连续发送的；2.最后的结束包，要满足校验）。
     */
    public boolean DecodeMsg(byte[] msg) {
        // Needs at least one byte; an empty array throws here, outside the try block.
        byte[] mTempBytes = new byte[msg.length - 1];
        // Every raw packet, header included, is reported first with type 0 before it is parsed.
        mTransNotify.onMsgRcv(msg, 0);
        if (null == mMsgList) {
            mRcvFlag = false;
        }
        System.arraycopy(msg, 1, mTempBytes, 0, mTempBytes.length);
        DecodeHead(msg[0]);
        mMsgList.add(mMsgList.size(), mTempBytes);

        // Example: packets numbered 0, 1 and 2 with the end flag on packet 2 leave 3 bodies, and 3
        // == 2 + 1 starts assembly.
        if (mTransBean.getFlag() && mMsgList.size() == mTransBean.getNum() + 1) {
            try {
                // Size is num full bodies plus the last body, so each earlier body must be exactly
                // PACK_LEN_BODY_1 bytes; a longer one makes arraycopy throw into the catch below.
                mTotalBytes = new byte[mTransBean.getNum()
                        * BleUtil.PACK_LEN_BODY_1 +
                        mMsgList.get(mTransBean.getNum()).length];

                for (int liv_Count = 0; liv_Count < mMsgList.size(); liv_Count++) {

                    System.arraycopy(mMsgList.get(liv_Count), 0, mTotalBytes,
                            liv_Count * BleUtil.PACK_LEN_BODY_1, mMsgList.get(liv_Count).length);
                }
                mMsgList.clear();
                if (mTransBean.getType() == 2) { // 如果消息体header中type为10，则为控制数据
                    mTransNotify.onMsgRcv(mTotalBytes, SEND_RE); // 发送重传，不用传给上层APP
                    // Receives the last raw packet with its header, not the assembled bytes.
                    mTransNotify.onMsgMtu(msg);
                } else if (mTransBean.getType() == 3) {//this is auth
                    // The callback gets its own copy, so it does not share an array with
                    // mTotalBytes.
                    mTempBytes = new byte[mTotalBytes.length];

                    System.arraycopy(mTotalBytes, 0, mTempBytes, 0, mTempBytes.length);
                    mTransNotify.onMsgAuthentication(mTempBytes);
                    mMsgList.clear();
                } else {
                    // The trailing two bytes are stripped only when they match the sum; otherwise
                    // the whole buffer is still delivered, trailing bytes included.
                    if (DecodesCheck(mTotalBytes)) {
                        mTempBytes = new byte[mTotalBytes.length - 2];
                        System.arraycopy(mTotalBytes, 0, mTempBytes, 0, mTempBytes.length);
                        mTransNotify.onMsgComplete(mTempBytes);
                    } else {
                        mTransNotify.onMsgComplete(mTotalBytes);
                    }

                }
                // Set only when the callbacks return without throwing.
                mRcvFlag = true;

            } catch (Exception liv_ex) {
                liv_ex.printStackTrace();
                mRcvFlag = false;
            } finally {
                // Runs even when a callback throws, so the counter and buffer are always reset
                // after an assembly attempt.
                RCV_RE = 1;
                mMsgList.clear();
            }
        } else if (mTransBean.getFlag()) { // 收到结束包但包数不符，即有丢包，通知重传
            mRcvFlag = false;
            mMsgList.clear();
            // Reports the current counter, then advances it: three failures in a row report 1, 2,
            // then 1.
            mTransNotify.onMsgRcv(msg, RCV_RE);
            RCV_RE = RCV_RE + 1;
            if (RCV_RE > 2) {
                RCV_RE = 1;
            }

        }
        // A non-end packet leaves the flag unchanged, so its result repeats that of the last end
        // packet handled.
        return mRcvFlag;
    }

    // check the message
    private boolean DecodesCheck(byte[] msg) {
        // Adds all bytes but the last two as unsigned values and compares the low 16 bits with the
        // trailing pair decoded by ToolUtil.Byte2ToInt. An array shorter than 2 throws, which
        // DecodeMsg catches.
        int mSum = 0;
        int mNum;
        byte[] mByte = new byte[2];
        for (int liv_Count = 0; liv_Count < msg.length - 2; liv_Count++) {
            mNum = msg[liv_Count];
            if (mNum < 0) {
                mNum += 256;
            }
            mSum += mNum;
        }
        mByte[0] = msg[msg.length - 2];
        mByte[1] = msg[msg.length - 1];

        if (ToolUtil.Byte2ToInt(mByte) == (mSum & 0xFFFF)) {
            return true;
        }
        return false;
    }

    /**
     * Returns byte 3 as 0 to 255; the array needs at least 4 bytes.
     */
    private int getMtu(byte[] mByte) {
        int value = mByte[3] & 0xff;
        return value;
    }

}
