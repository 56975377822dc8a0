/*
 * Validates one authentication assertion against the stored authenticator's metadata, then passes
 * its signed data to AuthSignDataValidator with the final challenge and server data held since
 * construction. Checks run in order. The first failure logs a message and throws
 * AuthAssertionException with its own error code, so a later check only runs on input that passed
 * the earlier ones.
 */
package com.ixdario.uaf.protocol.v1.authentication;

import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.ASMSignResponse;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationAssertion;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.uaf.protocol.v1.schema.SignData;
import com.ixdario.uaf.protocol.v1.validation.Validator;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthAssertionValidator implements Validator<AuthenticationAssertion> {
	private static final Logger logger = LogManager.getLogger(AuthAssertionValidator.class);

	private Authenticator authenticator;
	private String finalChallenge;
	private ServerData serverData;

	public AuthAssertionValidator(Authenticator authenticator, String finalChallenge,
                                  ServerData serverData) {
		super();
		this.authenticator = authenticator;
		this.finalChallenge = finalChallenge;
		this.serverData = serverData;
	}

	@Override
	public void validate(AuthenticationAssertion authenticationAssertion) {
		// Check assertion scheme
		String signDataAssertionScheme = authenticationAssertion.getSignDataScheme();
		String metaDataAssertionScheme = this.authenticator.getMetadata().getAssertionScheme();
		// A null scheme from the assertion fails at once. Because equals is called on the received
		// value, a null metadata scheme also fails the check.
		if (signDataAssertionScheme == null
				|| !signDataAssertionScheme.equals(metaDataAssertionScheme)) {
			failValidation("Auth sign assertion scheme[" + signDataAssertionScheme
					+ "] doesn't macthes with metadata[" + metaDataAssertionScheme + "]",
                    UAFErrorCode.PROTOCOL_ASSERTION_SCHEME_INVALID);
		}
		ASMSignResponse authenticatorResponse = authenticationAssertion.getSignResponse();
		if (authenticatorResponse == null) {
			failValidation(
					"Authenticator signed response is missing, rejecting the Auth response",
                    UAFErrorCode.PROTOCOL_SIGNDATA_VALIDATION_FAILED);
		}

		// Reached only with a non-null response, because failValidation never returns normally.
		SignData signData = authenticatorResponse.getSignData();

		// A new sign-data validator is built on each call, and it gets its crypto engine by member
		// injection in its constructor.
		AuthSignDataValidator authSignDataValidator = new AuthSignDataValidator(authenticator, finalChallenge, serverData);
		authSignDataValidator.validate(signData);
	}

	/**
	 * Logs and then always throws, so callers can treat a call to it as the end of validation.
	 */
	@SneakyThrows
	void failValidation(String message, UAFErrorCode errorCode) {
		logger.error(message);
		throw new AuthAssertionException(errorCode);
	}
}
