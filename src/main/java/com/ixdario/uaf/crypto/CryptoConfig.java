/*
 * Guice creates one instance and sets each field by calling a private @Inject setter with the
 * matching @Named binding. Guice picks the order of those calls, and no setter depends on another.
 * Only the encryption key is transformed, from Base64 text to bytes; every other value is stored
 * as given. getPropertyNames lists the six string keys but not uaf.custom.crypto.properties, which
 * is bound as a Properties object.
 */
package com.ixdario.uaf.crypto;

import com.ixdario.util.Convert;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

/**
 * Holder of configuration for Crypto service
 */
@Singleton
public class CryptoConfig {
	/**
	 * Holds the decoded raw key bytes; getEncryptionKey returns this same array, so a caller that
	 * writes into it changes the shared configuration.
	 */
	private byte[] encryptionKey = null;

	private String encryptionAlgoName = null;
	private String encryptionKeyAlgo = null;
	private String hmacKeyAlgo = null;

	private String cryptoCustomClassName;
	private String jceProviders = null;
	private Properties cryptoCustomProperties;

	/**
	 * Arrays.asList returns a fixed-size list, so add or remove calls on the result throw
	 * UnsupportedOperationException.
	 */
	public static Collection<? extends String> getPropertyNames() {
		return Arrays.asList("uaf.default.external.encryption.key","uaf.default.external.encryption.transformation",
				"uaf.default.external.encryption.key.algo","uaf.default.external.hmac.key.algo","uaf.jce.providers",
				"uaf.crypto.custom.impl.class.name");
	}

	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	public String getEncryptionAlgoName() {
		return encryptionAlgoName;
	}

	public String getEncryptionKeyAlgo() {
		return encryptionKeyAlgo;
	}

	public String getHmacKeyAlgo() {
		return hmacKeyAlgo;
	}

	public String getCryptoCustomClassName() {
		return cryptoCustomClassName;
	}

	public String getJceProviders() {
		return jceProviders;
	}
	
	public Properties getCryptoCustomProperties() {
		return cryptoCustomProperties;
	}

	@Inject
	private void setEncryptionAlgoName(@Named("uaf.default.external.encryption.transformation") String algoName) {
		this.encryptionAlgoName = algoName;
	}

	@Inject
	private void setEncryptionKey(@Named("uaf.default.external.encryption.key") String encryptionKey) {
		// A null setting leaves the key null instead of being passed to the decoder.
		if (encryptionKey != null) {
			this.encryptionKey = Convert.fromBase64(encryptionKey);
		}
	}

	@Inject
	private void setEncryptionKeyAlgo(@Named("uaf.default.external.encryption.key.algo") String keyAlgoName) {
		this.encryptionKeyAlgo = keyAlgoName;
	}

	@Inject
	private void setHmacKeyAlgo(@Named("uaf.default.external.hmac.key.algo") String hmacAlgoName) {
		this.hmacKeyAlgo = hmacAlgoName;
	}

	@Inject
	private void setJceProviders(@Named("uaf.jce.providers") String jceProviders) {
		this.jceProviders = jceProviders;
	}

	@Inject
	private void setCryptoCustomClassName(@Named("uaf.crypto.custom.impl.class.name") String cryptoCustomClassName) {
		this.cryptoCustomClassName = cryptoCustomClassName;
	}
	
	@Inject
	private void setCryptoCustomProperties(
			@Named("uaf.custom.crypto.properties") Properties cryptoCustomProperties) {
		this.cryptoCustomProperties = cryptoCustomProperties;
	}
}
