/*
 * Checks that getRssiVal returns false before a link and true once linked. It then checks that,
 * with no traffic after the link, a heartbeat frame is written to the card within 15 rounds.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrevia.stubs.BleSimCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssiHeartbeatTest {

    /**
     * A heartbeat is recognised by the bytes 00 99 98 following a frame's header byte. The scan
     * starts at index 1, so any frame shorter than four bytes would throw here.
     */
    private static boolean heartbeatSeen(LinkRig.Tap tap) {
        for (byte[] frame : tap.frames) {
            if (frame[1] == 0x00 && frame[2] == (byte) 0x99 && frame[3] == (byte) 0x98) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rssiIsReadThroughTheLinkAndAHeartbeatFollowsTenSilentSeconds() throws Exception {
        LinkRig rig = new LinkRig(true);
        BleSimCard card = new BleSimCard(LinkRig.NAME, LinkRig.PIN, 101);
        assertFalse(rig.sim.getRssiVal());
        rig.link(card, LinkRig.PIN);
        assertTrue(rig.sim.getRssiVal());

        LinkRig.Tap tap = new LinkRig.Tap(card.gatt());
        for (int second = 0; second < 15 && !heartbeatSeen(tap); second++) {
            LinkRig.idle(1000);
            // Each round advances both the looper clock used by LinkRig.idle and real time by a
            // second, so the heartbeat is found whichever clock schedules it.
            Thread.sleep(1000);
        }
        assertTrue(heartbeatSeen(tap));
    }
}
