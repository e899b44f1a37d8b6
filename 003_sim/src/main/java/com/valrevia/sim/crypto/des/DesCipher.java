/*
 * Implements DES on arrays that hold one bit per byte, and builds two-key triple DES over two
 * 8-byte blocks on top of it. Keys and blocks are unpacked with the most significant bit first,
 * rearranged through 1-based lookup tables, run through sixteen Feistel rounds and packed back
 * into bytes. The subkeys field is shared state: generateSubkeys must fill it for a key before
 * processBlock runs, and each single-DES step rebuilds it, so calls on one instance must not
 * overlap.
 */
package com.valrevia.sim.crypto.des;

import com.valrevia.sim.crypto.BlockCipher;

public final class DesCipher implements BlockCipher {
    /**
     * Sixteen 48-entry round keys, each entry 0 or 1, overwritten by every generateSubkeys call.
     */
    private byte[][] subkeys = new byte[16][48];

    /**
     * XORs the first n entries of y into x in place and returns x itself, so callers that reassign
     * the result still hold the same array.
     */
    private static byte[] XOR(byte[] x, byte[] y, int n) {
        for (int i = 0; i < n; i++) {
            x[i] = (byte) (x[i] ^ y[i]);
        }
        return x;
    }

    /**
     * Expands bytes into one byte per bit, most significant bit first; with bits 64 the byte 0x80
     * gives 1 then seven 0s, and with bits 4 the value 0x0B gives 1,0,1,1.
     */
    private static byte[] unpackBits(byte[] src, int bits) {
        byte[] dst = new byte[bits];
        int i;
        if (bits == 4) {
            // S-box output: only the low nibble of the first byte holds bits
            for (i = 0; i < bits; i++) {
                dst[i] = (byte) ((src[i / 8] >> ((4 - 1) - (i % 8))) & 0x01);
            }
        } else {
            for (i = 0; i < bits; i++) {
                dst[i] = (byte) ((src[i / 8] >> ((8 - 1) - (i % 8))) & 0x01);
            }
        }
        return dst;
    }

    /**
     * Builds a new n-entry array whose entry i is src at the 1-based position table[i], so every
     * table value must lie between 1 and src.length; src is left unchanged.
     */
    private static byte[] permute(byte[] src, byte[] table, int n) {
        byte[] temp = new byte[64];
        byte[] result = new byte[n];
        for (int i = 0; i < n; i++) {
            temp[i] = src[table[i] - 1];
        }
        System.arraycopy(temp, 0, result, 0, n);
        return result;
    }

    /**
     * Round function: expands the 32-bit half to 48 bits, mixes in the subkey, maps each 6-bit
     * group through its own S-box to 4 bits, then permutes the 32 results. Because permute returns
     * a new array, the caller's r is not modified.
     */
    private byte[] feistelF(byte[] r, byte[] subkey) {
        r = permute(r, expansionTable, 48);
        r = XOR(r, subkey, 48);

        byte[] temp = new byte[32];
        int i = 0;
        int row = 0;
        int column = 0;
        int srcPos = 0;
        int destPos = 0;
        byte[] v = new byte[1];
        for (byte[] bytes = null; i < 8; i++) {
            // The outer bits of the group pick the row and the middle four pick the column; for
            // the group 1,0,1,1,0,1 the row is 2+1 = 3 and the column is 0+4+2+0 = 6.
            row = (r[srcPos] << 1) + r[srcPos + 5];
            column = (r[srcPos + 1] << 3) + (r[srcPos + 2] << 2) + (r[srcPos + 3] << 1) + r[srcPos + 4];
            v[0] = sBoxes[i][row][column];
            bytes = unpackBits(v, 4);
            System.arraycopy(bytes, 0, temp, destPos, 4);

            srcPos += 6;
            destPos += 4;
        }
        return permute(temp, pTable, 32);
    }

    /**
     * Mode 0 applies subkeys 0 to 15 and mode 1 applies them from 15 down to 0; any other mode
     * runs no rounds. src must hold at least 8 bytes, and the result is a new 8-byte array.
     */
    private byte[] processBlock(byte[] src, int mode) {
        byte[] temp = new byte[32];
        byte[] message = null;

        message = unpackBits(src, 64);
        message = permute(message, initialPerm, 64);

        byte[] l = new byte[32];
        byte[] r = new byte[32];
        System.arraycopy(message, 0, l, 0, 32);
        System.arraycopy(message, 32, r, 0, 32);

        if (mode == 0) {
            for (int i = 0; i < 16; i++) {
                // Each round saves the old right half, sets the new right half to left XOR
                // f(right, subkey), and makes the saved half the new left half.
                System.arraycopy(r, 0, temp, 0, 32);
                r = feistelF(r, subkeys[i]);
                r = XOR(r, l, 32);
                System.arraycopy(temp, 0, l, 0, 32);
            }
        } else if (mode == 1) {
            for (int i = 15; i >= 0; i--) {
                System.arraycopy(r, 0, temp, 0, 32);
                r = feistelF(r, subkeys[i]);
                r = XOR(r, l, 32);
                System.arraycopy(temp, 0, l, 0, 32);
            }
        }
        System.arraycopy(l, 0, message, 0, 32);
        System.arraycopy(r, 0, message, 32, 32);

        // Swaps the halves after the last round, so the final permutation sees R16 followed by
        // L16.
        System.arraycopy(message, 0, temp, 0, 32);
        System.arraycopy(message, 32, message, 0, 32);
        System.arraycopy(temp, 0, message, 32, 32);

        message = permute(message, finalPerm, 64);

        byte dst[] = new byte[8];
        // Packs the 64 bits back into 8 bytes: bit j goes to byte j/8, and the first bit of each
        // group of eight is the most significant.
        for (int j = 0; j < 64; j++) {
            if (message[j] != 0) {
                dst[j / 8] |= (byte) (1 << ((8 - 1) - (j % 8)));
            }
        }
        return dst;
    }

