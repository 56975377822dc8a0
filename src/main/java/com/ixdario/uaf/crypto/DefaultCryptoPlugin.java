/*
 * Supplies the built-in registry that CryptoEngine loads during initialize, after any custom
 * plug-in has been loaded. Signature algorithms and key formats are returned unconditionally.
 * Cipher, hash and HMAC handlers are built only for the operation names in the list given at
 * construction, which CryptoEngine fills with operations no custom plug-in already covers. Every
 * getter creates new instances on each call. CryptoEngine keeps only entries whose keys are not
 * yet registered, so nothing here replaces an earlier registration.
 */
package com.ixdario.uaf.crypto;

import com.ixdario.uaf.crypto.internal.signature.BaseSignatureAlgorithm;
import com.ixdario.uaf.crypto.internal.signature.EcdsaRawSignatureAlgorithm;
import com.ixdario.uaf.crypto.internal.signature.RsaDerSignatureAlgorithm;
import com.ixdario.uaf.crypto.internal.signature.Sm3SignatureAlgorithm;
import com.ixdario.uaf.crypto.internal.keyformat.EccX962RawKeyFormat;
import com.ixdario.uaf.crypto.internal.keyformat.RsaPssDerKeyFormat;
import com.ixdario.uaf.crypto.internal.keyformat.RsaPssRawKeyFormat;
import com.ixdario.uaf.crypto.internal.keyformat.X509KeyFormat;
import com.ixdario.uaf.crypto.internal.handlers.AttestationCertificateValidator;
import com.ixdario.uaf.crypto.internal.handlers.DefaultHashHandler;
import com.ixdario.uaf.crypto.internal.handlers.DerivedKeyHolder;
import com.ixdario.uaf.crypto.internal.handlers.ExternalCipherHandler;
import com.ixdario.uaf.crypto.internal.handlers.PbkdfCipherHandler;
import com.ixdario.uaf.crypto.spi.AlgorithmRegistry;
import com.ixdario.uaf.crypto.spi.KeyFormat;
import com.ixdario.uaf.crypto.spi.SignatureAlgorithm;
import com.ixdario.uaf.crypto.spi.support.AlgorithmNames;
import com.ixdario.uaf.crypto.spi.support.ByteTransform;
import com.ixdario.uaf.crypto.spi.support.CertificateValidator;
import com.ixdario.uaf.crypto.spi.support.DataCipher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Crypto service with all the framework supported algorithms and operations
 */
public class DefaultCryptoPlugin implements AlgorithmRegistry {
	private static final Logger logger = LogManager
			.getLogger(DefaultCryptoPlugin.class);
	/**
	 * Operation names that decide which handlers the three map getters build; it must be non-null
	 * because each of those getters calls contains on it.
	 */
	private List<String> operations = null;
	/**
	 * Handed to ExternalCipherHandler and DerivedKeyHolder when they are built.
	 */
	private CryptoConfig config = null;

	/**
	 * Constructs an instance of default crypto plug-in with the given operations and required configurations.
	 * 
	 * @param operations
	 *            the operations
	 * @param config
	 *            the crypto configurations
	 */
	public DefaultCryptoPlugin(List<String> operations, CryptoConfig config) {
		super();
		this.operations = operations;
		this.config = config;
	}

	@Override
	public void loadProperties(Properties properties) {
		// Properties are ignored; this plug-in reads its settings from the CryptoConfig given at
		// construction.
		return;
	}

