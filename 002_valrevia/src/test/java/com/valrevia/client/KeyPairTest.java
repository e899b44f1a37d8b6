/*
 * Checks, on a selected applet, that generateKeyPair with a null argument gives a 65-byte answer
 * starting 04, and that getPublicKey afterwards returns exactly those bytes.
 */
package com.valrevia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyPairTest {

    @Test
    public void theGeneratedPublicKeyIsTheOneTheCardGives() throws Exception {
        ClientForEcdsaApplet applet = AppletRig.selected();

        byte[] generated = applet.generateKeyPair(null);
        assertEquals(65, generated.length);
        assertEquals(0x04, generated[0]);
        assertArrayEquals(generated, applet.getPublicKey());
    }
}
