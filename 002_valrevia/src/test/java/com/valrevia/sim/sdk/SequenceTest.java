package com.valrevia.sim.sdk;

import static org.junit.Assert.assertEquals;

import com.valrevia.stubs.BleSimCard;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SequenceTest {

    @Test
    public void sequenceBytesRunFromTwoTo255ThenWrapToOne() {
        LinkRig rig = new LinkRig(true);
        BleSimCard card = new BleSimCard(LinkRig.NAME, LinkRig.PIN, 101);
        rig.link(card, LinkRig.PIN);
        LinkRig.Tap tap = new LinkRig.Tap(card.gatt());

        List<Integer> expected = new ArrayList<Integer>();
        List<Integer> sent = new ArrayList<Integer>();
        for (int i = 0; i < 256; i++) {
            expected.add(i < 254 ? i + 2 : i - 253);
            rig.sim.wirte(new byte[] {0x00, (byte) 0xB0, 0x00, 0x00});
            sent.add(tap.frames.get(i)[1] & 0xFF);
        }
        assertEquals(expected, sent);
    }
}
