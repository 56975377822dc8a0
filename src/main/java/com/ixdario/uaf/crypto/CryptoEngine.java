package com.ixdario.uaf.crypto;

import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.crypto.spi.AlgorithmRegistry;
import com.ixdario.uaf.crypto.spi.KeyFormat;
import com.ixdario.uaf.crypto.spi.SignatureAlgorithm;
import com.ixdario.uaf.crypto.spi.support.AlgorithmNames;
import com.ixdario.uaf.crypto.spi.support.ByteTransform;
import com.ixdario.uaf.crypto.spi.support.CertificateValidator;
import com.ixdario.uaf.crypto.spi.support.DataCipher;
import com.ixdario.uaf.crypto.internal.keyformat.EccX962RawKeyFormat;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides various cryptographic services requested by the rest of the
 * framework
 */
@Singleton
public class CryptoEngine {
	private static final Logger logger = LogManager
			.getLogger(CryptoEngine.class);
	/**
	 * Each map keeps the first entry registered for a key. The custom plug-in is loaded in the
	 * constructor, before the default plug-in is loaded in initialize(), so the custom plug-in's
	 * entries take precedence.
	 */
	private Map<Integer, SignatureAlgorithm> authAlgorithmSuites = new HashMap<>();
	private Map<Integer, KeyFormat> keyFormats = new HashMap<>();
	private Map<String, DataCipher> cipherHandlers = new HashMap<>();
	private Map<String, Object> hmacHandlers = new HashMap<>();
	private Map<String, ByteTransform> hashHandlers = new HashMap<>();
	/**
	 * Stays null until some registry supplies a non-null validator.
	 */
	private CertificateValidator attestationCertHandler = null;
	private CryptoConfig cryptoConfig = null;

	/**
	 * Constructs an instance of crypto engine with the given configurations
	 * 
	 * @param cryptoConfig
	 *            the crypto configurations
	 */
	@Inject
	public CryptoEngine(CryptoConfig cryptoConfig) {
		logger.info("Creating instance of CryptoEngine");

		if (cryptoConfig == null) {
			String message = "CryptoConfig instance cannot be null.";
			logger.error(message);
			throw new UAFRuntimeException(message);
		}

		this.cryptoConfig = cryptoConfig;
		
		// Providers are added first so they are already registered when the custom plug-in is
		// created and loads its properties.
		loadProviders();

		// Only custom entries exist after construction. Cipher, hash and HMAC handlers from the
		// default plug-in appear only after initialize().
		loadCustomPlugin(cryptoConfig.getCryptoCustomProperties());
	}

	/**
	 * Synchronized so concurrent calls cannot both see the same operation as missing. Only
	 * operations not yet registered go to the default plug-in, so repeated calls add only what is
	 * still missing. A null list fails at toArray().
	 */
	public synchronized void initialize(List<String> operations) {
		logger.debug(
				"Allowed Operations to be used in the initialization - {}",
				new Object[] { Arrays.toString(operations.toArray()) });
		List<String> missingOperations = filterMissingOperations(operations);
		loadDefaultPlugin(missingOperations, cryptoConfig);
	}

	private void loadDefaultPlugin(List<String> missingOperations,
			CryptoConfig cryptoConfig) {
		DefaultCryptoPlugin defaultCrypto = new DefaultCryptoPlugin(
				missingOperations, cryptoConfig);
		loadPlugin(defaultCrypto);
	}

	private void loadPlugin(AlgorithmRegistry cryptoService) {
		logger.info("BEGIN - Loading CryptoService class - {}",
				new Object[] { cryptoService.getClass().toString() });
		registerHandlers(cryptoService);
		registerAuthAlgorithmSuites(cryptoService);
		registerKeyFormats(cryptoService);
		logger.info("END - Loading CryptoService class - {}",
				new Object[] { cryptoService.getClass().toString() });
	}

