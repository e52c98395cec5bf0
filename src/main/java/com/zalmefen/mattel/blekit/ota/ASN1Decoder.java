/*
 * createPublicKey parses the key with the JCA EC KeyFactory and takes the affine X and Y of its
 * point. createSignatureBytes walks the DER bytes by hand to find the r and s INTEGERs. Both then
 * call raw, which uses put to right-align each number into its own 32-byte half.
 */
package com.zalmefen.mattel.blekit.ota;

import com.zalmefen.mattel.utils.ParserUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Turns DER P-256 keys and ECDSA signatures into the raw forms the MPID library takes: X‖Y and
 * r‖s, 32 big-endian bytes each. Malformed input gives null.
 */
public class ASN1Decoder {
    private static final int COORDINATE_SIZE = 32;

    /**
     * publicKeyHex is the hex of a DER SubjectPublicKeyInfo.
     */
    public static byte[] createPublicKey(String publicKeyHex) {
        try {
            byte[] der = ParserUtils.hexStringToByteArray(publicKeyHex);
            // Any failure, including a key that is not an EC key and so fails the cast, is caught
            // and gives null.
            ECPublicKey key = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
            return raw(key.getW().getAffineX(), key.getW().getAffineY());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * signature is a DER SEQUENCE of the INTEGERs r and s.
     */
    public static byte[] createSignatureBytes(byte[] signature) {
        try {
            // Only short-form DER lengths pass this check: a SEQUENCE tag, a length byte equal to
            // the rest of the array, and then an INTEGER tag. For example, 30 44 02 20 <32 bytes>
            // 02 20 <32 bytes> is 70 bytes long, and 0x44 is 68, which equals 70 − 2.
            if (signature[0] != 0x30 || (signature[1] & 0xFF) != signature.length - 2 || signature[2] != 0x02) {
                return null;
            }
            // A negative length byte makes the array allocation below throw, and a too-large one
            // makes the indexing throw. Both are RuntimeExceptions, so they are caught and give
            // null.
            int rLength = signature[3];
            int sIndex = 4 + rLength;
            int sLength = signature[sIndex + 1];
            // In the 70-byte example, sIndex is 4 + 32 = 36, sLength is 32, and 36 + 2 + 32 = 70,
            // so s must end exactly at the array's end.
            if (signature[sIndex] != 0x02 || sIndex + 2 + sLength != signature.length) {
                return null;
            }
            byte[] r = new byte[rLength];
            byte[] s = new byte[sLength];
            System.arraycopy(signature, 4, r, 0, rLength);
            System.arraycopy(signature, sIndex + 2, s, 0, sLength);
            return raw(new BigInteger(1, r), new BigInteger(1, s));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] raw(BigInteger first, BigInteger second) {
        byte[] raw = new byte[2 * COORDINATE_SIZE];
        put(first, raw, 0);
        put(second, raw, COORDINATE_SIZE);
        return raw;
    }

    private static void put(BigInteger value, byte[] raw, int offset) {
        // This check comes first so that the only byte the copy can drop is toByteArray's leading
        // zero sign byte.
        if (value.bitLength() > 8 * COORDINATE_SIZE) {
            throw new IllegalArgumentException("value too large");
        }
        // A 256-bit value with its top bit set gives 33 bytes, and the copy takes the last 32 of
        // them. A 31-byte value is copied to offset + 1, leaving one zero byte in front.
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, COORDINATE_SIZE);
        System.arraycopy(bytes, bytes.length - length, raw, offset + COORDINATE_SIZE - length, length);
    }
}
