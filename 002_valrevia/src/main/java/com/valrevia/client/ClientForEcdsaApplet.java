/*
 * Wraps an EcdsaApplet built over a ValreviaSim link and checks arguments before handing off key
 * generation, ECDSA and SM2 signing and verification, key import and export, and PIN operations.
 * Every verify method calls loadData with the message first and then sends the signature, so those
 * two calls must stay in that order. importKey and exportPubKey share one byte layout: a marker, a
 * key type, a length-prefixed 8-byte little-endian timestamp, a length-prefixed remark, and a
 * length-prefixed public key. longToByte and byteToLong convert the timestamp in both directions.
 */
package com.valrevia.client;

import com.valrevia.common.EcdsaApplet;
import com.valrevia.exception.AppletStateException;
import com.valrevia.exception.BleStateException;
import com.valrevia.exception.PinException;
import com.valrevia.sim.sdk.ValreviaSim;
import com.valrevia.sim.util.ToolUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A thin wrapper over EcdsaApplet. Every method sends its work to the applet through the ValreviaSim
 * link, and applet or Bluetooth failures come back to the caller as exceptions.
 */
public class ClientForEcdsaApplet {

    private ValreviaSim mValreviaSim;
    /**
     * Created once in the constructor over the same link, and used by every method below.
     */
    private EcdsaApplet mEcdsaApplet;

    public ClientForEcdsaApplet(ValreviaSim valreviaSim) {

        mValreviaSim = valreviaSim;
        mEcdsaApplet = new EcdsaApplet(mValreviaSim);
    }

    //选择小程序
    public boolean selectEcdsaApplet() throws AppletStateException, BleStateException {
        return mEcdsaApplet.select();
    }

    //生成密钥对，参数为空时仍然生成密钥对
    public byte[] generateKeyPair(String par) throws AppletStateException, BleStateException {
        // Both branches make the same call, so par never changes the result.
        if (par == null || par.length() == 0) {
            return mEcdsaApplet.generateKeyPair();
        }
        return mEcdsaApplet.generateKeyPair();
    }

    //获取公钥
    public byte[] getPublicKey() throws AppletStateException, BleStateException {
        return mEcdsaApplet.getPublicKey();
    }

