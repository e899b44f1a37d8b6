/*
 * process requires the four header bytes, skips the Lc byte and takes the rest as data. It handles
 * SELECT before anything else, because only a SELECT naming the AID sets the selected flag that
 * every other listed command needs. Unlisted instructions are refused before that flag is read.
 * run then dispatches by class and instruction over state kept between calls: the current P-256
 * key pair, the data stored by 80 22 for the verify commands 80 24 and 80 58, the record list
 * indexed by P1, and the PIN with its try counter. Argument, encoding and crypto exceptions all
 * become 6A 80.
 */
package com.valrevia.stubs;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;

/**
 * Stand-in for the SIM card's ECDSA/SM2 applet, part of the card stand-in (a device, not
 * rebuilt). It takes ISO 7816 APDUs and answers with data, then SW1 SW2, doing the real
 * cryptography with BouncyCastle: ECDSA on P-256 over its own or imported keys, a record store
 * for imported keys, an SM2 (sm2p256v1) key pair made when the card starts, and a 3-byte PIN
 * with three tries.
 */
class CardApplet {

    private static final byte[] AID = {(byte) 0xF0, 0x45, 0x43, 0x44, 0x53, 0x41, 0x01};
    private static final int OK = 0x9000;
    private static final int WRONG_DATA = 0x6A80;
    private static final int NOT_FOUND = 0x6A82;
    private static final int CONDITIONS = 0x6985;
    private static final int BLOCKED = 0x6983;
    private static final int UNKNOWN = 0x6D00;
    private static final int TRIES = 3;

    private static final ECDomainParameters P256 = new ECDomainParameters(ECNamedCurveTable.getByName("secp256r1"));
    private static final ECDomainParameters SM2 = new ECDomainParameters(ECNamedCurveTable.getByName("sm2p256v1"));

    private final SecureRandom random = new SecureRandom();
    private final List<byte[]> records = new ArrayList<byte[]>();
    private final AsymmetricCipherKeyPair sm2 = generate(SM2);
    private boolean selected;
    private ECPrivateKeyParameters privateKey;
    private ECPublicKeyParameters publicKey;
    private byte[] loaded;
    private byte[] pin = {0x12, 0x34, 0x56};
    private int tries = TRIES;

    private AsymmetricCipherKeyPair generate(ECDomainParameters domain) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, random));
        return generator.generateKeyPair();
    }

    /** The answer to one command APDU: CLA INS P1 P2, then Lc and data when there are data. */
    byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return status(UNKNOWN);
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, apdu.length) : new byte[0];
        if (cla == 0x00 && ins == 0xA4) {
            selected = Arrays.equals(AID, data);
            return status(selected ? OK : NOT_FOUND);
        }
        boolean known = cla == 0x00 ? ins == 0x20 || ins == 0x24
                : cla == 0x80 && Arrays.asList(0x10, 0x12, 0x20, 0x22, 0x24, 0x30, 0x32, 0x40, 0x42,
                        0x50, 0x52, 0x54, 0x56, 0x58).contains(ins);
        if (!known) {
            return status(UNKNOWN);
        }
        if (!selected) {
            return status(CONDITIONS);
        }
        try {
            return run(cla, ins, p1, data);
        } catch (IllegalArgumentException | IOException | CryptoException e) {
            return status(WRONG_DATA);
        }
    }

    private byte[] run(int cla, int ins, int p1, byte[] data) throws IOException, CryptoException {
        if (cla == 0x00) {
            return ins == 0x20 ? checkPin(data, null) : checkPin(Arrays.copyOf(data, 3), Arrays.copyOfRange(data, 3, 6));
        }
        switch (ins) {
            case 0x10:
                AsymmetricCipherKeyPair pair = generate(P256);
                privateKey = (ECPrivateKeyParameters) pair.getPrivate();
                publicKey = (ECPublicKeyParameters) pair.getPublic();
                return answer(publicKey.getQ().getEncoded(false));
            case 0x12:
                return publicKey == null ? status(CONDITIONS) : answer(publicKey.getQ().getEncoded(false));
            case 0x20:
                if (privateKey == null) {
                    return status(CONDITIONS);
                }
                ECDSASigner signer = new ECDSASigner();
                signer.init(true, new ParametersWithRandom(privateKey, random));
                BigInteger[] rs = signer.generateSignature(p1 == 0 ? sha256(data) : data);
                return answer(StandardDSAEncoding.INSTANCE.encode(P256.getN(), rs[0], rs[1]));
            case 0x22:
                loaded = data;
                return status(OK);
            case 0x24:
                if (publicKey == null || loaded == null) {
                    return status(CONDITIONS);
                }
                ECDSASigner verifier = new ECDSASigner();
                verifier.init(false, publicKey);
                BigInteger[] signature = StandardDSAEncoding.INSTANCE.decode(P256.getN(), data);
                return status(verifier.verifySignature(p1 == 0 ? sha256(loaded) : loaded, signature[0], signature[1])
                        ? OK : WRONG_DATA);
            case 0x30:
                if (data.length != 65) {
                    return status(WRONG_DATA);
                }
                publicKey = new ECPublicKeyParameters(P256.getCurve().decodePoint(data), P256);
                return status(OK);
            case 0x32:
                BigInteger d = new BigInteger(1, data);
                if (data.length != 32 || d.signum() == 0 || d.compareTo(P256.getN()) >= 0) {
                    return status(WRONG_DATA);
                }
                privateKey = new ECPrivateKeyParameters(d, P256);
                publicKey = new ECPublicKeyParameters(P256.getG().multiply(d).normalize(), P256);
                return status(OK);
            case 0x40:
                if (data.length < 13 || data[0] != 1 || records.size() > 0xFF) {
                    return status(WRONG_DATA);
                }
                records.add(data);
                return answer(new byte[] {(byte) (records.size() - 1)});
            case 0x42:
                return p1 < records.size() ? answer(records.get(p1)) : status(NOT_FOUND);
            case 0x50:
                return answer(((ECPublicKeyParameters) sm2.getPublic()).getQ().getEncoded(false));
            case 0x52:
            case 0x54:
                SM2Engine engine = new SM2Engine();
                if (ins == 0x52) {
                    engine.init(true, new ParametersWithRandom(sm2.getPublic(), random));
                } else {
                    engine.init(false, sm2.getPrivate());
                }
                return answer(engine.processBlock(data, 0, data.length));
            case 0x56:
                SM2Signer sm2Signer = new SM2Signer();
                sm2Signer.init(true, new ParametersWithRandom(sm2.getPrivate(), random));
                sm2Signer.update(data, 0, data.length);
                return answer(sm2Signer.generateSignature());
            default: // 0x58
                if (loaded == null) {
                    return status(CONDITIONS);
                }
                SM2Signer sm2Verifier = new SM2Signer();
                sm2Verifier.init(false, sm2.getPublic());
                sm2Verifier.update(loaded, 0, loaded.length);
                return status(sm2Verifier.verifySignature(data) ? OK : WRONG_DATA);
        }
    }

    /** Verifies the PIN and, when newPin is given, changes it. */
    private byte[] checkPin(byte[] given, byte[] newPin) {
        if (tries == 0) {
            return status(BLOCKED);
        }
        if (!Arrays.equals(pin, given)) {
            tries--;
            return status(0x63C0 | tries);
        }
        tries = TRIES;
        if (newPin != null) {
            pin = newPin;
        }
        return status(OK);
    }

    private static byte[] sha256(byte[] data) {
        SHA256Digest digest = new SHA256Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    private static byte[] answer(byte[] data) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) 0x90;
        return out;
    }

    private static byte[] status(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }
}
