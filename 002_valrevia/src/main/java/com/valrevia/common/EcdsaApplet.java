/*
 * Wraps each applet command in an ISO 7816 command APDU, sends it through wirteSync on the
 * ValreviaSim given to the constructor, and turns the answer into a result. Every command method
 * calls send and then one of three readers. data returns the bytes before the status word and
 * throws on anything but 90 00. check maps 90 00 to true and 6A 80 to false. checkPin first turns
 * the PIN statuses into PinException. Other statuses become AppletStateException, and a null
 * answer becomes BleStateException. The verify commands carry only the signature, so the data they
 * check must already be on the card, for example through loadData.
 */
package com.valrevia.common;

import com.valrevia.exception.AppletStateException;
import com.valrevia.exception.BleStateException;
import com.valrevia.exception.PinException;
import com.valrevia.sim.sdk.ValreviaSim;
import com.valrevia.sim.util.ToolUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The ECDSA/SM2 applet's commands. Each is sent as an ISO 7816 APDU through
 * ValreviaSim.wirteSync; the card answers with its data, then SW1 SW2.
 */
public class EcdsaApplet {

    /**
     * select sends these bytes as the data of SELECT by name.
     */
    private static final byte[] AID = {(byte) 0xF0, 0x45, 0x43, 0x44, 0x53, 0x41, 0x01};
    private static final int SW_OK = 0x9000;
    /**
     * check returns false on this status instead of throwing, so a refused signature or key reads
     * as false rather than as an error.
     */
    private static final int SW_WRONG_DATA = 0x6A80;
    /**
     * checkPin reports this status as a blocked PIN.
     */
    private static final int SW_PIN_BLOCKED = 0x6983;

    /**
     * Set once in the constructor and used by send for every command; the class keeps no other
     * state.
     */
    private ValreviaSim mValreviaSim;

    public EcdsaApplet(ValreviaSim valreviaSim) {
        mValreviaSim = valreviaSim;
    }

    //选择小程序
    public boolean select() throws AppletStateException, BleStateException {
        // CLA 00, INS A4, P1 04, P2 00 is the ISO SELECT by name, with the AID as its data.
        return check(send(0x00, 0xA4, 0x04, 0x00, AID));
    }

    //生成密钥对，返回公钥
    public byte[] generateKeyPair() throws AppletStateException, BleStateException {
        return data(send(0x80, 0x10, 0x00, 0x00, null));
    }

    //获取公钥
    public byte[] getPublicKey() throws AppletStateException, BleStateException {
        return data(send(0x80, 0x12, 0x00, 0x00, null));
    }

    //签名（卡内hash）
    public Map<String, Object> sign(byte[] data) throws AppletStateException, BleStateException {
        Map<String, Object> map = new HashMap<String, Object>();
        // P1 00 here and P1 01 in signWithoutHash choose between the two signing variants of INS
        // 20. The signature comes back as a hex string under the key sign.
        map.put("sign", ToolUtil.ByteHexToStringHex(data(send(0x80, 0x20, 0x00, 0x00, data))));
        return map;
    }

    //签名（不hash）
    public byte[] signWithoutHash(byte[] data) throws AppletStateException, BleStateException {
        return data(send(0x80, 0x20, 0x01, 0x00, data));
    }

    //传入待验签的数据
    public boolean loadData(byte[] data) throws AppletStateException, BleStateException {
        return check(send(0x80, 0x22, 0x00, 0x00, data));
    }

    //验签（卡内hash）
    public Map<String, Object> verify(byte[] signature) throws AppletStateException, BleStateException {
        Map<String, Object> map = new HashMap<String, Object>();
        // The map holds a Boolean under the key verify, which is false when the card answers 6A
        // 80.
        map.put("verify", check(send(0x80, 0x24, 0x00, 0x00, signature)));
        return map;
    }

    //验签（不hash）
    public boolean verifyWithoutHash(byte[] signature) throws AppletStateException, BleStateException {
        return check(send(0x80, 0x24, 0x01, 0x00, signature));
    }

    //导入公钥
    public boolean importPublicKey(byte[] pubkey) throws AppletStateException, BleStateException {
        return check(send(0x80, 0x30, 0x00, 0x00, pubkey));
    }

    //导入私钥
    public boolean importPrivateKey(byte[] prikey) throws AppletStateException, BleStateException {
        return check(send(0x80, 0x32, 0x00, 0x00, prikey));
    }

    //导入密钥记录，返回存储的索引
    public int importKey(byte[] record, int autoBackupFlag) throws AppletStateException, BleStateException {
        // autoBackupFlag travels as P1, and send keeps only its low 8 bits, so a value of 256
        // would go as 00.
        byte[] index = data(send(0x80, 0x40, autoBackupFlag, 0x00, record));
        if (index.length < 1) {
            throw new AppletStateException("no key index in the answer");
        }
        // The mask reads the index byte as unsigned: a byte C8 gives 200 rather than -56.
        return index[0] & 0xFF;
    }

    //导出密钥记录
    public byte[] exportKey(int keyindex) throws AppletStateException, BleStateException {
        // keyindex goes as P1 with the same 8-bit cut, so only 0 to 255 reach the card unchanged.
        return data(send(0x80, 0x42, keyindex, 0x00, null));
    }

