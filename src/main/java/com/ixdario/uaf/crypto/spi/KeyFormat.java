/*
 * Decodes encoded public-key bytes into a PublicKey, given an algorithm id.
 */
package com.ixdario.uaf.crypto.spi;

import java.security.PublicKey;

public interface KeyFormat {
    int getFormat();

    String getName();

    PublicKey toPublicKey(byte[] key, int algId);
}
