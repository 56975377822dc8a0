/*
 * Verifies RSA signatures that arrive wrapped in a DER OCTET STRING. The JCA Signature for the
 * suite's algorithm is initialised and fed the signed data. Then the first ASN.1 object is read
 * from the signature bytes, unwrapped, length-checked against RSA_2048_RAW_SIGNATURE_LENGTH and
 * passed to verify. isSupported additionally requires a registered BC provider.
 */
package com.ixdario.uaf.crypto.internal.signature;

import com.ixdario.uaf.crypto.CryptoConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

public class RsaDerSignatureAlgorithm extends BaseSignatureAlgorithm {

	public RsaDerSignatureAlgorithm(CryptoConstants.UAFAlgSign sign) {
		super(sign);
	}

	private static final Logger log = LogManager
			.getLogger(RsaDerSignatureAlgorithm.class);

	/**
	 * Filled only as a side effect of isSupported; verifySignature does not read it.
	 */
	private Provider provider;

	private void lookUpBcProvider() {
		provider = Security.getProvider("BC");
	}

	public boolean isSupported() {
		lookUpBcProvider();

		if (null == provider)
			return false;

		if (!Security.getAlgorithms("Signature").contains(
				sign.getSignatureAlgo()))
			return false;

		return true;
	}

	@SneakyThrows
	@Override
	public boolean verifySignature(PublicKey publicKey, byte[] signedData,
			byte[] signature) {
		log.info("UAFAuthAlgRSADer verifySignature");
		long start = System.currentTimeMillis();
		Signature sig;
		sig = Signature.getInstance(sign.getSignatureAlgo());
		sig.initVerify(publicKey);
		sig.update(signedData);

		/* Signature is encoded in DER Octet String */
		byte[] decodedSignature;

		/*
		 * Signature should be 256 bytes after with modulus 2048bits after DER
		 * Octet encoding.
		 */
		try {

			ByteArrayInputStream bais = new ByteArrayInputStream(signature);
			ASN1InputStream ais = new ASN1InputStream(bais);

			// readObject returns null on an empty stream, and any other ASN.1 type, such as an
			// INTEGER or SEQUENCE, fails the instanceof check.
			ASN1Primitive objDerOctet = ais.readObject();

			if (null == objDerOctet
					|| !(objDerOctet instanceof DEROctetString)) {
				throw new GeneralSecurityException(
						"Signature has not been encoded in DER Octet String format.");
			}
			decodedSignature = ((DEROctetString) objDerOctet).getOctets();

			// Any length other than the constant throws, so a truncated octet string is rejected
			// before verify runs.
			if (null == decodedSignature || decodedSignature.length != CryptoConstants.RSA_2048_RAW_SIGNATURE_LENGTH) {
				throw new GeneralSecurityException(
						"Decoded RSA Raw signature is not of correct length.");
			}

		} catch (IOException e) {
			// Malformed DER, such as a length field longer than the input, makes readObject throw
			// IOException; it is wrapped here so callers see one exception type.
			throw new GeneralSecurityException(
					"Exception while verifying signature.", e);
		}
		log.debug("UAFAuthAlgRSADer verifySignature time:"
				+ (System.currentTimeMillis() - start) + " ms");

		return sig.verify(decodedSignature);
	}
}
