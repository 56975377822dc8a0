/*
 * Validates one registration assertion. The scheme must equal the metadata's assertion scheme, the
 * authenticator response must be present, its attestation type must be one the metadata lists, and
 * key registration data must exist. The key registration data then goes to a new
 * KeyRegistrationDataValidator with the same metadata and final challenge. Each failure found here
 * logs and throws RegistrationException with only an error code.
 */
package com.ixdario.uaf.protocol.v1.registration;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.ASMRegResponse;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.KeyRegistrationData;
import com.ixdario.uaf.protocol.v1.schema.RegistrationAssertion;
import com.ixdario.uaf.protocol.v1.validation.Validator;

import java.util.List;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RegistrationAssertionValidator implements Validator<RegistrationAssertion> {
	private static final Logger logger = LogManager.getLogger(RegistrationAssertionValidator.class);
	private AuthenticatorSpec authenticatorSpec;
	private String finalChallenge;

	public RegistrationAssertionValidator(AuthenticatorSpec authenticatorSpec,
                                          String finalChallenge) {
		super();
		this.authenticatorSpec = authenticatorSpec;
		this.finalChallenge = finalChallenge;
	}

	@Override
	@SneakyThrows
	public void validate(RegistrationAssertion registrationAssertion) {
		String assertionScheme = registrationAssertion.getKeyRegistrationDataScheme();
		// A null received scheme fails at once. Because equals is called on the received value, a
		// null metadata scheme also fails.
		if (assertionScheme == null
				|| !assertionScheme.equals(this.authenticatorSpec.getAssertionScheme())) {
			logger.error("Registration Scheme should be[" + authenticatorSpec.getAssertionScheme()
					+ "] instead of[" + assertionScheme + "]");
			throw new RegistrationException(UAFErrorCode.PROTOCOL_ASSERTION_SCHEME_INVALID);
		}

		/* Devise get assertion response */
		ASMRegResponse authenticatorRegResponse = registrationAssertion.getAuthenticatorResponse();
		// A missing response is reported with the signature validation code, not the
		// invalid-assertion code.
		if (authenticatorRegResponse == null) {
			logger.error(
					"Authenticator Registration Assertion is missing, rejecting the Reg response");
			throw new RegistrationException(UAFErrorCode.PROTOCOL_SIGNATURE_VALIDATION_FAILED);
		}

		Constants.AttestationType attestationType = authenticatorRegResponse.getAttestationType();
		List<Constants.AttestationType> lstAttestType = this.authenticatorSpec.getAttestationTypesAsList();
		// A null attestation type fails before contains is called. The allowed list is read from
		// the metadata on each call.
		if (attestationType == null || !lstAttestType.contains(attestationType)) {
			logger.error((attestationType == null ? null : attestationType.getName())
					+ "] is not present in metadata for AAID[" + this.authenticatorSpec.getAAID()
					+ "]");
			throw new RegistrationException(UAFErrorCode.PROTOCOL_ATTESTATION_TYPE_NOT_FOUND);
		}

		KeyRegistrationData krd = authenticatorRegResponse.getKRD();
		if (krd == null) {
			logger.error("Key registration data is missing, rejecting the Reg response");
			throw new RegistrationException(UAFErrorCode.PROTOCOL_INVALID_REG_ASSERTION);
		}
		// Built per call, so it gets its own injected crypto engine and uses the final challenge
		// held here.
		KeyRegistrationDataValidator krdValidator = new KeyRegistrationDataValidator(authenticatorSpec, finalChallenge);
		krdValidator.validate(krd);
	}
}
