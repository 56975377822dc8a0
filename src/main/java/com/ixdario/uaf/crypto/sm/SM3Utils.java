package com.ixdario.uaf.crypto.sm;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 hash (GB/T 32905) on the BouncyCastle digest.
 */
public class SM3Utils {

    /**
     * Returns the 32-byte SM3 digest of the input.
     */
    public static byte[] doSM3Hash(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }
}
