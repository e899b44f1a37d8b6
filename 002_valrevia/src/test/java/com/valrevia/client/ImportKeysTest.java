/*
 * Checks that wrong key lengths are refused before any link exists. It then checks that an
 * imported private key signs so that Java verifies it, and that an imported public key verifies a
 * Java signature.
 */
package com.valrevia.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valrevia.sim.sdk.LinkRig;
import com.valrevia.stubs.BleSimCard;

import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportKeysTest {

    @Test
    public void importedKeysSignAndVerifyAndOtherLengthsAreRefusedBeforeSending() throws Exception {
        LinkRig rig = new LinkRig(true);
        ClientForEcdsaApplet applet = new ClientForEcdsaApplet(rig.sim);
        // Not linked: the length is refused before anything would reach the link.
        for (int length : new int[] {64, 66}) {
            try {
                // 64 and 66 bytes bracket the 65 bytes of an uncompressed point; both throw
                // IllegalArgumentException with no card linked.
                applet.importPublicKey(new byte[length]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // A 31-byte private key is refused the same way; the import below passes 32 bytes.
            applet.importPrivateKey(new byte[31]);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        rig.link(new BleSimCard(LinkRig.NAME, LinkRig.PIN, 20), LinkRig.PIN);
        assertTrue(applet.selectEcdsaApplet());
        byte[] data = "imported".getBytes("UTF-8");

        KeyPair mine = AppletRig.newKeyPair();
        assertTrue(applet.importPrivateKey(AppletRig.raw((ECPrivateKey) mine.getPrivate())));
        // The card's signature checks out with the Java public key of the imported pair, so the
        // card signed with that key.
        assertTrue(AppletRig.verifies("SHA256withECDSA", AppletRig.raw(mine.getPublic()), data, applet.sign(data)));

        KeyPair other = AppletRig.newKeyPair();
        assertTrue(applet.importPublicKey(AppletRig.raw(other.getPublic())));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(other.getPrivate());
        signer.update(data);
        // The signature comes from the other pair's private key, so true means the card used the
        // imported public key.
        assertTrue(applet.verify(data, signer.sign()));
    }
}
