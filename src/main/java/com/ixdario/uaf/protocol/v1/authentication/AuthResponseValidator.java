/*
 * Checks the outer authentication response before any assertion is examined. It requires an
 * operation header, a non-blank encoded final challenge params, at least one assertion and a
 * server challenge, then runs the header and final-challenge validators built at construction. The
 * server challenge taken from the params is set on the header validator just before it runs, so
 * the header is checked against that challenge. A UAFProtocolException from either delegated
 * validator is rethrown as AuthException with the same error code.
 */
package com.ixdario.uaf.protocol.v1.authentication;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationResponse;
import com.ixdario.uaf.protocol.v1.schema.ServerChallenge;
import com.ixdario.uaf.protocol.v1.validation.FinalChallengeValidator;
import com.ixdario.uaf.protocol.v1.validation.OperationHeaderValidator;
import com.ixdario.uaf.protocol.v1.validation.UAFProtocolException;
import com.ixdario.uaf.protocol.v1.validation.Validator;
import com.ixdario.uaf.server.ServerConfig;
import com.ixdario.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthResponseValidator implements Validator<AuthenticationResponse> {
	private static final Logger logger = LogManager.getLogger(AuthResponseValidator.class);
	/**
	 * Holds the header validator first and the final-challenge validator second. The loop below
	 * dispatches only on these two types, so any other validator added here would not be run.
	 */
	List<Validator<?>> validators = new ArrayList<Validator<?>>();

	public AuthResponseValidator(ServerConfig serverConfig, Constants.Operation operation, String appKey) {
		validators.add(new OperationHeaderValidator(serverConfig, operation, appKey));
		validators.add(new FinalChallengeValidator(serverConfig, appKey));
	}

	@Override
	@SneakyThrows
	public void validate(AuthenticationResponse authenticationResponse) {
		if (authenticationResponse.getOperationHeader() == null) {
			logger.error("OperationHeader is not present in Auth response, rejecting the response.");
			throw new AuthException(UAFErrorCode.PROTOCOL_HEADER_VALIDATION_FAILED);
		}

		// A null or blank encoded string rejects the response before getFinalChallengeParams is
		// called further down.
		if (TextUtil.isBlank(authenticationResponse.getFCPBase64())) {
			logger.error("FinalChallengeParams is not present in Auth response, rejecting the response.");
			throw new AuthException(UAFErrorCode.PROTOCOL_FCP_VALIDATION_FAILED);
		}

		// Only presence is checked here; the assertions themselves are not validated in this
		// class.
		if (authenticationResponse.getAuthenticatorAssertions() == null
				|| authenticationResponse.getAuthenticatorAssertions().isEmpty()) {
			logger.error(
					"AuthenticatorRegistrationAssertion is not present in Auth response, rejecting the response.");
			throw new AuthException(UAFErrorCode.PROTOCOL_INVALID_AUTH_ASSERTION);
		}

		ServerChallenge serverChallenge = authenticationResponse.getFinalChallengeParams().getServerChallenge();
		if (serverChallenge == null) {
			logger.error(
					"FCP ServerChallenge is not present in Auth response, rejecting the response.");
			throw new AuthException(UAFErrorCode.PROTOCOL_CHALLENGE_VALIDATION_FAILED);
		}

		// Validators run in list order, so a header error is reported before any final-challenge
		// error.
		for (Validator<?> validatorTmp : validators) {
			try {
				if (validatorTmp instanceof OperationHeaderValidator) {
					((OperationHeaderValidator) validatorTmp).setServerChallenge(serverChallenge);

					((OperationHeaderValidator) validatorTmp)
							.validate(authenticationResponse.getOperationHeader());
				} else if (validatorTmp instanceof FinalChallengeValidator) {
					((FinalChallengeValidator) validatorTmp)
							.validate(authenticationResponse.getFinalChallengeParams());
				}
			} catch (UAFProtocolException e) {
				logger.error("Failed to validated Auth response", e);
				// Only the error code is carried over. The original exception is logged above but
				// not chained.
				throw new AuthException(e.getErrorCode());
			}
		}
	}
}
