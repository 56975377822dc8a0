/*
 * Verifies ECDSA signatures given as a raw 64-byte r||s concatenation. The two halves are read as
 * unsigned integers and re-encoded as a DER SEQUENCE of two INTEGERs, the form the JCA ECDSA
 * verifier expects. They are then checked with a Signature bound to a new BouncyCastleProvider.
 * isSupported also requires the BC provider to be registered and caches that lookup in provider.
 */
package com.ixdario.uaf.crypto.internal.signature;

import com.ixdario.uaf.crypto.CryptoConstants;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Signature algorithm which verifies <u>ECDSA Raw</u> signatures
 */
public class EcdsaRawSignatureAlgorithm extends BaseSignatureAlgorithm {
	private static final Logger log = LogManager
			.getLogger(EcdsaRawSignatureAlgorithm.class);

	private Provider provider;

	public EcdsaRawSignatureAlgorithm(CryptoConstants.UAFAlgSign sign) {
		super(sign);
	}

	/**
	 * Both checks must pass: a registered BC provider, and some provider listing the signature
	 * algorithm name.
	 */
	public boolean isSupported() {
		lookUpBcProvider();

		if (null == provider)
			return false;

		if (!Security.getAlgorithms("Signature").contains(
				sign.getSignatureAlgo()))
			return false;

		return true;
	}

	private void lookUpBcProvider() {
		provider = Security.getProvider("BC");
	}

	@SneakyThrows
	@Override
	public boolean verifySignature(PublicKey publicKey, byte[] signedData,
			byte[] signature) {
		log.info("ECDSARAW verifySignature");
		long start = System.currentTimeMillis();

		Signature sig;
		sig = Signature.getInstance(sign.getSignatureAlgo(),
				new BouncyCastleProvider());
		sig.initVerify(publicKey);
		sig.update(signedData);

		byte[] encodedSignature;
		/* Signature should be 64 bytes - containing R & S */
		if (null != signature && signature.length == 64) {
			// A null, 63-byte or 65-byte signature skips this branch and throws
			// GeneralSecurityException instead of returning false.
			byte[] r = new byte[CryptoConstants.ECDSA_SIGNATURE_FIELD_SIZE];
			byte[] s = new byte[CryptoConstants.ECDSA_SIGNATURE_FIELD_SIZE];
			System.arraycopy(signature, 0, r, 0, CryptoConstants.ECDSA_SIGNATURE_FIELD_SIZE);
			System.arraycopy(signature, CryptoConstants.ECDSA_SIGNATURE_FIELD_SIZE, s, 0, CryptoConstants.ECDSA_SIGNATURE_FIELD_SIZE);
			// Signum 1 matters here, because an r starting with byte 0x80 would otherwise turn
			// negative; DERInteger then adds the leading zero byte that keeps it positive in DER.
			BigInteger rInteger = new BigInteger(1, r);
			BigInteger sInteger = new BigInteger(1, s);

			ASN1EncodableVector asn1EncodableVectorSignature = new ASN1EncodableVector();
			asn1EncodableVectorSignature
					.add(new DERInteger(rInteger));
			asn1EncodableVectorSignature
					.add(new DERInteger(sInteger));

			try {
				encodedSignature = new DERSequence(
						asn1EncodableVectorSignature).getEncoded();
			} catch (IOException e) {

				// An encoding failure surfaces as GeneralSecurityException, which Lombok lets
				// escape undeclared.
				throw new GeneralSecurityException(e);
			}
		} else {
			throw new GeneralSecurityException(
					"ECDSA Raw Signature is not of the desired length.");
		}
		log.debug("UAFAuthAlgECDSARaw verifySignature time :"
				+ (System.currentTimeMillis() - start) + " ms");
		return sig.verify(encodedSignature);
	}
}