    /**
     * Only the first 8 key bytes are read; pc1Table reduces the 64 bits to 56, which are then
     * split into two 28-bit halves.
     */
    private void generateSubkeys(byte[] key) {
        byte[] temp = null;

        temp = unpackBits(key, 64);
        temp = permute(temp, pc1Table, 56);

        byte[] c = new byte[28];
        byte[] d = new byte[28];
        System.arraycopy(temp, 0, c, 0, 28);
        System.arraycopy(temp, 28, d, 0, 28);

        for (int i = 0; i < 16; i++) {
            // rotateLeft changes c and d in place, so the shifts add up from round to round and
            // each subkey is taken from the halves after all shifts so far.
            c = rotateLeft(c, 28, shiftTable[i]);
            d = rotateLeft(d, 28, shiftTable[i]);
            System.arraycopy(c, 0, temp, 0, 28);
            System.arraycopy(d, 0, temp, 28, 28);
            subkeys[i] = permute(temp, pc2Table, 48);
        }
    }

    /**
     * Rotates the first 28 entries of x left by n in place, with n from 0 to 28; for n = 2,
     * a,b,c,... becomes c,...,a,b.
     */
    private static byte[] rotateLeft(byte[] x, int size, int n) {
        byte[] temp = new byte[28];
        System.arraycopy(x, 0, temp, 0, 28);
        System.arraycopy(x, n, x, 0, 28 - n);
        System.arraycopy(temp, 0, x, 28 - n, n);
        return x;
    }

    private byte[] cbcEncrypt(byte[] data, int dataLength, byte[] key, int keyOffset, byte[] iv) {
        byte[] last = new byte[8];
        byte[] temp = new byte[8];
        byte[] result = new byte[8];
        if (iv != null) {
            System.arraycopy(iv, 0, last, 0, 8);
        }
        // The loop body runs only once, enciphering the first 8 bytes of data with a key schedule
        // rebuilt from the first 8 bytes of key.
        for (int i = 0; i < 8; i += 8) {
            System.arraycopy(data, 0, temp, 0, 8);
            generateSubkeys(key);
            result = processBlock(temp, 0);
            System.arraycopy(result, 0, last, 0, 8);
        }
        return result;
    }

    private byte[] cbcDecrypt(byte[] data, int dataLength, byte[] key, int keyOffset, byte[] iv) {
        byte[] last = new byte[8];
        byte[] temp = new byte[8];
        byte[] result = new byte[8];
        if (iv != null) {
            System.arraycopy(iv, 0, last, 0, 8);
        }
        // Mirrors cbcEncrypt, but runs processBlock in mode 1 so the subkeys are applied in
        // reverse order.
        for (int i = 0; i < 8; i += 8) {
            generateSubkeys(key);
            System.arraycopy(data, 0, temp, 0, 8);
            result = processBlock(temp, 1);
            System.arraycopy(data, 0, last, 0, 8);
        }
        return result;
    }

    // Two-key triple DES (encrypt-decrypt-encrypt) over a 16-byte input
    @Override
    public final byte[] encrypt(byte[] data, int dataLen, byte[] key, int keyOffset, int reserved, byte[] local) {
        byte[][] temp = new byte[2][8];
        byte[] last = new byte[8];
        byte[] factor = new byte[8];
        byte[] result = new byte[16];
        // Each 8-byte block is handled on its own: enciphered with key bytes 0-7, deciphered with
        // bytes 8-15, then enciphered again with bytes 0-7. data and key must each hold at least
        // 16 bytes.
        for (int i = 0; i < 16; i += 8) {
            System.arraycopy(data, i, factor, 0, 8);
            temp[0] = cbcEncrypt(factor, 8, key, 0, null);

            byte[] newkey = new byte[8];
            System.arraycopy(key, 8, newkey, 0, 8);
            temp[1] = cbcDecrypt(temp[0], 8, newkey, 0, null);
            temp[1] = cbcEncrypt(temp[1], 8, key, 0, null);
            System.arraycopy(temp[1], 0, result, i, 8);
            System.arraycopy(result, i, last, 0, 8);
        }
        return result;
    }

    // Two-key triple DES (decrypt-encrypt-decrypt) over a 16-byte input
    @Override
    public final byte[] decrypt(byte[] data, int dataLen, byte[] key, int keyOffset, int reserved, byte[] local) {
        byte[][] temp = new byte[2][8];
        byte[] last = new byte[8];
        byte[] result = new byte[16];
        // Undoes encrypt block by block: decipher with key bytes 0-7, encipher with bytes 8-15,
        // then decipher with bytes 0-7; only the first 8 bytes of factor are read.
        for (int i = 0; i < 16; i += 8) {
            byte[] factor = new byte[16 - i];
            System.arraycopy(data, i, factor, 0, 16 - i);
            temp[0] = cbcDecrypt(factor, 8, key, 0, null);
            byte[] newkey = new byte[8];
            System.arraycopy(key, 8, newkey, 0, 8);
            temp[1] = cbcEncrypt(temp[0], 8, newkey, 0, null);
            newkey = new byte[16 - i];
            System.arraycopy(result, i, newkey, 0, 16 - i);
            temp[1] = cbcDecrypt(temp[1], 8, key, 0, null);
            System.arraycopy(temp[1], 0, result, i, 8);
            System.arraycopy(data, i, last, 0, 8);
        }
        return result;
    }
}