	/**
	 * Only the four names checked here can be filled in by the default plug-in. Other names in
	 * operations are ignored. An operation that is not requested is never added, even if no
	 * handler exists for it.
	 */
	private List<String> filterMissingOperations(List<String> operations) {
		List<String> missingOperations = new ArrayList<>();

		if (!cipherHandlers.containsKey(AlgorithmNames.serverDataCipher)
				&& operations.contains(AlgorithmNames.serverDataCipher)) {
			logger.info(
					"There is no custom CipherHandler implementation for operation - {}",
					new Object[] { AlgorithmNames.serverDataCipher });
			missingOperations.add(AlgorithmNames.serverDataCipher);
		}

		if (!cipherHandlers.containsKey(AlgorithmNames.passwordCipher)
				&& operations.contains(AlgorithmNames.passwordCipher)) {
			logger.info(
					"There is no custom CipherHandler implementation for operation - {}",
					new Object[] { AlgorithmNames.passwordCipher });
			missingOperations.add(AlgorithmNames.passwordCipher);
		}

		if (!hashHandlers.containsKey(AlgorithmNames.dataHash)
				&& operations.contains(AlgorithmNames.dataHash)) {
			logger.info(
					"There is no custom data hash implementation for operation - {}",
					new Object[] { AlgorithmNames.dataHash });
			missingOperations.add(AlgorithmNames.dataHash);
		}

		if (!hmacHandlers.containsKey(AlgorithmNames.hmac)
				&& operations.contains(AlgorithmNames.hmac)) {
			logger.info(
					"There is no custom HMAC implementation for operation - {}",
					new Object[] { AlgorithmNames.hmac });
			missingOperations.add(AlgorithmNames.hmac);
		}

		return missingOperations;
	}

	/**
	 * A null source map is skipped. A key already in dest keeps its handler, so an earlier
	 * registry cannot be overridden by a later one.
	 */
	private <K, T> void mergeHandlers(Map<K, T> from, Map<K, T> dest,
			String operationName) {
		if (from == null) {
			return;
		}
		for (K op : from.keySet()) {
			if (!dest.containsKey(op)) {
				logger.info("{} implementation with operation - {}",
						new Object[] { operationName, op });
				dest.put(op, from.get(op));
			}
		}
	}

	/**
	 * Gets the key format with the given identifier
	 * 
	 * @param keyFormat
	 *            the key format identifier
	 * @return the key format
	 */
	public KeyFormat getKeyFormat(int keyFormat) {
		// Throws the unchecked CryptoRuntimeException for a format that no registry supplied.
		KeyFormat uafKeyFormat = keyFormats.get(keyFormat);
		if (uafKeyFormat == null) {
			String message = "Unsupported key format - " + keyFormat;
			logger.error(message);
			throw new CryptoRuntimeException(message);
		}
		logger.info("{} uafKeyFormat getName", new Object[] { uafKeyFormat.getName() });
		return uafKeyFormat;
	}

	/**
	 * Loads the configured custom plug-in
	 * 
	 * @param properties
	 *            the properties passed to the plug-in
	 */
	private void loadCustomPlugin(Properties properties) {
		String className = cryptoConfig.getCryptoCustomClassName();

		// The module default for this setting is a single space, which trims to empty, so by
		// default no custom plug-in is loaded.
		if ((className == null) || (className.trim().isEmpty())) {
			return;
		}

		AlgorithmRegistry registry = null;
		try {
			// The class needs a public no-argument constructor and must implement
			// AlgorithmRegistry. A cast failure is caught below like any other error.
			registry = (AlgorithmRegistry) Class.forName(className)
					.getConstructor().newInstance();
			logger.info("Using custom crypto plugin implementation : "
					+ registry.getClass().getName());
			registry.loadProperties(properties);
			loadPlugin(registry);
		} catch (Exception ex) {
			String message = "Failed to load the custom crypto service class";
			logger.error("{} - {} due to exception - {}", new Object[] {
					message, className, ex.getMessage() });
			// Any failure here aborts construction of the engine, so startup fails rather than
			// silently falling back to the default plug-in.
			throw new UAFRuntimeException(message, ex);
		}
	}

	private void registerAuthAlgorithmSuites(AlgorithmRegistry registry) {
		List<SignatureAlgorithm> algoSuites = registry.getSignatureAlgorithms();
		if (algoSuites == null || algoSuites.isEmpty()) {
			return;
		}

		for (SignatureAlgorithm algoSuite : algoSuites) {
			registerAuthAlgorithmSuite(algoSuite);
		}
	}

