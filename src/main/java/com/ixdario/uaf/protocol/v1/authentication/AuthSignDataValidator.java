/*
 * Verifies the signed data of one authentication assertion against a registered authenticator:
 * AAID, signature algorithm, sign counter, the hash of the final challenge and, in transaction
 * mode, the transaction text hash. The metadata is cached at construction, and Guice supplies a
 * CryptoEngine through member injection in the constructor. Each failed check logs and throws
 * AuthAssertionException. An authenticator version lower than the metadata version only logs a
 * warning.
 */
package com.ixdario.uaf.protocol.v1.authentication;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.crypto.CryptoEngine;
import com.ixdario.uaf.crypto.sm.SM3Utils;
import com.ixdario.uaf.protocol.v1.processor.TransactionBuilder;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.uaf.protocol.v1.schema.SignData;
import com.ixdario.uaf.protocol.v1.validation.Validator;
import com.ixdario.util.Convert;
import com.ixdario.util.TextUtil;
import com.google.inject.Inject;

import java.util.Arrays;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthSignDataValidator implements Validator<SignData> {
	private static final Logger logger = LogManager.getLogger(AuthSignDataValidator.class);

	private Authenticator authenticator;
	private AuthenticatorSpec authenticatorSpec;
	private String finalChallenge;
	private ServerData serverData;

	public AuthSignDataValidator(Authenticator authenticator, String finalChallenge,
                                 ServerData serverData) {
		super();
		this.authenticator = authenticator;
		this.authenticatorSpec = authenticator.getMetadata();
		this.finalChallenge = finalChallenge;
		this.serverData = serverData;
        // Runs after the fields are set so that the setter-injected cryptoEngine is present before
        // validate. Without it cryptoEngine stays null, and the non-certificate hash branch fails
        // inside the try below and is reported as an invalid assertion.
        GuiceUtil.getProcessorInjector().injectMembers(this);
	}

	private CryptoEngine cryptoEngine;

	@Inject
	public void setCryptoEngine(CryptoEngine cryptoEngine) {
		this.cryptoEngine = cryptoEngine;
	}

	@Override
	@SneakyThrows
	public void validate(SignData signData) {
		// The stored AAID is compared in its formatted string form. A null AAID in the signed data
		// always fails.
		String authenticatorAAID = authenticator.getAAID().format();
		String signDataAAID = signData.getAAID();
		if (signDataAAID == null || !authenticatorAAID.equals(signDataAAID)) {
			failValidation("AAID value in signed data [" + signDataAAID
					+ "] doesn't matches with the value in spec[" + authenticatorAAID + "]",
                    UAFErrorCode.PROTOCOL_AAID_VALIDATION_FAILED);
		}

        // A lower version is only logged, and validation continues.
        if (signData.getAuthenticatorVersion() < this.authenticatorSpec.getAuthenticatorVersion()) {
            String msg = "Authenticator[" + signDataAAID + "] version should be greater than or equal to ["
                    + this.authenticatorSpec.getAuthenticatorVersion() + "].";
            logger.warn(msg);
        }

        int signAlgorithm = signData.getSignAlgorithm();
		// The algorithm read here also picks the hash suite below, so it must match the metadata
		// first.
		if (signAlgorithm != this.authenticatorSpec.getAlgorithm()) {
			failValidation("Invalid auth algorithm[" + signAlgorithm
					+ "] for authenticator[" + this.authenticatorSpec.getAAID() + "]",
                    UAFErrorCode.PROTOCOL_ALGORITHM_NOT_FOUND);
		}

		// The signed counter must be greater than the stored one: with stored 5, signed 6 passes and
		// 5 or 4 fail. Both zero means the authenticator keeps no counter.
		int signCounter = signData.getSignCounter();
		int dbSignCounter = this.authenticator.getSignCounter();
		if (signCounter == 0 && dbSignCounter == 0) {
			logger.debug("Sign counter is not supported by Authenticator with AAID[{}]",
					this.authenticator.getAAID().format());
		} else if (signCounter <= dbSignCounter) {
			failValidation("Sign counter value["+signCounter+"] is not incremented from DB value["+dbSignCounter+"]",
					UAFErrorCode.PROTOCOL_INVALID_SIGN_COUNTER);
		}

		try {
			byte bFinalChallenge[] = null;
			// Certificate-based auth types hash with SM3, others with the authenticator's algorithm
			if (TextUtil.isNotBlank(authenticatorSpec.getAuthType()) && authenticatorSpec.getAuthType()
					.compareTo(Constants.AuthType.CERT_FINGERPRINT.getAuthType()) >= 0) {
				// Auth types are compared as strings with compareTo, so any type that sorts at or
				// after the certificate type takes this branch.
				bFinalChallenge = SM3Utils.doSM3Hash(Convert.toUtf8(finalChallenge));
			} else {
				bFinalChallenge = cryptoEngine.getAuthAlgorithmSuite(signAlgorithm)
						.hash(Convert.toUtf8(finalChallenge));
			}
			byte[] bSignFCP = signData.getHashedFinalChallenge();
			// Arrays.equals returns false when the signed hash is null and the computed one is
			// not, so a missing hash fails.
			if (!Arrays.equals(bSignFCP, bFinalChallenge)) {
				failValidation("Failed to validate the FCP hash.",
						UAFErrorCode.PROTOCOL_FCP_HASH_VALIDATION_FAILED);
			}
		} catch (Exception e) {
			// The catch also traps the AuthAssertionException that failValidation throws just
			// above. An FCP hash mismatch therefore reaches the caller as
			// PROTOCOL_INVALID_AUTH_ASSERTION, and the FCP hash code only appears in the log.
			logger.error(UAFErrorCode.PROTOCOL_FCP_HASH_VALIDATION_FAILED.toString(), e);
			throw new AuthAssertionException(UAFErrorCode.PROTOCOL_INVALID_AUTH_ASSERTION);
		}

		// Only transaction mode checks the transaction hash. The hash is Base64-encoded and looked
		// up in the server data through TransactionBuilder.
		if (signData.getAuthenticationMode() == Constants.AuthenticationMode.TXN_MODE.getValue()) {
			byte bHashedTransaction[] = signData.getTransactionTextHash();

			if (!TransactionBuilder.hasTransactionHash(Convert.toBase64(bHashedTransaction),
					serverData)) {
				failValidation("Failed to validate the hash of transaction content.",
						UAFErrorCode.PROTOCOL_TXN_HASH_VALIDATION_FAILED);
			}
		}
	}

	/**
	 * Always throws after logging, so a call to it ends validate.
	 */
	@SneakyThrows
	void failValidation(String message, UAFErrorCode errorCode) {
		logger.error(message);
		throw new AuthAssertionException(errorCode);
	}
}
