/*
 * Persists the BLE packet length in the "valrevia_ble_sim" preferences and copies it into
 * BleUtil's shared PACK_LEN_1 and PACK_LEN_BODY_1 fields. getMtu restores a saved value and setMtu
 * stores a new one. haveVcDatas checks a different preference file for a saved name and pin.
 */
package com.valrevia.sim.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil {

    private static SpUtil mSpUtil;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    /**
     * Lazily creates one shared instance from the first non-null context; later contexts are
     * ignored, and a null context returns null.
     */
    public static synchronized SpUtil getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (mSpUtil == null) {
            mSpUtil = new SpUtil(context);
        }
        return mSpUtil;
    }

    private SpUtil(Context context) {
        sp = context.getSharedPreferences("valrevia_ble_sim", Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    public void getMtu(){
        // Falls back to 101 when nothing was saved, which matches BleUtil's initial value.
        BleUtil.PACK_LEN_1  = sp.getInt("pack_len",101);
        BleUtil.PACK_LEN_BODY_1 = BleUtil.PACK_LEN_1 - BleUtil.PACK_LEN_HEAD_1;
    }

    public void setMtu(byte[] msg) {
        int mtu = analyticMtu(msg);
        BleUtil.PACK_LEN_1 = mtu;
        BleUtil.PACK_LEN_BODY_1 = BleUtil.PACK_LEN_1 - BleUtil.PACK_LEN_HEAD_1;
        editor.putInt("pack_len", mtu);
        editor.putInt("pack_body_len", mtu -1);
        // commit writes synchronously, so the value is on disk before setMtu returns.
        editor.commit();
    }

    public void setMtu(int mtu) {
        BleUtil.PACK_LEN_1 = mtu;
        BleUtil.PACK_LEN_BODY_1 = BleUtil.PACK_LEN_1 - BleUtil.PACK_LEN_HEAD_1;
        editor.putInt("pack_len", mtu);
        editor.putInt("pack_body_len", mtu -1);
        editor.commit();
    }

    private int analyticMtu(byte[] mByte) {
        // Reads bytes 1 and 2 as a little-endian 16-bit value, so {x, 0xF4, 0x01} gives 500; the
        // array needs at least three bytes.
        int value = (mByte[1] & 0xff) | ((mByte[2] & 0xff) << 8);
        return value;
    }

    public static boolean haveVcDatas(Context context) {
        SharedPreferences sp = context.getSharedPreferences(NzConstant.SP_NAME, Context.MODE_PRIVATE );
        String name = sp.getString(NzConstant.BLE_NAME, "");
        String pwd = sp.getString(NzConstant.BLE_PIN, "");
        // Requires exactly 12 name characters and exactly 6 pin characters; a missing entry fails
        // the length check.
        if(name == null || name.length() != 12){
            return false;
        }
        if(pwd == null || pwd.length() != 6){
            return false;
        }
        return true;
    }
}
