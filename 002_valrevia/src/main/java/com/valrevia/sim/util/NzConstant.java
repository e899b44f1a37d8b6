/*
 * Holds a preference file name and its keys; SpUtil.haveVcDatas reads BLE_NAME and BLE_PIN from
 * this file.
 */
package com.valrevia.sim.util;

public class NzConstant {

    public static final String SP_NAME = "com.valrevia.sp.vericard";
    public static final String BLE_NAME = "BleName";
    public static final String BLE_PIN = "BlePin";
    public static final String PHONE_POWERD = "phone_powerd";
}