	@Override
	public List<SignatureAlgorithm> getSignatureAlgorithms() {
		// CryptoEngine registers a suite only if its isSupported returns true, so an algorithm
		// whose initialization fails is logged and skipped rather than stopping the load.
		List<SignatureAlgorithm> algoSuites = new ArrayList<>();
		algoSuites.add(new EcdsaRawSignatureAlgorithm(
				CryptoConstants.UAFAlgSign.UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW));
		algoSuites.add(new BaseSignatureAlgorithm(
				CryptoConstants.UAFAlgSign.UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER));
		algoSuites.add(new BaseSignatureAlgorithm(
				CryptoConstants.UAFAlgSign.UAF_ALG_SIGN_RSASSA_PSS_SHA256_RAW));
		algoSuites.add(new RsaDerSignatureAlgorithm(
				CryptoConstants.UAFAlgSign.UAF_ALG_SIGN_RSASSA_PSS_SHA256_DER));

		algoSuites.add(new EcdsaRawSignatureAlgorithm(
				CryptoConstants.UAFAlgSign.UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_RAW));
		algoSuites.add(new BaseSignatureAlgorithm(
				CryptoConstants.UAFAlgSign.UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_DER));
		algoSuites.add(new BaseSignatureAlgorithm(
				CryptoConstants.UAFAlgSign.UAF_ALG_SIGN_RSASSA_PKCS1_SHA256_RAW));
		algoSuites.add(new RsaDerSignatureAlgorithm(
				CryptoConstants.UAFAlgSign.UAF_ALG_SIGN_RSASSA_PKCS1_SHA256_DER));

		algoSuites.add(new Sm3SignatureAlgorithm(CryptoConstants.UAFAlgSign.UAF_ALG_SIGN_SM2));

		return algoSuites;
	}

	@Override
	public List<KeyFormat> getKeyFormats() {
		List<KeyFormat> keyFormats = new ArrayList<>();
		// Built without a format identifier, unlike X509KeyFormat below, which is given the ECC
		// X962 DER constant.
		keyFormats.add(new EccX962RawKeyFormat());
		keyFormats.add(new X509KeyFormat(
				CryptoConstants.UAFAlgkey.UAF_ALG_KEY_ECC_X962_DER));
		keyFormats.add(new RsaPssDerKeyFormat());
		keyFormats.add(new RsaPssRawKeyFormat());
		return keyFormats;
	}

	@Override
	public CertificateValidator getCertificateValidator() {
		// CryptoEngine keeps this validator only if no earlier registry supplied one.
		return new AttestationCertificateValidator();
	}

	/**
	 * Gets the cipher implementations
	 * @return map of cipher implementations
	 */
	@Override
	public Map<String, DataCipher> getCiphers() {
		// With an empty operations list all three handler maps come back empty, so CryptoEngine
		// registers nothing from them and its handler getters throw for those operations.
		Map<String, DataCipher> handlers = new HashMap<>();
		if (operations.contains(AlgorithmNames.serverDataCipher)) {
			logger.info("Instantiating default CipherHandler implementation for operation - "
					+ AlgorithmNames.serverDataCipher);
			handlers.put(AlgorithmNames.serverDataCipher,
					new ExternalCipherHandler(config));
		}
		if (operations.contains(AlgorithmNames.passwordCipher)) {
			logger.info("Instantiating default CipherHandler implementation for operation - "
					+ AlgorithmNames.passwordCipher);
			// Unlike the server data cipher, this handler is built without the configuration.
			handlers.put(AlgorithmNames.passwordCipher,
					new PbkdfCipherHandler());
		}
		return handlers;
	}

	/**
	 * Gets the hash implementations
	 * @return map of hash implementations
	 */
	@Override
	public Map<String, ByteTransform> getTransforms() {
		Map<String, ByteTransform> handlers = new HashMap<>();
		if (operations.contains(AlgorithmNames.dataHash)	) {
			logger.info("Instantiating default data hash implementation for operation - "
					+ AlgorithmNames.dataHash);
			handlers.put(AlgorithmNames.dataHash, new DefaultHashHandler());
		}
		return handlers;
	}

	/**
	 * Gets the HMAC implementations
	 * @return map of HMAC implementations
	 */
	@Override
	public Map<String, Object> getAttributes() {
		// Values are typed as Object, so code that reads the HMAC entry from CryptoEngine's map
		// must cast it to DerivedKeyHolder.
		Map<String, Object> handlers = new HashMap<>();
		if (operations.contains(AlgorithmNames.hmac)) {
			logger.info("Instantiating default HMAC implementation for operation - "
					+ AlgorithmNames.hmac);
			handlers.put(AlgorithmNames.hmac, new DerivedKeyHolder(config));
		}
		return handlers;
	}
}
