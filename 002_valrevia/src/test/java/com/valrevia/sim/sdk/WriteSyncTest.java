/*
 * Checks wirteSync and writeSync. Both return null before a link, and return the card's 6D 00 for
 * an instruction its applet does not list once linked. wirteSync also returns null for an empty
 * command or one of 271 bytes. With the card silent and the sync timeout set to 100, wirteSync
 * returns null after writing the same frame three times, taking at least three seconds.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valrevia.stubs.BleSimCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WriteSyncTest {

    private static final byte[] COMMAND = {0x00, (byte) 0xB0, 0x00, 0x00};
    private static final byte[] NOT_SUPPORTED = {0x6D, 0x00};

    @Test
    public void writeSyncGivesTheCardsAnswerAndNullWhenItCannot() {
        LinkRig rig = new LinkRig(true);
        BleSimCard card = new BleSimCard(LinkRig.NAME, LinkRig.PIN, 101);
        assertNull(rig.sim.wirteSync(COMMAND));

        rig.link(card, LinkRig.PIN);
        assertArrayEquals(NOT_SUPPORTED, rig.sim.wirteSync(COMMAND));
        // writeSync gives the same answer as wirteSync for the same command.
        assertArrayEquals(NOT_SUPPORTED, rig.sim.writeSync(COMMAND));
        assertNull(rig.sim.wirteSync(new byte[0]));
        assertNull(rig.sim.wirteSync(new byte[271]));

        // The card stays silent: three writes of the same message, each waited for in vain.
        ValreviaSim.setSyncTimeout(100);
        LinkRig.Tap tap = new LinkRig.Tap(card.gatt());
        tap.silent = true;
        long start = System.nanoTime();
        assertNull(rig.sim.wirteSync(COMMAND));
        // 3000_000_000 nanoseconds is three seconds.
        assertTrue(System.nanoTime() - start >= 3000_000_000L);
        assertEquals(3, tap.frames.size());
        // The first and third frames match byte for byte, sequence byte included, so a retry
        // resends the same message rather than numbering a new one.
        assertArrayEquals(tap.frames.get(0), tap.frames.get(2));
    }
}
