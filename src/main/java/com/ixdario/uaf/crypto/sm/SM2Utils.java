/*
 * Checks SM2 signatures with BouncyCastle point arithmetic on constant curve parameters.
 * verifySign and verifySignRaw turn a DER or raw signature into r and s and pass them to verify.
 * verify rebuilds the public point, hashes the identity value Z_A and then the message with SM3,
 * and accepts only when (e + x1) mod n equals r. No state is kept beyond static constants.
 */
package com.ixdario.uaf.crypto.sm;

import com.ixdario.util.Convert;

import java.math.BigInteger;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 signature verification (GB/T 32918.2) on the curve sm2p256v1, with SM3 as the hash and the
 * default user ID. Public keys are X||Y (64 bytes) or 04||X||Y (65 bytes).
 */
public class SM2Utils {
    private static final Logger LOG = LogManager.getLogger(SM2Utils.class);

    // sm2p256v1 recommended parameters (GB/T 32918.5)
    private static final BigInteger P = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger A = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
    private static final BigInteger B = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
    private static final BigInteger N = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
    private static final BigInteger GX = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
    private static final BigInteger GY = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);

    /**
     * Built once at class load and shared read-only by every call.
     */
    private static final ECCurve CURVE = new ECCurve.Fp(P, A, B);
    private static final ECPoint G = CURVE.createPoint(GX, GY);

    /**
     * 16 bytes, so ENTL below is 128 bits.
     */
    private static final byte[] USER_ID = "1234567812345678".getBytes();

    /**
     * Verifies a DER SEQUENCE { INTEGER r, INTEGER s } signature over sourceData.
     */
    public static boolean verifySign(byte[] publicKey, byte[] sourceData, byte[] signData) {
        // Malformed DER is not caught here, so it surfaces as an exception rather than as false.
        ASN1Sequence sequence = ASN1Sequence.getInstance(signData);
        BigInteger r = DERInteger.getInstance(sequence.getObjectAt(0)).getValue();
        BigInteger s = DERInteger.getInstance(sequence.getObjectAt(1)).getValue();
        return verify(publicKey, sourceData, r, s);
    }

    /**
     * A second-level certificate is signed by its issuer, so its TBS bytes are verified with the
     * root public key; the second-level key is only logged.
     */
    public static boolean verifySecondLevelCertSign(byte[] secondLevelPublicKey, byte[] rootPublicKey,
                                                    byte[] signatureData, byte[] signature) {
        LOG.debug("SecondLevelCertificate PublicKey : " + Convert.toHex(secondLevelPublicKey));
        return verifySign(rootPublicKey, signatureData, signature);
    }

    /**
     * Verifies a raw r||s signature (32 + 32 bytes) over sourceData.
     */
    public static boolean verifySignRaw(byte[] publicKey, byte[] sourceData, byte[] signData) {
        if (signData == null || signData.length != 64) {
            return false;
        }
        // Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or more still gives a
        // positive r or s.
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(signData, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signData, 32, 64));
        return verify(publicKey, sourceData, r, s);
    }

    private static boolean verify(byte[] publicKey, byte[] sourceData, BigInteger r, BigInteger s) {
        // Only 1 <= r, s <= n-1 pass; zero, or any value of n or above, is rejected before any
        // point math.
        if (r.signum() <= 0 || r.compareTo(N) >= 0 || s.signum() <= 0 || s.compareTo(N) >= 0) {
            return false;
        }
        // A 65-byte key loses its first byte, which is not checked; a key of any other length is
        // taken as X||Y.
        byte[] xy = publicKey.length == 65 ? Arrays.copyOfRange(publicKey, 1, 65) : publicKey;
        ECPoint pA = CURVE.createPoint(new BigInteger(1, Arrays.copyOfRange(xy, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(xy, 32, 64)));

        // Z_A = SM3(ENTL || ID || a || b || xG || yG || xA || yA), e = SM3(Z_A || M)
        SM3Digest digest = new SM3Digest();
        int entl = USER_ID.length * 8;
        // ENTL goes in as two big-endian bytes: 128 gives 0x00 then 0x80.
        digest.update((byte) (entl >> 8));
        digest.update((byte) entl);
        digest.update(USER_ID, 0, USER_ID.length);
        for (BigInteger v : new BigInteger[] {A, B, GX, GY}) {
            // Each constant is written as exactly 32 unsigned big-endian bytes, padded with
            // leading zeros when shorter.
            digest.update(BigIntegers.asUnsignedByteArray(32, v), 0, 32);
        }
        digest.update(xy, 0, 64);
        byte[] z = new byte[32];
        // doFinal resets the digest, so the same object computes e = SM3(Z_A || M) next.
        digest.doFinal(z, 0);
        digest.update(z, 0, z.length);
        digest.update(sourceData, 0, sourceData.length);
        byte[] eBytes = new byte[32];
        digest.doFinal(eBytes, 0);
        BigInteger e = new BigInteger(1, eBytes);

        BigInteger t = r.add(s).mod(N);
        // t = 0 is rejected because it would drop the public key from the sum below.
        if (t.signum() == 0) {
            return false;
        }
        // Computes s·G + t·P_A in one pass; normalize gives the affine coordinates needed for x1.
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(G, s, pA, t).normalize();
        if (point.isInfinity()) {
            return false;
        }
        BigInteger x1 = point.getAffineXCoord().toBigInteger();
        return e.add(x1).mod(N).equals(r);
    }
}