    //获取sm2公钥
    public byte[] getSm2PublicKey() throws AppletStateException, BleStateException {
        return data(send(0x80, 0x50, 0x00, 0x00, null));
    }

    //sm2加密
    public byte[] sm2Encrypt(byte[] data) throws AppletStateException, BleStateException {
        return data(send(0x80, 0x52, 0x00, 0x00, data));
    }

    //sm2解密
    public byte[] sm2Decrypt(byte[] cipher) throws AppletStateException, BleStateException {
        return data(send(0x80, 0x54, 0x00, 0x00, cipher));
    }

    //sm2签名
    public byte[] sm2Sign(byte[] data) throws AppletStateException, BleStateException {
        return data(send(0x80, 0x56, 0x00, 0x00, data));
    }

    //sm2验签（先传入数据）
    public boolean sm2Verify(byte[] signature) throws AppletStateException, BleStateException {
        return check(send(0x80, 0x58, 0x00, 0x00, signature));
    }

    //pin验证
    public boolean verifyPin(byte[] pin) throws AppletStateException, BleStateException, PinException {
        return checkPin(send(0x00, 0x20, 0x00, 0x00, pin));
    }

    //更改pin码
    public boolean changePin(byte[] oldPin, byte[] newPin) throws AppletStateException, BleStateException, PinException {
        // Old and new PIN are joined with no lengths between them. For example, a 6-byte old PIN
        // and a 6-byte new PIN make 12 data bytes, and nothing in the data marks where one ends.
        byte[] pins = new byte[oldPin.length + newPin.length];
        System.arraycopy(oldPin, 0, pins, 0, oldPin.length);
        System.arraycopy(newPin, 0, pins, oldPin.length, newPin.length);
        return checkPin(send(0x00, 0x24, 0x00, 0x00, pins));
    }

    /**
     * Sends CLA INS P1 P2, then Lc and the data when there is data.
     */
    private byte[] send(int cla, int ins, int p1, int p2, byte[] data) throws BleStateException {
        // No data gives a 4-byte APDU with no Lc, while an empty array still adds Lc 00. Lc is a
        // single byte, so the data length fits only while it is at most 255.
        byte[] apdu = new byte[data == null ? 4 : 5 + data.length];
        apdu[0] = (byte) cla;
        apdu[1] = (byte) ins;
        apdu[2] = (byte) p1;
        apdu[3] = (byte) p2;
        if (data != null) {
            apdu[4] = (byte) data.length;
            System.arraycopy(data, 0, apdu, 5, data.length);
        }
        // A null answer becomes BleStateException here, so the readers below never see null.
        byte[] answer = mValreviaSim.wirteSync(apdu);
        if (answer == null) {
            throw new BleStateException("no answer from the card");
        }
        return answer;
    }

    /**
     * Reads SW1 SW2 from the last two bytes. An answer shorter than two bytes has no status and
     * throws.
     */
    private static int status(byte[] answer) throws AppletStateException {
        if (answer.length < 2) {
            throw new AppletStateException("answer too short: " + ToolUtil.ByteHexToStringHex(answer));
        }
        // The masks stop Java's signed bytes from sign-extending. An answer ending 90 00 gives
        // (0x90 << 8) | 0x00 = 0x9000, whereas 0x90 unmasked is -112.
        return ((answer[answer.length - 2] & 0xFF) << 8) | (answer[answer.length - 1] & 0xFF);
    }

    private static AppletStateException failure(int sw) {
        // The status is written as four upper-case hex digits, so status 0x6985 reads as applet
        // status 6985.
        return new AppletStateException("applet status " + String.format("%04X", sw));
    }

    /** The answer's data, when the status is 90 00. */
    private static byte[] data(byte[] answer) throws AppletStateException {
        int sw = status(answer);
        if (sw != SW_OK) {
            throw failure(sw);
        }
        // Drops the two status bytes. An answer of only 90 00 gives an empty array, which
        // importKey turns into an exception.
        return Arrays.copyOf(answer, answer.length - 2);
    }

    /** True on 90 00, false on 6A 80. */
    private static boolean check(byte[] answer) throws AppletStateException {
        int sw = status(answer);
        if (sw == SW_OK) {
            return true;
        }
        if (sw == SW_WRONG_DATA) {
            return false;
        }
        // Any status other than 90 00 and 6A 80 is an error, not false.
        throw failure(sw);
    }

    /** As check, with 63 Cx (x tries left) and 69 83 (blocked) as PinException. */
    private static boolean checkPin(byte[] answer) throws AppletStateException, PinException {
        int sw = status(answer);
        // The low nibble is the count of tries left: 63 C2 masks to 63 C0 and reports 2 tries
        // left.
        if ((sw & 0xFFF0) == 0x63C0) {
            throw new PinException("wrong PIN, " + (sw & 0x0F) + " tries left");
        }
        if (sw == SW_PIN_BLOCKED) {
            throw new PinException("PIN blocked");
        }
        // The PIN statuses are handled first because check would otherwise throw them as
        // AppletStateException.
        return check(answer);
    }
}
