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
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;

/**
 * Decodes RSA public keys. <u><b>RSAPSS using DER encoding</b></u>
 */
public class RsaPssDerKeyFormat extends X509KeyFormat {
	private static final Logger log = LogManager
			.getLogger(RsaPssDerKeyFormat.class);

	public RsaPssDerKeyFormat() {
		super(CryptoConstants.UAFAlgkey.UAF_ALG_KEY_RSA_2048_PSS_DER);
	}

	@SneakyThrows
	@Override
	public PublicKey toPublicKey(byte[] key, int algId) {
		// Checked exceptions from KeyFactory and generatePublic escape undeclared via
		// SneakyThrows, as do the GeneralSecurityExceptions thrown below.
		KeyFactory keyFactory = null;
		/* use standard JCE key factory to build the RSA key from a DER SEQUENCE { n, e } */
		keyFactory = KeyFactory.getInstance(keyType.getKeyAlgo());
		// Key must be a DER SEQUENCE of exactly two INTEGERs, n then e. Other element types fail
		// the casts with ClassCastException.
		ASN1Sequence derSequence = ASN1Sequence.getInstance(key);

		if (derSequence.size() == 2) {
			DERInteger nObj = (DERInteger) derSequence.getObjectAt(0);
			DERInteger eObj = (DERInteger) derSequence.getObjectAt(1);

			// getPositiveValue reads the content as unsigned, so a modulus encoded without its
			// leading zero still gives a positive n.
			BigInteger n = nObj.getPositiveValue();
			BigInteger e = eObj.getPositiveValue();
			byte[] nBytes = n.toByteArray();
			byte[] eBytes = e.toByteArray();

			log.debug("Decoded N({}) - {}", nBytes.length,
					Arrays.toString(nBytes));
			log.debug("Decoded E({}) - {}", eBytes.length,
					Arrays.toString(eBytes));

			/*
			 * Check for length of the modulus N. BigInteger returns array
			 * with first byte 0 when SIGN bit is set. Hence length of 2048
			 * bits + 1.
			 */

			if (nBytes.length > 257
					|| (nBytes.length == 257 && nBytes[0] != 0)) {
				// Only an upper bound is enforced; moduli shorter than 2048 bits are accepted.
				throw new GeneralSecurityException(
						"Invalid modulus length - " + nBytes.length);
			}

			RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(n, e);

			return keyFactory.generatePublic(pubKeySpec);
		} else {
			throw new GeneralSecurityException(
					"Public key is not a DER encoded SEQUENCE { n INTEGER, e INTEGER }.");
		}
	}
}
