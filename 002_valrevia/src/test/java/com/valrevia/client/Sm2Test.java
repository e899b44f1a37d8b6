/*
 * Checks, on a selected applet, that the SM2 public key is 65 bytes and that encryption hides the
 * plaintext and decrypts back. It also checks that an SM2 signature verifies only over its own
 * data.
 */
package com.valrevia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Sm2Test {

    @Test
    public void sm2EncryptsDecryptsSignsAndVerifies() throws Exception {
        ClientForEcdsaApplet applet = AppletRig.selected();
        assertEquals(65, applet.getSM2Key().length);

        byte[] data = "thirty-two bytes of plain data!!".getBytes("UTF-8");
        byte[] cipher = applet.SM2Encrypt(data);
        // ISO-8859-1 maps each byte to one char, so the text search runs over the raw cipher
        // bytes.
        assertFalse(new String(cipher, "ISO-8859-1").contains("plain data"));
        assertArrayEquals(data, applet.SM2Decrypt(cipher));

        byte[] signature = applet.SM2Sign(data);
        assertTrue(applet.SM2Verify(data, signature));
        assertFalse(applet.SM2Verify("other data".getBytes("UTF-8"), signature));
    }
}
