/*
 * Registry configured from Properties. It hands out the signature algorithms and key formats, one
 * certificate validator, and ciphers, byte transforms and extra attributes keyed by name strings.
 */
package com.ixdario.uaf.crypto.spi;

import com.ixdario.uaf.crypto.spi.support.ByteTransform;
import com.ixdario.uaf.crypto.spi.support.CertificateValidator;
import com.ixdario.uaf.crypto.spi.support.DataCipher;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface AlgorithmRegistry {
	void loadProperties(Properties properties);
	
	List<SignatureAlgorithm> getSignatureAlgorithms();
	
	List<KeyFormat> getKeyFormats();
	
	CertificateValidator getCertificateValidator();
	
	Map<String, DataCipher> getCiphers();
	
	Map<String, ByteTransform> getTransforms();
	
	/**
	 * Get some additional attributes related to crypto operations
	 */
	Map<String, Object> getAttributes();
}