    //签名，签名前会对输入的数据进行自动的hash
    public byte[] sign(byte[] data) throws AppletStateException, BleStateException {
        // Null or empty data is rejected before anything is sent to the applet.
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException();
        }
        //发送签名命令到小程序并获得结果
        Map<String, Object> map = mEcdsaApplet.sign(data);
        //截取返回的结果中的签名
        return ToolUtil.StringHexToByteHex((String) map.get("sign"));
    }

    //验签，验签前会对输入的数据进行自动的hash
    public boolean verify(byte[] data, byte[] signage) throws AppletStateException, BleStateException {
        if (data == null || data.length == 0 || signage == null || signage.length == 0) {
            throw new IllegalArgumentException();
        }
        //先传入待验签的数据
        mEcdsaApplet.loadData(data);
        //发送验签命令到小程序
        Map<String, Object> map = mEcdsaApplet.verify(signage);
        //截取布尔型的验签结果
        return (Boolean) map.get("verify");
    }

    //签名，签名前不会对输入的数据进行自动的hash
    public byte[] signWithoutHash(byte[] data) throws AppletStateException, BleStateException {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException();
        }
        //发送签名命令到小程序并获得结果
        return mEcdsaApplet.signWithoutHash(data);
    }

    //验签，验签前不会对输入的数据进行自动的hash
    public boolean verifyWithoutHash(byte[] data, byte[] signage) throws AppletStateException, BleStateException {
        if (data == null || data.length == 0 || signage == null || signage.length == 0) {
            throw new IllegalArgumentException();
        }
        //先传入待验签的数据
        mEcdsaApplet.loadData(data);
        //发送验签命令到小程序并获得结果
        return mEcdsaApplet.verifyWithoutHash(signage);
    }

    //导入公钥
    public boolean importPublicKey(byte[] pubkey) throws AppletStateException, BleStateException {
        // Any key that is not exactly 65 bytes long is rejected before the applet is called.
        if (pubkey == null || pubkey.length != 65) {
            throw new IllegalArgumentException();
        }
        return mEcdsaApplet.importPublicKey(pubkey);
    }

    //导入私钥
    public boolean importPrivateKey(byte[] prikey) throws AppletStateException, BleStateException {
        // Any private key that is not exactly 32 bytes long is rejected before the applet is
        // called.
        if (prikey == null || prikey.length != 32) {
            throw new IllegalArgumentException();
        }
        return mEcdsaApplet.importPrivateKey(prikey);
    }

    //导入密钥对
    public int importKey(String keyinfo, String timestamp, String keytype, String pubkey, int autoBackupFlag) throws AppletStateException, BleStateException {
        //数据格式：1字节的1，1字节的密钥类型，
        //1字节长度和8字节的时间戳，
        //1字节长度和不超过100字节的用户自定义信息，
        //1字节长度和公钥。
        if (keyinfo == null || timestamp == null || keytype == null || pubkey == null) {
            throw new IllegalArgumentException();
        }
        //密钥类型的标识，目前支持两种，ecdsa和sm2。
        byte ktype;
        // The type byte is 0 for "ecdsa" and 1 for "sm2". exportPubKey maps these same values back
        // to names, and any other string is rejected here.
        if (keytype.equals("ecdsa")) {
            ktype = 0;
        } else if (keytype.equals("sm2")) {
            ktype = 1;
        } else {
            throw new IllegalArgumentException();
        }
        //将备注信息转换为byte数组
        byte[] key_info = null;
        try {
            // UTF-8 is always supported by the Java platform, so the catch branch does not run in
            // practice.
            key_info = keyinfo.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The remark length is sent as a single byte, and this check caps it at 100 bytes.
        if (key_info.length > 100) {
            throw new IllegalArgumentException();
        }
        //将时间戳字符串解析为long，再转为byte数组。
        Long now = Long.parseLong(timestamp);
        byte[] time = longToByte(now);
        //将公钥字符串转为byte数组
        byte[] publicKey = ToolUtil.StringHexToByteHex(pubkey);
        byte[] command = new byte[2 + key_info.length + 1 + 9 + 1 + publicKey.length];
        // Offsets are: 0 marker, 1 type, 2 timestamp length, 3–10 timestamp, 11 remark length n,
        // 12 to 11+n remark, 12+n key length, key from 13+n. For example, with a 2-byte remark and
        // a 65-byte key, the key length goes at 14 and the key starts at 15.
        command[0] = 1;
        command[1] = ktype;  //密钥类型
        command[2] = 8;     //timestamp的长度
        System.arraycopy(time, 0, command, 3, 8);
        command[11] = (byte) key_info.length;   //备注信息的长度
        System.arraycopy(key_info, 0, command, 12, key_info.length);
        command[12 + key_info.length] = (byte) publicKey.length;  //pubkey的长度
        System.arraycopy(publicKey, 0, command, 13 + key_info.length, publicKey.length);
        return mEcdsaApplet.importKey(command, autoBackupFlag);
    }

    // 导出公钥

    /**
     * @param keyindex 要导出公钥的密钥的索引
     * @return map的“type”、"timestamp"、"remark"、"publickey"标识分别为密钥类型、生成时间戳、用户自定义信息、公钥。
     * @throws AppletStateException
     * @throws BleStateException
     */
    public Map exportPubKey(int keyindex) throws AppletStateException, BleStateException {
        byte[] data = mEcdsaApplet.exportKey(keyindex);
        //解析data
        Map<String, String> map = new HashMap<String, String>();
        //type
        String type = "";
        // A type byte other than 0 or 1 leaves type as the empty string.
        if (data[1] == 0) {
            type = "ecdsa";
        } else if (data[1] == 1) {
            type = "sm2";
        }
        //timestamp
        byte[] time = new byte[8];
        // Skips the length byte at offset 2 and reads the 8 timestamp bytes at offsets 3–10, as
        // importKey wrote them.
        System.arraycopy(data, 3, time, 0, 8);
        String timestamp = Long.toString(byteToLong(time));
        //remark
        byte remarklen = data[11];
        // The remark length at offset 11 sets both how many bytes are copied and where the
        // key-length byte sits, at offset 12 plus that length.
        byte[] remarkByte = new byte[remarklen];
        System.arraycopy(data, 12, remarkByte, 0, remarklen);
        String remark = null;
        try {
            remark = new String(remarkByte, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //pubkey
        byte pubkeylen = data[12 + remarklen];
        // The public key starts one byte after its length byte and is returned as a hex string
        // under "publickey".
        byte[] pubkeyByte = new byte[pubkeylen];
        System.arraycopy(data, 13 + remarklen, pubkeyByte, 0, pubkeylen);
        //写入map
        map.put("type", type);
        map.put("remark", remark);
        map.put("timestamp", timestamp);
        map.put("publickey", ToolUtil.ByteHexToStringHex(pubkeyByte));
        return map;
    }

    //获取sm2的公钥
    public byte[] getSM2Key() throws AppletStateException, BleStateException {
        return mEcdsaApplet.getSm2PublicKey();
    }

    //sm2加密
    public byte[] SM2Encrypt(byte[] encdata) throws AppletStateException, BleStateException {
        return mEcdsaApplet.sm2Encrypt(encdata);
    }

    //sm2解密
    public byte[] SM2Decrypt(byte[] decdata) throws AppletStateException, BleStateException {
        return mEcdsaApplet.sm2Decrypt(decdata);
    }

    //sm2签名
    public byte[] SM2Sign(byte[] signdata) throws AppletStateException, BleStateException {
        return mEcdsaApplet.sm2Sign(signdata);
    }

    //sm2验签
    public boolean SM2Verify(byte[] signdata, byte[] signature) throws AppletStateException, BleStateException {
        // Unlike verify, no null or empty checks run before the data is loaded and the signature
        // is sent.
        mEcdsaApplet.loadData(signdata);
        return mEcdsaApplet.sm2Verify(signature);
    }

    //pin验证
    public boolean verifyPin(String pin) throws AppletStateException, BleStateException, PinException {
        // Only the string length is checked here; the six characters then go through
        // ToolUtil.StringHexToByteHex before they are sent.
        if (pin == null || pin.length() != 6) {
            throw new IllegalArgumentException();
        }
        byte[] PIN = ToolUtil.StringHexToByteHex(pin);
        return mEcdsaApplet.verifyPin(PIN);
    }

    //更改pin码
    public boolean changePin(String oldPin, String newPin) throws AppletStateException, BleStateException, PinException {
        if (oldPin == null || oldPin.length() != 6) {
            throw new IllegalArgumentException();
        }
        // Both PINs are checked before either is converted, so nothing reaches the applet if
        // either one is invalid.
        if (newPin == null || newPin.length() != 6) {
            throw new IllegalArgumentException();
        }
        byte[] OldPIN = ToolUtil.StringHexToByteHex(oldPin);
        byte[] NewPIN = ToolUtil.StringHexToByteHex(newPin);
        return mEcdsaApplet.changePin(OldPIN, NewPIN);
    }


    /**
     * long转byte数组，小端法
     */
    public static byte[] longToByte(long x) {
        long temp = x;
        byte[] b = new byte[8];
        // Each pass stores the lowest byte and then shifts right by 8, so the lowest byte comes
        // first. For example, 0x0102 gives {0x02, 0x01, 0, 0, 0, 0, 0, 0}. The shift is
        // arithmetic, but eight passes still cover all 64 bits of a negative value.
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (temp & 0xff);
            temp = temp >> 8;
        }
        return b;
    }

    /**
     * byte数组转long，小端法
     */
    public static long byteToLong(byte[] b) {
        long s = 0;
        // Masking with 0xff stops a byte's sign from spreading into the higher bits of the long;
        // without it, a byte of 0x80 would become 0xFFFFFFFFFFFFFF80.
        long s0 = b[0] & 0xff;
        long s1 = b[1] & 0xff;
        long s2 = b[2] & 0xff;
        long s3 = b[3] & 0xff;
        long s4 = b[4] & 0xff;
        long s5 = b[5] & 0xff;
        long s6 = b[6] & 0xff;
        long s7 = b[7] & 0xff;
        s1 <<= 8;
        s2 <<= 16;
        s3 <<= 24;
        s4 <<= 8 * 4;
        s5 <<= 8 * 5;
        s6 <<= 8 * 6;
        s7 <<= 8 * 7;
        // Byte i is shifted left by 8·i and the results are ORed together, which reverses
        // longToByte. For example, {0x02, 0x01, 0, …} gives back 0x0102.
        s = s0 | s1 | s2 | s3 | s4 | s5 | s6 | s7;
        return s;
    }
}
