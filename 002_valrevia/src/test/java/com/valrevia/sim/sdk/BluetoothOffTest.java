/*
 * Checks that connect with Bluetooth off switches it on and waits, then links once the STATE_ON
 * broadcast arrives and the card advertises.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.valrevia.stubs.BleSimCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothOffTest {

    @Test
    public void connectSwitchesBluetoothOnAndGoesOnWhenItIsOn() {
        LinkRig rig = new LinkRig(false);
        BleSimCard card = new BleSimCard(LinkRig.NAME, LinkRig.PIN, 101);
        rig.sim.connect(LinkRig.NAME, LinkRig.PIN);
        LinkRig.idle(100);
        assertTrue(rig.adapter.isEnabled());
        // No LE scan is registered yet; scanning waits for the broadcast, not for isEnabled.
        assertTrue(shadowOf(rig.adapter).getLeScanCallbacks().isEmpty());

        rig.bluetoothTurnedOn();
        LinkRig.idle(200);
        card.advertise(-50);
        LinkRig.idle(200);
        assertEquals(16, rig.lastState());
    }
}
