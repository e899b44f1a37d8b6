/*
 * Helpers for the client tests. selected links a BleSimCard through LinkRig and selects the
 * applet. The others make P-256 key pairs with java.security and convert keys between Java objects
 * and the raw bytes the card takes. Public keys travel as 65-byte uncompressed points and private
 * keys as 32-byte scalars. verifies rebuilds a Java key from raw bytes to check a card's
 * signature.
 */
package com.valrevia.client;

import static org.junit.Assert.assertTrue;

import com.valrevia.sim.sdk.LinkRig;
import com.valrevia.stubs.BleSimCard;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

/** The applet selected on a linked card, and P-256 keys from java.security to check the card's against. */
final class AppletRig {

    /** A card linked as an app links it (frames of 20 bytes), and the applet selected on it. */
    static ClientForEcdsaApplet selected() throws Exception {
        LinkRig rig = new LinkRig(true);
        // The card and the connect call share LinkRig.PIN, so the login succeeds; ConnectTest
        // shows that a different PIN ends in state 20.
        rig.link(new BleSimCard(LinkRig.NAME, LinkRig.PIN, 20), LinkRig.PIN);
        ClientForEcdsaApplet applet = new ClientForEcdsaApplet(rig.sim);
        // Fails the calling test here when select gives false.
        assertTrue(applet.selectEcdsaApplet());
        return applet;
    }

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /** 04 ‖ X ‖ Y, 65 bytes. */
    static byte[] raw(PublicKey key) {
        ECPoint w = ((ECPublicKey) key).getW();
        byte[] raw = new byte[65];
        raw[0] = 0x04;
        System.arraycopy(unsigned32(w.getAffineX()), 0, raw, 1, 32);
        System.arraycopy(unsigned32(w.getAffineY()), 0, raw, 33, 32);
        return raw;
    }

    static byte[] raw(ECPrivateKey key) {
        return unsigned32(key.getS());
    }

    static PublicKey publicKey(byte[] raw) throws Exception {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        // BigInteger(1, ...) reads each half as unsigned. Byte 0 is skipped and not checked for
        // 04.
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(raw, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(w, parameters.getParameterSpec(ECParameterSpec.class)));
    }

    static boolean verifies(String algorithm, byte[] raw, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(publicKey(raw));
        verifier.update(data);
        return verifier.verify(signature);
    }

    private static byte[] unsigned32(BigInteger value) {
        // toByteArray gives the shortest two's-complement form. That is 33 bytes with a leading 00
        // when the top bit is set, and fewer than 32 when the value is small. Copying the last
        // min(32, n) bytes right-aligned covers both cases: 33 bytes start copying at offset 1,
        // and 31 bytes land at offset 1 after a zero.
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(32, bytes.length);
        System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
        return out;
    }
}
