/*
 * Checks DesDALComm and MacImpl against javax.crypto. It covers single DES and two- and three-key
 * triple DES in ECB (mode 0) and CBC (mode 1), encrypting and decrypting 32 bytes, and a MAC equal
 * to the last CBC block.
 */
package com.valrevia.sim.des;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.valrevia.sim.des.impl.DesDALComm;
import com.valrevia.sim.des.impl.MacImpl;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** DesDALComm and MacImpl against javax.crypto's DES and DESede, so that a wrong table fails. */
public class DesDALCommTest {

    private static final byte[] DATA = bytes(32, 0x11);
    private static final byte[] KEY = bytes(24, 0x3C);
    private static final byte[] IV = bytes(8, 0xA5);

    private final IDesDALComm des = new DesDALComm();

    /**
     * Fills bytes from seed + 37·i, keeping the low 8 bits. Seed 0x11 gives 0x11, 0x36, 0x5B, and
     * at i = 7 the sum 276 wraps to 0x14.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (seed + i * 37);
        }
        return b;
    }

    private static byte[] jce(String algorithm, int mode, byte[] key, byte[] data) throws Exception {
        // NoPadding needs the data to be a whole number of 8-byte blocks, and the 32 bytes of DATA
        // make four. The CBC branch uses the class IV, the same one passed to DesDALComm.
        Cipher cipher = Cipher.getInstance(algorithm + (mode == 0 ? "/ECB" : "/CBC") + "/NoPadding");
        SecretKeySpec spec = new SecretKeySpec(key, algorithm);
        if (mode == 0) {
            cipher.init(Cipher.ENCRYPT_MODE, spec);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(IV));
        }
        return cipher.doFinal(data);
    }

    @Test
    public void desEncryptsAndDecryptsLikeJceInEcbAndCbc() throws Exception {
        // Single DES takes the first 8 of the 24 key bytes.
        byte[] key = Arrays.copyOf(KEY, 8);
        for (int mode = 0; mode <= 1; mode++) {
            byte[] expected = jce("DES", mode, key, DATA);
            assertArrayEquals(expected, des.DES_Encrypt(DATA, DATA.length, key, mode, IV));
            assertArrayEquals(DATA, des.DES_Decrypt(expected, expected.length, key, mode, IV));
        }
    }

    @Test
    public void tripleDesWithTwoAndThreeKeysLikeJceInEcbAndCbc() throws Exception {
        byte[] twoKeys = Arrays.copyOf(KEY, 16);
        // javax.crypto's DESede takes 24 bytes, so the two-key form K1 K2 is written out as K1 K2
        // K1 to compare with TDES at length 16.
        byte[] twoKeysAsThree = Arrays.copyOf(twoKeys, 24);
        System.arraycopy(twoKeys, 0, twoKeysAsThree, 16, 8);
        for (int mode = 0; mode <= 1; mode++) {
            byte[] expected = jce("DESede", mode, twoKeysAsThree, DATA);
            assertArrayEquals(expected, des.TDES_Encrypt(DATA, DATA.length, twoKeys, 16, mode, IV));
            assertArrayEquals(DATA, des.TDES_Decrypt(expected, expected.length, twoKeys, 16, mode, IV));

            expected = jce("DESede", mode, KEY, DATA);
            assertArrayEquals(expected, des.TDES_Encrypt(DATA, DATA.length, KEY, 24, mode, IV));
            assertArrayEquals(DATA, des.TDES_Decrypt(expected, expected.length, KEY, 24, mode, IV));
        }
    }

    @Test
    public void macIsTheLastCbcBlockAndNeedsWholeBlocks() throws Exception {
        MacImpl mac = new MacImpl();
        byte[] key = Arrays.copyOf(KEY, 8);
        byte[] cbc = jce("DES", 1, key, DATA);
        // With 32 bytes of data the last CBC block is bytes 24 to 31, and an 8-byte key gives a
        // single-DES MAC.
        assertArrayEquals(Arrays.copyOfRange(cbc, 24, 32), mac.getMac(DATA, key, IV));

        cbc = jce("DESede", 1, KEY, DATA);
        // A 24-byte key gives the triple-DES CBC MAC.
        assertArrayEquals(Arrays.copyOfRange(cbc, 24, 32), mac.getMac(DATA, KEY, IV));

        // 20 bytes is not a whole number of blocks, so getMac returns null.
        assertNull(mac.getMac(Arrays.copyOf(DATA, 20), key, IV));
    }
}