	private void registerAuthAlgorithmSuite(SignatureAlgorithm algoSuite) {
		// The first registry to offer a suite id keeps it. An unsupported suite is not stored, so
		// a later registry can still supply that id.
		if (!authAlgorithmSuites.containsKey(algoSuite.getSuite())) {
			logger.info(
					"Loading UAFAuthAlgorithmSuite with algorithm suite - {} and name - {}",
					new Object[] { algoSuite.getSuite(), algoSuite.getName() });

			if (algoSuite.isSupported()) {
				authAlgorithmSuites.put(algoSuite.getSuite(), algoSuite);
			} else {
				logger.error(
						"Initialization failed for UAF Auth Algorithm - {} with name - {}."
								+ "Hence this algorithm will be unavailable on the server.",
						new Object[] { algoSuite.getSuite(),
								algoSuite.getName() });
			}
		}
	}

	private void registerKeyFormats(AlgorithmRegistry registry) {
		List<KeyFormat> keyFormats = registry.getKeyFormats();
		if (keyFormats == null || keyFormats.isEmpty()) {
			return;
		}
		for (KeyFormat keyFormat : keyFormats) {
			int formatId = keyFormat.getFormat();

			// The first registry to offer a format id keeps it, as with algorithm suites.
			if (!this.keyFormats.containsKey(formatId)) {
				logger.info(
						"Loading UAFKeyFormat with key format - {} and name - {}",
						new Object[] { formatId, keyFormat.getName() });
				this.keyFormats.put(formatId, keyFormat);
			}
		}
	}

	private void registerHandlers(AlgorithmRegistry registry) {
		logger.info("Loading CipherHandler implementations -  ");
		mergeHandlers(registry.getCiphers(), cipherHandlers,
				"Loading CipherHandler ");

		logger.info("Loading HashHandler implementations -  ");
		mergeHandlers(registry.getTransforms(), hashHandlers,
				"Loading HashHandler ");

		logger.info("Loading HMACHandler implementations -  ");
		mergeHandlers(registry.getAttributes(), hmacHandlers,
				"Loading HMACHandler ");

		// The validator comes from the first registry that returns a non-null one.
		if (attestationCertHandler == null) {
			logger.info(
					"AttestationCertHandler implementation provided by {} will be used.",
					new Object[] { registry.getClass().toString() });
			attestationCertHandler = registry.getCertificateValidator();
		}
	}

	/**
	 * Verifies a given signature using the parameters supplied.
	 * 
	 * @param keyFormat
	 *            key format
	 * @param publicKey
	 *            public key
	 * @param authAlgoSuite
	 *            authentication algorithm suite
	 * @param signedData
	 *            the data that was signed
	 * @param signature
	 *            the signature to verify
	 * @return <code>true</code> if the signature corresponds to the data (signed with the private key corresponding to
	 *         the given public key), <code>false</code> otherwise.
	 */
	public boolean verifySignature(int keyFormat, byte[] publicKey,
			int authAlgoSuite, byte[] signedData, byte[] signature) {
		logger.debug(
				"Veriying signature using keyFormat - {} and algoSuite - {}",
				new Object[] { keyFormat, authAlgoSuite });
		// The suite is resolved first, so an unknown suite fails before the key bytes are parsed.
		SignatureAlgorithm algoSuite = getAuthAlgorithmSuite(authAlgoSuite);

		logger.debug("PublicKey begin");
		PublicKey publicKeyInstance = null;
		// For suite 1 the keyFormat argument is ignored. The key is always parsed as raw X9.62
		// ECC, bypassing the registered key formats.
		if (authAlgoSuite == 1) {
			KeyFormat formatobj = new EccX962RawKeyFormat();
			publicKeyInstance = formatobj.toPublicKey(publicKey, authAlgoSuite);
		} else {
			KeyFormat format = getKeyFormat(keyFormat);
			publicKeyInstance = format.toPublicKey(publicKey, authAlgoSuite);
		}
		logger.debug("PublicKey end verifySignature start");
		return algoSuite.verifySignature(publicKeyInstance, signedData,
				signature);
	}

