/*
 * Checks that with a -70 floor set by setMinDbm, a card heard at -90 gets its later states only
 * after the scan's end, while a card heard at -60 gets them within 200 ms of advertising.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertEquals;

import com.valrevia.stubs.BleSimCard;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MinDbmTest {

    @Test
    public void aWeakCardWaitsForTheEndOfTheScanAndAStrongOneDoesNot() {
        LinkRig rig = new LinkRig(true);
        BleSimCard card = new BleSimCard(LinkRig.NAME, LinkRig.PIN, 101);
        rig.sim.setMinDbm(-70);
        ValreviaSim.setConnectTimeout(5);
        rig.sim.connect(LinkRig.NAME, LinkRig.PIN);
        LinkRig.idle(100);
        card.advertise(-90);
        LinkRig.idle(7000);
        // Not linked when the connect timeout runs out: 27.
        assertEquals(Collections.singletonList(27), rig.states);
        // After 8.3 s of idling in all, the weak card's states arrive and end at 16.
        LinkRig.idle(1200);
        assertEquals(16, rig.lastState());

        rig.sim.close();
        LinkRig.idle(100);
        // Cleared so that index 0 below is the second session's first state.
        rig.states.clear();
        rig.sim.connect();
        LinkRig.idle(100);
        // -60 clears the -70 floor, so 23 comes first and 16 last within 200 ms, with no wait for
        // the scan to end.
        card.advertise(-60);
        LinkRig.idle(200);
        assertEquals(23, (int) rig.states.get(0));
        assertEquals(16, rig.lastState());
    }
}
