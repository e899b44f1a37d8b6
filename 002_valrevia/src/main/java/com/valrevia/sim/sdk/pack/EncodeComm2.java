/*
 * Frames outgoing messages for DecodeComm the same way as EncodeComm, but sizes packets with
 * BleUtil.PACK_LEN and PACK_LEN_BODY. The payload gets a trailing 16-bit sum of its unsigned
 * bytes, high byte first. The result is cut into bodies, each behind a header byte holding type,
 * end flag and packet number. Authentication messages instead get one fixed header byte and no
 * checksum.
 */
package com.valrevia.sim.sdk.pack;

import com.valrevia.sim.util.BleUtil;
import com.valrevia.sim.util.Logz;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息请求类型
 */
public class EncodeComm2 implements Encode {
    private static final int PACKAGE_BODY = 0x00;
    private static final int PACKAGE_END = 0x01;
    /**
     * Static and cleared at the start of every getMsgPackage call by any instance, so the returned
     * list is only valid until the next call.
     */
    private static final List<byte[]> mPackageList = new ArrayList<byte[]>();

    /**
     * 将type，flag，num转化成byte类型（待发送的byte）
     *
     * @param type 消息类型
     * @param flag 消息位置标志
     * @param num  包序号
     * @return byte
     */

    private byte PackageHead(int type, int flag, int num) {
        // Builds the header as 2 type digits, 1 flag digit and 5 number digits; for example type
        // 1, flag 0 and num 4 give 01000100, or 0x44. A num above 31 gives extra digits, and only
        // the low 8 bits survive the cast.
        StringBuilder mStrBuilder = new StringBuilder();
        byte mByte = 0;
        String mTempStr = Integer.toBinaryString(type);
        if (mTempStr.length() < 2) {
            mStrBuilder.append("0");
        }
        mStrBuilder.append(mTempStr);

        mStrBuilder.append(Integer.toBinaryString(flag));
        mTempStr = Integer.toBinaryString(num);
        for (int liv_Count = 0; liv_Count < 5 - mTempStr.length(); liv_Count++) {
            mStrBuilder.append("0");
        }
        mStrBuilder.append(mTempStr);
        // Parsing base 2, printing as hex and parsing base 16 returns the same value; the byte
        // cast then keeps its low 8 bits.
        mByte = (byte) Integer.parseInt(
                Long.toHexString(Long.parseLong(mStrBuilder.toString(), 2)).toString(),
                16);
        return mByte;

    }

    /**
     * 将待发送的数据拆分成一个个数据包以及包头（固定包长20字节，包体19字节）
     *
     * @param msg  待发送的数据
     * @param type 消息类型
     * @return List<byte [ ]>
     */
    @Override
    public List<byte[]> getMsgPackage(byte[] msg, int type) {
        mPackageList.clear();
        // Payload first, then two checksum bytes, so the decoder verifies the payload against the
        // last two bytes of the joined message.
        byte[] mMsgCheck = new byte[msg.length + 2];
        byte[] mSumCheck = SumCheck(msg);
        System.arraycopy(msg, 0, mMsgCheck, 0, msg.length);
        System.arraycopy(mSumCheck, 0, mMsgCheck, msg.length, 2);
        int mPackageRem;
        Logz.e("getMsgPackage", "pacLen:" + BleUtil.PACK_LEN);
        // If PACK_LEN_BODY is 19, a 40-byte payload becomes 42 bytes: two full packets of 38 bytes
        // and an end packet of 1 + 4 bytes numbered 2.
        int mPackageNum = mMsgCheck.length / BleUtil.PACK_LEN_BODY;
        mPackageRem = mMsgCheck.length % BleUtil.PACK_LEN_BODY;
        for (int liv_Count = 0; liv_Count < mPackageNum; liv_Count++) {
            // The copy below writes from offset 1, so PACK_LEN must be at least PACK_LEN_BODY + 1.
            byte[] mTempBytes = new byte[BleUtil.PACK_LEN];
            int endInt = mPackageNum - 1;
            // When there is no remainder, the end bit goes on the last full packet instead of a
            // short one.
            if (mPackageRem == 0 && liv_Count == endInt)
                mTempBytes[0] = PackageHead(type, PACKAGE_END, liv_Count);
            else
                mTempBytes[0] = PackageHead(type, PACKAGE_BODY, liv_Count);

            System.arraycopy(mMsgCheck, liv_Count * BleUtil.PACK_LEN_BODY,
                    mTempBytes, 1,
                    BleUtil.PACK_LEN_BODY);
            mPackageList.add(mTempBytes);
        }
        if (mPackageRem != 0) {
            // Sized to the remainder plus one header byte.
            byte[] mTempBytes = new byte[mPackageRem + 1];
            mTempBytes[0] = PackageHead(type, PACKAGE_END, mPackageNum);
            System.arraycopy(mMsgCheck, mPackageNum * BleUtil.PACK_LEN_BODY,
                    mTempBytes, 1, mPackageRem);
            mPackageList.add(mTempBytes);
        }
        return mPackageList;
    }

    /**
     * 清除待重新发送数据包头中的类型位
     *
     * @param msg
     * @return byte[]
     */

    private byte[] MsgReSend(byte[] msg) {

        // Works on the array passed in rather than a copy; 0x3F keeps the flag and number bits and
        // zeroes the type.
        byte[] mMsgRe = msg;
        int mType = mMsgRe[0] & 0x3F;
        mMsgRe[0] = (byte) (mType & 0x7F);

        return mMsgRe;
    }

    /**
     * 16位校验和
     */
    private byte[] SumCheck(byte[] msg) {
        // Adds bytes as 0 to 255; for example 0x80 and 0x80 give 256, written as {0x01, 0x00}.
        int mSum = 0;
        byte[] mByte = new byte[2];
        for (int liv_Count = 0; liv_Count < msg.length; liv_Count++) {
            int mNum = msg[liv_Count];
            if (mNum < 0) {
                mNum += 256;
            }
            mSum += mNum;
        }
        mByte[1] = (byte) (mSum & 0xFF);
        mByte[0] = (byte) ((mSum >> 8) & 0xFF);

        return mByte;
    }

    @Override
    public byte[] getMsgAuth(byte[] msg) {
        byte[] msgh = new byte[msg.length + 1];
        // Binary 11100000: type bits 11, flag 0 and number 0; the body follows unchanged with no
        // checksum.
        msgh[0] = (byte) 0xE0;
        System.arraycopy(msg, 0, msgh, 1, msg.length);
        return msgh;
    }
}
