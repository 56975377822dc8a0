package com.ixdario.uaf.crypto.internal.handlers;

import com.ixdario.uaf.crypto.CryptoRuntimeException;
import com.ixdario.uaf.crypto.spi.support.DataCipher;

/**
 * Cipher for the database password (PBKDF2-derived AES key). The code base has no source for the
 * password the key would be derived from, so both operations fail with a clear message instead of
 * inventing a secret.
 */
public class PbkdfCipherHandler implements DataCipher {
	private static final String NO_PASSWORD =
			"PbkdfCipherHandler has no password to derive its PBKDF2 AES key from; the database password cipher is not available.";

	@Override
	public byte[] encrypt(byte[] plainText) {
		throw new CryptoRuntimeException(NO_PASSWORD);
	}

	@Override
	public byte[] decrypt(byte[] cipherText) {
		throw new CryptoRuntimeException(NO_PASSWORD);
	}
}
