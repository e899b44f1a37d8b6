/*
 * Signs on the card with a newly generated key and checks each signature both on the card and with
 * java.security. It covers the variant that hashes on the card and the one that takes a SHA-256
 * digest.
 */
package com.valrevia.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignVerifyTest {

    @Test
    public void signaturesVerifyOnTheCardAndWithJavaSecurity() throws Exception {
        ClientForEcdsaApplet applet = AppletRig.selected();
        byte[] publicKey = applet.generateKeyPair("key");

        byte[] data = "a message to sign".getBytes("UTF-8");
        byte[] signature = applet.sign(data);
        assertTrue(applet.verify(data, signature));
        // SHA256withECDSA verifying the card's signature over the raw data shows that the card
        // hashes with SHA-256.
        assertTrue(AppletRig.verifies("SHA256withECDSA", publicKey, data, signature));
        byte[] changed = data.clone();
        changed[0]++;
        // A changed message gives false, not an exception.
        assertFalse(applet.verify(changed, signature));

        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        signature = applet.signWithoutHash(digest);
        assertTrue(applet.verifyWithoutHash(digest, signature));
        assertTrue(AppletRig.verifies("NONEwithECDSA", publicKey, digest, signature));
        digest[0]++;
        assertFalse(applet.verifyWithoutHash(digest, signature));
    }
}
