/*
 * Follows one card through a link's life. Before any link, haveVcDatas is false and connect() with
 * no arguments returns false. After a first link both turn true. close reports 18, closes the gatt
 * and leaves no LE scan running. A later connect() relinks when the card advertises. A link
 * dropped from the card's side reports 18 and relinks on the next advertisement without another
 * connect call.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import com.valrevia.stubs.BleSimCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    @Test
    public void theSavedPairReconnectsCloseStopsAndADroppedLinkScansAgain() {
        LinkRig rig = new LinkRig(true);
        BleSimCard card = new BleSimCard(LinkRig.NAME, LinkRig.PIN, 101);
        assertFalse(rig.sim.haveVcDatas());
        assertFalse(rig.sim.connect());
        rig.link(card, LinkRig.PIN);
        assertTrue(rig.sim.haveVcDatas());

        // Taken before close, so the closed gatt's shadow can still be checked afterwards.
        BluetoothGatt gatt = card.gatt();
        rig.states.clear();
        rig.sim.close();
        LinkRig.idle(200);
        assertEquals(18, (int) rig.states.get(0));
        assertEquals(18, rig.lastState());
        assertTrue(shadowOf(gatt).isClosed());
        // An empty list of LE scan callbacks shows that close also stopped scanning.
        assertTrue(shadowOf(rig.adapter).getLeScanCallbacks().isEmpty());

        assertTrue(rig.sim.connect());
        LinkRig.idle(100);
        card.advertise(-50);
        LinkRig.idle(200);
        assertEquals(16, rig.lastState());

        rig.states.clear();
        // Only the card's side drops the link; the app calls neither close nor connect before the
        // relink below.
        card.dropLink();
        LinkRig.idle(100);
        assertEquals(18, (int) rig.states.get(0));
        card.advertise(-50);
        LinkRig.idle(200);
        assertEquals(16, rig.lastState());
    }
}
