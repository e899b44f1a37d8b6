/*
 * Contract for framing outgoing data into headed packets and authentication messages.
 */
package com.valrevia.sim.sdk.pack;

import java.util.List;

public interface Encode {
    byte[] getMsgAuth(byte[] msg);
    List<byte[]> getMsgPackage(byte[] msg, int type);
}
