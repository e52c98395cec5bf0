/*
 * Tests MpidSession by playing the device side with standard Java crypto. The constructor makes
 * manufacturing and device key pairs on a 256-bit EC curve, registers the manufacturing public key
 * for KID.hwid_cars_fep, and records every session callback in a field. factory builds the value a
 * device presents: a KID, the device key and a manufacturing signature over both. The tests check
 * the phone's public key, AES-CTR packets in both directions, the error for each bad factory
 * value, and MpidService.verifySignature. sign, raw and pad convert Java's DER signatures and key
 * points into fixed 32-byte halves.
 */
package com.zalmefen.mattel.mpidlibrary.mpid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class MpidSessionTest {
    /**
     * Last value passed to each callback. JUnit builds a new instance per test, so each starts at
     * null, which the refusal test relies on.
     */
    private MpidStatus mError;
    private byte[] mPublicKey;
    private byte[] mDecrypted;
    private byte[] mEncrypted;

    private final KeyPair mManufacturing;
    private final KeyPair mDevice;
    private final MpidSession mSession = new MpidSession();

    public MpidSessionTest() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        mManufacturing = generator.generateKeyPair();
        mDevice = generator.generateKeyPair();
        // The session finds this key by KID. test_kid_old is never registered here, which makes it
        // the unknown KID below.
        ManufacturingKey.SetPublicKey(KID.hwid_cars_fep, raw(mManufacturing));
        mSession.setCallback(new MpidSessionCallback() {
            public void sessionError(MpidStatus status) { mError = status; }
            public void sendPublicKey(byte[] key) { mPublicKey = key; }
            public void processDecryptedPacket(byte[] packet) { mDecrypted = packet; }
            public void sendEncryptedPacket(byte[] packet) { mEncrypted = packet; }
        });
    }

    @Test
    public void sessionExchangesPacketsWithDevice() throws Exception {
        mSession.startSession(factory(KID.hwid_cars_fep));
        assertEquals(MpidStatus.MPID_OKAY, mSession.getStatus());
        // 64 bytes: the X and Y of the phone's key, 32 each, split back into a point next.
        assertEquals(64, mPublicKey.length);

        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(mDevice.getPrivate());
        ECPoint phone = new ECPoint(new BigInteger(1, Arrays.copyOf(mPublicKey, 32)),
                new BigInteger(1, Arrays.copyOfRange(mPublicKey, 32, 64)));
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(phone, ((ECPublicKey) mDevice.getPublic()).getParams())), true);
        // The device side derives the key as SHA-256 of the ECDH secret, taking the first 16 bytes
        // as the AES key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        SecretKeySpec key = new SecretKeySpec(hash, 0, 16, "AES");
        // Phone-to-device packets use a counter block starting at zero, and device-to-phone ones a
        // block whose first byte is 0x80, so each direction uses its own counter range.
        byte[] counter = new byte[16];
        Cipher fromPhone = Cipher.getInstance("AES/CTR/NoPadding");
        fromPhone.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(counter));
        counter[0] = (byte) 0x80;
        Cipher toPhone = Cipher.getInstance("AES/CTR/NoPadding");
        toPhone.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(counter));

        // The 33-byte packet is decrypted as 20 bytes then 13. CTR keeps its stream position
        // across the two update calls.
        byte[] plain = "a packet longer than twenty bytes".getBytes();
        // A second round checks that the session's counters advance across packets; restarting
        // either counter would fail here.
        for (int i = 0; i < 2; i++) {
            assertEquals(MpidStatus.MPID_OKAY, mSession.encryptPacket(plain));
            assertArrayEquals(plain, concat(fromPhone.update(Arrays.copyOf(mEncrypted, 20)),
                    fromPhone.update(Arrays.copyOfRange(mEncrypted, 20, mEncrypted.length))));
            mSession.decryptPacket(toPhone.update(plain));
            assertArrayEquals(plain, mDecrypted);
        }
        assertNull(mError);
    }

    @Test
    public void badFactoryValuesEndInSessionError() throws Exception {
        // factory gives 68 signed bytes followed by the 64-byte signature, so byte 100 is the
        // first byte of the signature's s half, and one flipped bit must fail verification.
        byte[] badSignature = factory(KID.hwid_cars_fep);
        badSignature[100] ^= 1;
        // 131 bytes is one short of the 132-byte factory value.
        byte[][] values = {factory(KID.test_kid_old), badSignature, Arrays.copyOf(badSignature, 131)};
        MpidStatus[] expected = {MpidStatus.MPID_E_UNKNOWN_KID, MpidStatus.MPID_E_INVALID_SIGNATURE,
                MpidStatus.MPID_E_INVALID_LENGTH};
        for (int i = 0; i < values.length; i++) {
            // Each case first starts a good session, so the error must replace an OKAY status.
            mSession.startSession(factory(KID.hwid_cars_fep));
            assertEquals(MpidStatus.MPID_OKAY, mSession.getStatus());
            mSession.startSession(values[i]);
            assertEquals(expected[i], mError);
            assertEquals(expected[i], mSession.getStatus());
        }
    }

    @Test
    public void packetsWithoutSessionAreRefused() {
        // With no session started, encrypt and decrypt are both refused and neither packet
        // callback fires.
        assertNotEquals(MpidStatus.MPID_OKAY, mSession.encryptPacket(new byte[4]));
        assertNull(mEncrypted);
        mSession.decryptPacket(new byte[4]);
        assertNotEquals(MpidStatus.MPID_OKAY, mError);
        assertNull(mDecrypted);
    }

    @Test
    public void verifySignatureChecksDataKeyAndForm() throws Exception {
        MpidService service = new MpidService();
        byte[] data = "data".getBytes();
        byte[] key = raw(mManufacturing);
        byte[] signature = sign(data);
        assertTrue(service.verifySignature(data, key, signature));
        assertFalse(service.verifySignature("other".getBytes(), key, signature));
        // A signature one byte short of 64 must be refused.
        assertFalse(service.verifySignature(data, key, Arrays.copyOf(signature, 63)));
        assertFalse(service.verifySignature(data, new byte[64], signature));
    }

    private byte[] factory(int kid) throws Exception {
        // A 4-byte big-endian KID plus the 64-byte raw device key fill exactly 68 bytes.
        byte[] signed = ByteBuffer.allocate(68).putInt(kid).put(raw(mDevice)).array();
        return concat(signed, sign(signed));
    }

    private byte[] sign(byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(mManufacturing.getPrivate());
        signer.update(data);
        byte[] der = signer.sign();
        // DER is 0x30, length, 0x02, r length, r, 0x02, s length, s. der[3] is r's length, so r
        // spans 4 to rEnd and s starts two bytes later. Single-byte lengths hold because a 256-bit
        // signature stays under 128 bytes, and signum 1 drops any leading zero before padding.
        int rEnd = 4 + der[3];
        return concat(pad(new BigInteger(1, Arrays.copyOfRange(der, 4, rEnd))),
                pad(new BigInteger(1, Arrays.copyOfRange(der, rEnd + 2, der.length))));
    }

    private static byte[] raw(KeyPair keyPair) {
        // Affine X then Y, each padded to 32 bytes: the 64-byte form the session and
        // verifySignature take.
        ECPoint w = ((ECPublicKey) keyPair.getPublic()).getW();
        return concat(pad(w.getAffineX()), pad(w.getAffineY()));
    }

    /**
     * toByteArray can add a leading sign byte (33 bytes) or come out shorter than 32. The last
     * min(length, 32) bytes are copied right-aligned, so 33 bytes lose the sign byte and 31 bytes
     * gain one leading zero.
     */
    private static byte[] pad(BigInteger value) {
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, 32);
        byte[] out = new byte[32];
        System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads with zeros up to the total length, and b then overwrites that tail.
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
