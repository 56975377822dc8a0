/*
 * Contract for a suite-numbered signature scheme: verify with a public key, hash data and report
 * availability.
 */
package com.ixdario.uaf.crypto.spi;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

public interface SignatureAlgorithm {
	int getSuite();

	String getName();

	boolean verifySignature(PublicKey publicKey, byte[] signedData,
			byte[] signature);

	byte[] hash(byte[] data) throws NoSuchAlgorithmException;

	boolean isSupported();
}
