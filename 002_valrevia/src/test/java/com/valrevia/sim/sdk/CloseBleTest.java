/*
 * Checks that closeBle reports 18 and lets go of the wake lock. Bluetooth goes off only when the
 * phone_powerd preference is true, the second setSdkParams argument is true, and the SDK itself
 * switched Bluetooth on.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.valrevia.stubs.BleSimCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CloseBleTest {

    @Test
    public void closeBleSwitchesBluetoothOffOnlyWhenAllowedAndReleasesTheWakeLock() {
        // Bluetooth starts off so that connect switches it on, which the last step relies on.
        LinkRig rig = new LinkRig(false);
        BleSimCard card = new BleSimCard(LinkRig.NAME, LinkRig.PIN, 101);
        rig.sim.connect(LinkRig.NAME, LinkRig.PIN);
        rig.bluetoothTurnedOn();
        LinkRig.idle(200);
        card.advertise(-50);
        LinkRig.idle(200);
        assertEquals(16, rig.lastState());

        // Going to the background takes the wake lock that closeBle must release.
        Robolectric.buildActivity(Activity.class).setup().stop();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // phone_powerd not set: Bluetooth stays on.
        rig.sim.closeBle();
        assertEquals(18, rig.lastState());
        assertFalse(wakeLock.isHeld());
        assertTrue(rig.adapter.isEnabled());

        SharedPreferences sp = rig.app.getSharedPreferences("com.valrevia.sp.vericard", Context.MODE_PRIVATE);
        sp.edit().putBoolean("phone_powerd", true).commit();
        ValreviaSim.setSdkParams(true, false, 180);
        rig.sim.closeBle();
        // phone_powerd alone is not enough while the second argument is false.
        assertTrue(rig.adapter.isEnabled());

        ValreviaSim.setSdkParams(true, true, 180);
        rig.sim.closeBle();
        // With both set, Bluetooth goes off.
        assertFalse(rig.adapter.isEnabled());

        // Switched on by someone else, it is not the SDK's to switch off.
        shadowOf(rig.adapter).setEnabled(true);
        rig.sim.closeBle();
        assertTrue(rig.adapter.isEnabled());
    }
}
