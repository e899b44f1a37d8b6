/*
 * Checks the sequence byte the app writes right after each data frame's header. Over 256 writes it
 * runs 2 to 255 and then wraps to 1 and 2, never using 0. A second part checks that a reply
 * carrying an older sequence byte does not answer a newer wirteSync, which still returns the
 * card's answer to its own command.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valrevia.stubs.BleSimCard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SequenceTest {

    private static final byte[] OTHER = {0x00, (byte) 0xB0, 0x00, 0x00};
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07,
            (byte) 0xF0, 0x45, 0x43, 0x44, 0x53, 0x41, 0x01};

    @Test
    public void sequenceBytesWrapFrom255ToOneAndAReplyToAnOlderOneIsDropped() throws Exception {
        final LinkRig rig = new LinkRig(true);
        BleSimCard card = new BleSimCard(LinkRig.NAME, LinkRig.PIN, 101);
        rig.link(card, LinkRig.PIN);
        LinkRig.Tap tap = new LinkRig.Tap(card.gatt());

        List<Integer> expected = new ArrayList<Integer>();
        List<Integer> sent = new ArrayList<Integer>();
        for (int i = 0; i < 256; i++) {
            // For i below 254 the value is i + 2, which covers 2 to 255. From 254 it is i - 253,
            // so i = 254 gives 1 and i = 255 gives 2.
            expected.add(i < 254 ? i + 2 : i - 253);
            rig.sim.wirte(OTHER);
            // Each OTHER fits in one frame, so frame i belongs to write i, and byte 1 is its
            // sequence byte.
            sent.add(tap.frames.get(i)[1] & 0xFF);
        }
        assertEquals(expected, sent);

        // The card gets a SELECT (answered 90 00) only while wirteSync waits for the next message.
        tap.silent = true;
        // With the tap silent, the card's answers are held until the matching frame is released,
        // so the SELECT's 90 00 can be delivered while wirteSync waits.
        rig.sim.wirte(SELECT);
        FutureTask<byte[]> pending = new FutureTask<byte[]>(new Callable<byte[]>() {
            @Override
            public byte[] call() {
                return rig.sim.wirteSync(OTHER);
            }
        });
        new Thread(pending).start();
        // Frame 256 is the SELECT and frame 257 the OTHER from wirteSync. Each is a single frame,
        // since 12 bytes plus the sequence byte and sum fit one 101-byte packet.
        while (tap.frames.size() < 258) {
            Thread.sleep(10);
        }
        // Released first, the SELECT's 90 00 reaches the app while wirteSync waits, carrying the
        // older sequence byte. It is dropped, and 6D 00 for OTHER is returned.
        tap.release(tap.frames.get(256));
        tap.release(tap.frames.get(257));
        assertArrayEquals(new byte[] {0x6D, 0x00}, pending.get());
    }
}
