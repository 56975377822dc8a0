/*
 * Parses raw certificate bytes and validates a certificate chain against trusted CA certificates
 * for a given context string.
 */
package com.ixdario.uaf.crypto.spi.support;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;

public interface CertificateValidator {
	Certificate parseCertificate(byte[] raw) throws CertificateException;
	
	boolean validateChain(List<Certificate> chain, List<Certificate> trustedCAs, String context);
}