	/**
	 * Gets the authentication algorithm suite with the given identifier
	 * 
	 * @param authAlgorithmSuite
	 *            the identifier of the authentication algorithm suite
	 * @return the authentication algorithm suite
	 */
	@SneakyThrows
	public SignatureAlgorithm getAuthAlgorithmSuite(int authAlgorithmSuite) {
		SignatureAlgorithm algorithmSuite = authAlgorithmSuites
				.get(authAlgorithmSuite);
		if (algorithmSuite == null) {
			String message = "Unsupported signing algorithm - "
					+ authAlgorithmSuite;
			logger.error(message);
			throw new CryptoException(UAFErrorCode.PROTOCOL_ALGORITHM_NOT_FOUND, message);
		}
		return algorithmSuite;
	}

	/**
	 * Gets the cipher handler implementation loaded by the crypto engine for
	 * the server data encryption.
	 * 
	 * @return DataCipher instance.
	 */
	public DataCipher getServerDataCipherHandler() {
		DataCipher handler = cipherHandlers.get(AlgorithmNames.serverDataCipher);
		if (handler == null) {
			// Reached when the operation was not passed to initialize() and the custom plug-in did
			// not supply it.
			throw new UAFRuntimeException("CipherHandler implementation is not found for server data.");
		}
		return handler;
	}

	/**
	 * Gets the cipher handler implementation loaded by the crypto engine for
	 * the encryption of the password used for generating the key for database.
	 * 
	 * @return DataCipher instance.
	 */
	public DataCipher getDatabasePasswordCipherHandler() {
		DataCipher handler = cipherHandlers.get(AlgorithmNames.passwordCipher);
		if (handler == null) {
			throw new UAFRuntimeException("CipherHandler implementation is not found for database password.");
		}
		return handler;
	}

	/**
	 * Gets the data hash implementation loaded by the crypto engine for
	 * the data hashing.
	 * 
	 * @return ByteTransform instance.
	 */
	public ByteTransform getDataHashHandler() {
		ByteTransform handler = hashHandlers.get(AlgorithmNames.dataHash);
		if (handler == null) {
			throw new UAFRuntimeException("HashHandler implementation is not found for data hashing.");
		}
		return handler;
	}

	/**
	 * Verifies if the given signature is signed with someone who possesses the
	 * private key corresponding to the certificate
	 * 
	 * @param authAlgorithmSuite
	 *            the authentication algorithm suite used in the signing
	 * @param cert
	 *            the certificate to be used
	 * @param signedData
	 *            the data that was signed
	 * @param signature
	 *            the signature that was used
	 * @return true if the signature verifies with the certificate's public key
	 */
	public boolean verifyCertificateSignature(int authAlgorithmSuite,
			Certificate cert, byte[] signedData, byte[] signature) {
		return getAuthAlgorithmSuite(authAlgorithmSuite).verifySignature(
				cert.getPublicKey(), signedData, signature);
	}

	/**
	 * Gets the certificate validation handler implementation loaded by the crypto engine
	 *
	 * @return CertificateValidator instance.
	 */
	public CertificateValidator getAttestationCertHandler() {
		// May return null if no registry has supplied a validator yet, for example before
		// initialize().
		return attestationCertHandler;
	}

	/**
	 * Loads the configured JCE providers. Supports multiple providers
	 * configured as comma separated values.
	 */
	private void loadProviders() {
		String jceProvider = cryptoConfig.getJceProviders();
		if (jceProvider == null || jceProvider.trim().isEmpty()) {
			return;
		}

		try {
			// Entries are not trimmed, so spaces around a comma become part of the class name.
			// Each provider is appended at the lowest priority by Security.addProvider. A class
			// that is not a Provider throws a ClassCastException, which is not caught below.
			String[] providers = jceProvider.split(",");
			if (providers != null && providers.length != 0) {
				for (String provider : providers) {
					Security.addProvider((Provider) Class.forName(provider)
							.newInstance());
				}
			}
		} catch (ClassNotFoundException ex) {
			throwInitError("Provider Class not found - ", ex);
		} catch (InstantiationException ex) {
			throwInitError("Error while instantiating Providers class - ", ex);
		} catch (IllegalAccessException ex) {
			throwInitError("Invalid Access for Providers class - ", ex);
		}

		logger.info("Providers added successfully.");
	}

	/**
	 * Always throws. The log line and the exception carry the same message.
	 */
	private void throwInitError(String message, Exception ex) {
		logger.error("{} {}", new Object[] { message, ex.getMessage() });
		throw new UAFRuntimeException(message, ex);
	}
}
