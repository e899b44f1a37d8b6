/*
 * Round-trips messages through EncodeComm.getMsgPackage and DecodeComm.DecodeMsg with frames fixed
 * at 20 bytes and bodies of 19. A frame's first byte carries the type in its top two bits, 0x20 on
 * the last frame, and the frame number in its low five bits. The decoder's callback records each
 * message type it reports in rcvStates and each finished message in completed. The static BleUtil
 * lengths are set before every encode, since they are shared across tests.
 */
package com.valrevia.sim.sdk.pack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valrevia.sim.util.BleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EncodeComm cuts a message into frames and DecodeComm puts them together again. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    /**
     * Reset to null before each frame, so a non-null value after the loop shows the last frame
     * completed the message.
     */
    private byte[] completed;
    private final List<Integer> rcvStates = new ArrayList<Integer>();

    private final DecodeComm decode = new DecodeComm(new UnpackCallback() {
        @Override
        public void onMsgRcv(byte[] rcvMsg, int rcvType) {
            rcvStates.add(rcvType);
        }

        @Override
        public void onMsgAuthentication(byte[] rcvMsg) {
        }

        @Override
        public void onMsgMtu(byte[] rcvMsg) {
        }

        @Override
        public void onMsgComplete(byte[] rcvMsg) {
            completed = rcvMsg;
        }
    });

    private static List<byte[]> frames(byte[] payload) {
        BleUtil.PACK_LEN_1 = 20;
        BleUtil.PACK_LEN_BODY_1 = 19;
        // Copied into an ArrayList so the test may change a frame or pick frames freely.
        return new ArrayList<byte[]>(new EncodeComm().getMsgPackage(payload, 0));
    }

    private static byte[] payload(int length) {
        byte[] payload = new byte[length];
        for (int i = 0; i < length; i++) {
            // Descending values from 0xF0 make each of the first 241 positions distinct, so
            // misplaced bytes show up in the comparison.
            payload[i] = (byte) (0xF0 - i);
        }
        return payload;
    }

    @Test
    public void framesOfOneMessageComeTogetherAgain() {
        // 50 bytes and their sum end in a short frame; 36 bytes and their sum fill two frames; the sum
        // of 300 bytes of 0xFF passes 16 bits, and only its low 16 bits are sent.
        byte[] high = new byte[300];
        Arrays.fill(high, (byte) 0xFF);
        for (byte[] payload : new byte[][] {payload(50), payload(36), high}) {
            List<byte[]> frames = frames(payload);
            // This count is the ceiling of (length + 2) / 19, the extra 2 being the sum. So 50
            // gives 70 / 19 = 3 frames, 36 gives 56 / 19 = 2, and 300 gives 320 / 19 = 16.
            assertEquals((payload.length + 2 + 18) / 19, frames.size());
            for (int i = 0; i < frames.size(); i++) {
                // Type 0 leaves the top two bits clear, so the header is the frame number, plus
                // 0x20 on the last frame.
                int header = i | (i == frames.size() - 1 ? 0x20 : 0);
                assertEquals(header, frames.get(i)[0] & 0xFF);
                completed = null;
                decode.DecodeMsg(frames.get(i));
            }
            assertArrayEquals(payload, completed);
        }
    }

    @Test
    public void controlAndAuthTypesKeepTheirBitsInTheHeader() {
        BleUtil.PACK_LEN_1 = 20;
        BleUtil.PACK_LEN_BODY_1 = 19;
        // 10 0 00000: control, not the last frame, number 0. 11 1 00001: auth, the last frame, number 1.
        assertEquals(0x80, new EncodeComm().getMsgPackage(payload(30), 2).get(0)[0] & 0xFF);
        assertEquals(0xE1, new EncodeComm2().getMsgPackage(payload(30), 3).get(1)[0] & 0xFF);
    }

    @Test
    public void aWrongSumKeepsTheSumAndALostFrameAsksForItAgain() {
        byte[] payload = payload(50);
        List<byte[]> frames = frames(payload);
        byte[] last = frames.get(2);
        // The last frame ends with the sum's low byte, so raising it breaks the sum.
        last[last.length - 1]++;
        for (byte[] frame : frames) {
            decode.DecodeMsg(frame);
        }
        // The message is still completed, but as the 50 payload bytes followed by their two sum
        // bytes, 52 in all.
        assertEquals(payload.length + 2, completed.length);
        assertArrayEquals(payload, Arrays.copyOf(completed, payload.length));

        completed = null;
        frames = frames(payload);
        decode.DecodeMsg(frames.get(0));
        // Frame 1 is skipped, so frame 2 arrives out of order. Nothing is completed, and the last
        // reported type is 1.
        decode.DecodeMsg(frames.get(2));
        assertNull(completed);
        assertEquals(Integer.valueOf(1), rcvStates.get(rcvStates.size() - 1));
    }
}
