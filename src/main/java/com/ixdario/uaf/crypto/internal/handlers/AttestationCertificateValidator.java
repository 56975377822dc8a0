/*
 * Implements CertificateValidator with the JDK's X.509 CertificateFactory and Certificate.verify.
 * validateChain logs each failure with the caller's context string and returns false rather than
 * throwing, while parseCertificate lets CertificateException through.
 */
package com.ixdario.uaf.crypto.internal.handlers;

import com.ixdario.uaf.crypto.spi.support.CertificateValidator;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses DER X.509 certificates and checks attestation chains: each certificate must verify
 * under the next one, and the last one under (or equal to) one of the trusted CAs.
 */
public class AttestationCertificateValidator implements CertificateValidator {
	private static final Logger logger = LogManager
			.getLogger(AttestationCertificateValidator.class);

	@Override
	public Certificate parseCertificate(byte[] raw) throws CertificateException {
		// A new factory is made per call, so no parser state is shared between calls.
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return factory.generateCertificate(new ByteArrayInputStream(raw));
	}

	@Override
	public boolean validateChain(List<Certificate> chain, List<Certificate> trustedCAs, String context) {
		if (chain == null || chain.isEmpty() || trustedCAs == null || trustedCAs.isEmpty()) {
			logger.error("No attestation chain or no trusted CA for {}", context);
			return false;
		}
		try {
			// Runs size-1 times. For [leaf, intermediate], the leaf is verified with the
			// intermediate's key; a one-certificate chain skips straight to the CA check.
			for (int i = 0; i < chain.size() - 1; i++) {
				chain.get(i).verify(chain.get(i + 1).getPublicKey());
			}
		} catch (GeneralSecurityException e) {
			logger.error("Attestation chain does not verify for {} - {}", context, e.getMessage());
			return false;
		}
		Certificate last = chain.get(chain.size() - 1);
		for (Certificate trustedCA : trustedCAs) {
			// Equality accepts a chain that ends with the CA itself. Otherwise the CA's key must
			// verify the last certificate, and the first CA that passes ends the search.
			if (last.equals(trustedCA)) {
				return true;
			}
			try {
				last.verify(trustedCA.getPublicKey());
				return true;
			} catch (GeneralSecurityException e) {
				logger.debug("Trusted CA does not sign the chain for {} - {}", context, e.getMessage());
			}
		}
		logger.error("No trusted CA matches the attestation chain for {}", context);
		return false;
	}
}
