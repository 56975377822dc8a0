/*
 * Builds an RSA public key from a raw concatenation of modulus and exponent. The bytes are split
 * at RSA_2048_MODULUS_LENGTH, each part is read as an unsigned big-endian integer, and the JCA
 * KeyFactory for the inherited key algorithm turns them into a PublicKey.
 */
package com.ixdario.uaf.crypto.internal.keyformat;

import com.ixdario.uaf.crypto.CryptoConstants;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decodes RSA public keys. <u><b>RSAPSS using Raw encoding</b></u>
 */
public class RsaPssRawKeyFormat extends X509KeyFormat {
	private static final Logger log = LogManager
			.getLogger(RsaPssRawKeyFormat.class);

	public RsaPssRawKeyFormat() {
		super(CryptoConstants.UAFAlgkey.UAF_ALG_KEY_RSA_2048_PSS_RAW);
	}

	@SneakyThrows
	@Override
	public PublicKey toPublicKey(byte[] key, int algId) {
		KeyFactory keyFactory = null;
		/* use standard JCE key factory to build the RSA key from raw n and e */
		keyFactory = KeyFactory.getInstance(keyType.getKeyAlgo());

		/* 256 bytes of modulus n followed by the exponent e */
		if (key.length > CryptoConstants.RSA_2048_MODULUS_LENGTH) {
			// With a modulus length of 256, a 259-byte key gives n from bytes 0–255 and a 3-byte e
			// from bytes 256–258. A key of 256 bytes or fewer has no exponent and is rejected.
			byte[] nBytes = Arrays.copyOfRange(key, 0, CryptoConstants.RSA_2048_MODULUS_LENGTH);
			byte[] eBytes = Arrays.copyOfRange(key, CryptoConstants.RSA_2048_MODULUS_LENGTH, key.length);

			// Signum 1 keeps a modulus whose top bit is set positive, instead of reading it as
			// two's complement.
			BigInteger n = new BigInteger(1, nBytes);
			BigInteger e = new BigInteger(1, eBytes);
			byte[] decodedN = n.toByteArray();
			byte[] decodedE = e.toByteArray();

			log.debug("Decoded N({}) - {}", decodedN.length,
					Arrays.toString(decodedN));
			log.debug("Decoded E({}) - {}", decodedE.length,
					Arrays.toString(decodedE));

			RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(n, e);

			return keyFactory.generatePublic(pubKeySpec);

		} else {
			throw new GeneralSecurityException("Invalid key length - "
					+ key.length);
		}
	}
}
