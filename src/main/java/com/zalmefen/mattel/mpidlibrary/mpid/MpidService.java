/*
 * Checks a P-256 ECDSA signature over SHA-256 when the key and the signature come as fixed-width
 * big-endian halves, not in the encoded forms that java.security expects. verifySignature rejects
 * bad inputs first. toPublicKey then rebuilds the key from X and Y using the curve parameters from
 * curve(), and toDer wraps r and s in an ASN.1 SEQUENCE of two INTEGERs. curve and toPublicKey are
 * package-visible, and MpidSession reuses them for key generation and ECDH.
 */
package com.zalmefen.mattel.mpidlibrary.mpid;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

/**
 * Verifies P-256 ECDSA (SHA-256) signatures given in raw form: key X||Y, signature r||s.
 */
public class MpidService {

    /** True only when signature (r||s, 64 bytes) is valid for data under publicKey (X||Y, 64 bytes). */
    public boolean verifySignature(byte[] data, byte[] publicKey, byte[] signature) {
        // Both inputs must be exactly 64 bytes, 32 bytes for each coordinate or for each of r and
        // s, because the copyOfRange calls below assume that split.
        if (data == null || publicKey == null || signature == null
                || publicKey.length != 64 || signature.length != 64) {
            return false;
        }
        // Any failure becomes false rather than an exception, including a point off the curve, a
        // missing algorithm or a signature the provider rejects.
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(toPublicKey(publicKey));
            verifier.update(data);
            return verifier.verify(toDer(signature));
        } catch (Exception e) {
            return false;
        }
    }

    /** The P-256 curve's parameters. */
    static ECParameterSpec curve() throws Exception {
        // The parameters come from the provider's named curve "secp256r1", not from constants
        // written out here.
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        return parameters.getParameterSpec(ECParameterSpec.class);
    }

    /** The public key of a raw X||Y point, which must lie on the curve. */
    static PublicKey toPublicKey(byte[] raw) throws Exception {
        ECParameterSpec spec = curve();
        EllipticCurve curve = spec.getCurve();
        BigInteger p = ((ECFieldFp) curve.getField()).getP();
        // Signum 1 reads the 32 bytes as an unsigned big-endian number, so a first byte of 0x80 or
        // more does not make the coordinate negative.
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(raw, 0, 32));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64));
        // Right-hand side of y^2 = x^3 + a*x + b mod p. The point is accepted only when both
        // coordinates are below p and y^2 mod p equals this value.
        BigInteger rhs = x.pow(3).add(curve.getA().multiply(x)).add(curve.getB()).mod(p);
        if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0 || !y.pow(2).mod(p).equals(rhs)) {
            throw new IllegalArgumentException("point not on curve");
        }
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), spec));
    }

    /**
     * Builds the DER form 0x30 len 0x02 len(r) r 0x02 len(s) s. toByteArray gives minimal two's
     * complement: r = 1 encodes as 02 01 01, and an r whose top bit is set gains a leading 0x00
     * and takes 33 bytes. Each integer is therefore at most 33 bytes and the total at most 70, so
     * every length fits in one byte.
     */
    private static byte[] toDer(byte[] raw) {
        byte[] r = new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        byte[] der = new byte[6 + r.length + s.length];
        der[0] = 0x30;
        der[1] = (byte) (4 + r.length + s.length);
        der[2] = 0x02;
        der[3] = (byte) r.length;
        System.arraycopy(r, 0, der, 4, r.length);
        der[4 + r.length] = 0x02;
        der[5 + r.length] = (byte) s.length;
        System.arraycopy(s, 0, der, 6 + r.length, s.length);
        return der;
    }
}
