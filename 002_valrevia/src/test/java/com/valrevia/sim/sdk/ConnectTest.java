/*
 * Checks that calls with a name other than NAME, or with a 5-digit PIN, give no state within 100
 * ms and save nothing. A wrong PIN ends in state 20, and the right PIN ends at 16 and saves the
 * name and PIN in preferences.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrevia.stubs.BleSimCard;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void connectLogsInWithTheRightPinOnlyAndSavesThePair() {
        LinkRig rig = new LinkRig(true);
        BleSimCard card = new BleSimCard(LinkRig.NAME, LinkRig.PIN, 101);
        SharedPreferences sp = rig.app.getSharedPreferences("com.valrevia.sp.vericard", Context.MODE_PRIVATE);

        rig.sim.connect("VALREVIA0A1", LinkRig.PIN);
        rig.sim.connect(LinkRig.NAME, "12345");
        LinkRig.idle(100);
        assertTrue(rig.states.isEmpty());
        assertFalse(sp.contains("BleName"));

        rig.link(card, "654321");
        // A wrong PIN runs through the same first four states as a right one; only the last
        // differs, 20 here and 16 below.
        assertEquals(Arrays.asList(23, 15, 24, 25, 20), rig.states);

        rig.states.clear();
        rig.link(card, LinkRig.PIN);
        assertEquals(Arrays.asList(23, 15, 24, 25, 16), rig.states);
        assertEquals(16, ValreviaSim.getConnectionState());
        // The pair is saved by the successful link; BleName was absent before any link.
        assertEquals(LinkRig.NAME, sp.getString("BleName", null));
        assertEquals(LinkRig.PIN, sp.getString("BlePin", null));
    }
}
