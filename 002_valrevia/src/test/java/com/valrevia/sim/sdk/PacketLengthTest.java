/*
 * Checks that the packet length the card announces, 20 here, is put into BleUtil.PACK_LEN_1 by
 * linking. It also checks that a 40-byte command is then cut into frames of at most 20 bytes.
 * Finally, after the static field is overwritten, SpUtil.getMtu sets both the length and the
 * 19-byte body length back from what was stored.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valrevia.sim.util.BleUtil;
import com.valrevia.sim.util.SpUtil;
import com.valrevia.stubs.BleSimCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketLengthTest {

    @Test
    public void theAnnouncedPacketLengthCutsTheFramesAndIsKept() {
        LinkRig rig = new LinkRig(true);
        BleSimCard card = new BleSimCard(LinkRig.NAME, LinkRig.PIN, 20);
        rig.link(card, LinkRig.PIN);
        assertEquals(20, BleUtil.PACK_LEN_1);

        LinkRig.Tap tap = new LinkRig.Tap(card.gatt());
        byte[] command = new byte[40];
        // With class 00 and instruction B0, the card's applet does not list the command, so the
        // answer is 6D 00.
        command[1] = (byte) 0xB0;
        assertArrayEquals(new byte[] {0x6D, 0x00}, rig.sim.wirteSync(command));
        // The sequence byte, 40 bytes and the sum: 43 bytes in bodies of 19.
        assertEquals(3, tap.frames.size());
        assertEquals(20, tap.frames.get(0).length);
        assertEquals(20, tap.frames.get(1).length);
        // 43 bytes split as 19, 19 and 5. Each frame is one header byte plus its body, giving 20,
        // 20 and 6.
        assertEquals(6, tap.frames.get(2).length);

        BleUtil.PACK_LEN_1 = 101;
        // The result is ignored; the call is made for its effect on the static lengths.
        SpUtil.getInstance(rig.app).getMtu();
        assertEquals(20, BleUtil.PACK_LEN_1);
        assertEquals(19, BleUtil.PACK_LEN_BODY_1);
    }
}
