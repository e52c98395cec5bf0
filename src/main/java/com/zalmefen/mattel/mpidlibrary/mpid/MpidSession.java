/*
 * Runs one MPID session. startSession checks a 132-byte FACTORY value against a registered
 * manufacturing key, agrees a fresh ECDH key with the device key carried in that value, and sets
 * up two AES-128 CTR ciphers. Results go out through the callback: sessionError on failure,
 * sendPublicKey with the phone's raw key on success, then sendEncryptedPacket or
 * processDecryptedPacket for each packet. mStatus gates both packet methods, so they refuse work
 * until a start has succeeded. The public methods are synchronized, so each cipher stream advances
 * in call order.
 */
package com.zalmefen.mattel.mpidlibrary.mpid;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MPID session: checks the device FACTORY value, agrees a key by ECDH over P-256 and encrypts
 * (phone to device) and decrypts (device to phone) packets with running AES-128 CTR streams.
 */
public class MpidSession {
    /**
     * FACTORY layout: a 4-byte KID and the 64-byte device key X||Y make up the 68 signed bytes,
     * followed by the 64-byte signature r||s, so 4 + 64 + 64 = 132.
     */
    private static final int FACTORY_LENGTH = 132;
    private static final int SIGNED_LENGTH = 68;

    private MpidSessionCallback mCallback;
    /**
     * volatile so that getStatus, which is not synchronized, sees the latest value. The starting
     * value makes packet calls made before any start report MPID_E_NO_SESSION.
     */
    private volatile MpidStatus mStatus = MpidStatus.MPID_E_NO_SESSION;
    private Cipher mEncryptCipher;
    private Cipher mDecryptCipher;

    public void setCallback(MpidSessionCallback callback) {
        mCallback = callback;
    }

    public MpidStatus getStatus() {
        return mStatus;
    }

    /** Checks the FACTORY value (KID || device key || signature) and starts a new session. */
    public synchronized void startSession(byte[] factoryValue) {
        // The old ciphers are dropped first, so a failed restart does not leave the previous
        // session's keys in place.
        mEncryptCipher = null;
        mDecryptCipher = null;
        if (factoryValue == null || factoryValue.length != FACTORY_LENGTH) {
            fail(MpidStatus.MPID_E_INVALID_LENGTH);
            return;
        }
        // ByteBuffer reads big-endian by default, so the bytes 00 00 00 02 select key id 2.
        byte[] manufacturingKey = ManufacturingKey.getPublicKey(ByteBuffer.wrap(factoryValue).getInt());
        if (manufacturingKey == null) {
            fail(MpidStatus.MPID_E_UNKNOWN_KID);
            return;
        }
        byte[] signed = Arrays.copyOfRange(factoryValue, 0, SIGNED_LENGTH);
        byte[] signature = Arrays.copyOfRange(factoryValue, SIGNED_LENGTH, FACTORY_LENGTH);
        // The signature covers only the KID and the device key, which are the first 68 bytes.
        if (!new MpidService().verifySignature(signed, manufacturingKey, signature)) {
            fail(MpidStatus.MPID_E_INVALID_SIGNATURE);
            return;
        }
        byte[] ownPublicKey;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // A new key pair on P-256 is generated for each session.
            generator.initialize(MpidService.curve());
            KeyPair keyPair = generator.generateKeyPair();
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            // Bytes 4 to 67 hold the device key. toPublicKey throws for a point that is not on the
            // curve, and the catch below reports that as MPID_E_UNKNOWN.
            agreement.doPhase(MpidService.toPublicKey(Arrays.copyOfRange(factoryValue, 4, SIGNED_LENGTH)), true);
            // The session key is the first 16 bytes of the SHA-256 of the shared secret, which
            // makes it an AES-128 key.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
            SecretKeySpec key = new SecretKeySpec(hash, 0, 16, "AES");
            // Both directions use the same key, so their counters differ. Phone-to-device starts
            // at all zeros and device-to-phone at 0x80 in the top byte, which puts the two
            // keystreams 2^127 blocks apart.
            byte[] deviceCounter = new byte[16];
            deviceCounter[0] = (byte) 0x80;
            mEncryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
            mEncryptCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
            mDecryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
            mDecryptCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(deviceCounter));
            ownPublicKey = toRaw((ECPublicKey) keyPair.getPublic());
        } catch (Exception e) {
            mEncryptCipher = null;
            mDecryptCipher = null;
            fail(MpidStatus.MPID_E_UNKNOWN);
            return;
        }
        // The status is set before the callback, so a callback that calls encryptPacket straight
        // away on the same thread is accepted.
        mStatus = MpidStatus.MPID_OKAY;
        if (mCallback != null) {
            mCallback.sendPublicKey(ownPublicKey);
        }
    }

    /** Encrypts a packet for the device and hands it to sendEncryptedPacket. */
    public synchronized MpidStatus encryptPacket(byte[] packet) {
        // Returns the error of the last start, or MPID_E_NO_SESSION if no start was made, instead
        // of encrypting.
        if (mStatus != MpidStatus.MPID_OKAY) {
            return mStatus;
        }
        if (packet == null) {
            return MpidStatus.MPID_E_UNKNOWN;
        }
        // update rather than doFinal keeps the CTR stream running. Each packet continues from
        // where the previous one ended, so both ends must process packets in the same order.
        byte[] encrypted = update(mEncryptCipher, packet);
        if (mCallback != null) {
            mCallback.sendEncryptedPacket(encrypted);
        }
        return MpidStatus.MPID_OKAY;
    }

    /** Decrypts a packet from the device and hands it to processDecryptedPacket. */
    public synchronized void decryptPacket(byte[] packet) {
        // This method returns nothing, so errors are reported only through sessionError. A null
        // packet reports MPID_E_UNKNOWN even while the session is okay.
        if (mStatus != MpidStatus.MPID_OKAY || packet == null) {
            if (mCallback != null) {
                mCallback.sessionError(packet == null ? MpidStatus.MPID_E_UNKNOWN : mStatus);
            }
            return;
        }
        byte[] decrypted = update(mDecryptCipher, packet);
        if (mCallback != null) {
            mCallback.processDecryptedPacket(decrypted);
        }
    }

    private void fail(MpidStatus status) {
        mStatus = status;
        if (mCallback != null) {
            mCallback.sessionError(status);
        }
    }

    /**
     * Cipher.update can return null when it produces no output, for example for an empty input. An
     * empty array is passed on instead.
     */
    private static byte[] update(Cipher cipher, byte[] input) {
        byte[] output = cipher.update(input);
        return output == null ? new byte[0] : output;
    }

    /**
     * The phone's key is sent in the same raw X||Y form in which the device key arrives.
     */
    private static byte[] toRaw(ECPublicKey key) {
        byte[] raw = new byte[64];
        pad(key.getW().getAffineX(), raw, 0);
        pad(key.getW().getAffineY(), raw, 32);
        return raw;
    }

    /**
     * Writes value right-aligned in a 32-byte slot. A 33-byte toByteArray result loses its leading
     * sign byte, and a 31-byte value lands at offset + 1 behind the zero already in the new array.
     */
    private static void pad(BigInteger value, byte[] out, int offset) {
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, out, offset + 32 - length, length);
    }
}
