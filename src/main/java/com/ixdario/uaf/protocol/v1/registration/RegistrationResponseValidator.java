/*
 * Checks the outer registration response before any assertion is examined. It requires an
 * operation header, a non-blank encoded final challenge params, at least one assertion and a
 * server challenge, then runs the header and final-challenge validators built at construction. The
 * server challenge from the params is set on the header validator just before it runs. Every
 * failure is thrown as RegistrationBaseException, and errors from the delegated validators keep
 * their error code.
 */
package com.ixdario.uaf.protocol.v1.registration;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.RegistrationResponse;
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

public class RegistrationResponseValidator implements Validator<RegistrationResponse> {
	private static final Logger logger = LogManager.getLogger(RegistrationResponseValidator.class);
	/**
	 * Holds the header validator first and the final-challenge validator second. The loop
	 * dispatches only on these two types, so any other validator added here would not be run.
	 */
	List<Validator<?>> validators = new ArrayList<Validator<?>>();

	public RegistrationResponseValidator(ServerConfig serverConfig, Constants.Operation operation, String appKey) {
		validators.add(new OperationHeaderValidator(serverConfig, operation, appKey));
		validators.add(new FinalChallengeValidator(serverConfig, appKey));
	}

	@Override
	@SneakyThrows
	public void validate(RegistrationResponse regsitrationResponse) {
		if (regsitrationResponse.getOperationHeader() == null) {
			logger.error("OperationHeader is not present in Reg response, rejecting the response.");
			throw new RegistrationBaseException(UAFErrorCode.PROTOCOL_HEADER_VALIDATION_FAILED);
		}

		// A null or blank encoded string rejects the response before getFinalChallengeParams is
		// called below.
		if (TextUtil.isBlank(regsitrationResponse.getFCPBase64())) {
			logger.error("FinalChallengeParams is not present in Reg response, rejecting the response.");
			throw new RegistrationBaseException(UAFErrorCode.PROTOCOL_FCP_VALIDATION_FAILED);
		}

		// Only presence is checked; the assertions are not validated in this class.
		if (regsitrationResponse.getAssertions() == null || regsitrationResponse.getAssertions().isEmpty()) {
			logger.error(
					"AuthenticatorRegistrationAssertion is not present in Reg response, rejecting the response.");
			throw new RegistrationBaseException(UAFErrorCode.PROTOCOL_INVALID_REG_ASSERTION);
		}
		

        ServerChallenge serverChallenge = regsitrationResponse.getFinalChallengeParams().getServerChallenge();
        if (serverChallenge == null) {
            logger.error(
                    "FCP ServerChallenge is not present in Reg response, rejecting the response.");
            throw new RegistrationBaseException(UAFErrorCode.PROTOCOL_CHALLENGE_VALIDATION_FAILED);
        }

		// List order makes header errors take precedence over final-challenge errors.
		for (Validator<?> validatorTmp : validators) {
			try {
				if (validatorTmp instanceof OperationHeaderValidator) {
					((OperationHeaderValidator) validatorTmp).setServerChallenge(serverChallenge);
					
					((OperationHeaderValidator) validatorTmp)
							.validate(regsitrationResponse.getOperationHeader());
				} else if (validatorTmp instanceof FinalChallengeValidator) {
					((FinalChallengeValidator) validatorTmp)
							.validate(regsitrationResponse.getFinalChallengeParams());
				}
			} catch (UAFProtocolException e) {
				logger.error("Failed to validated Reg response", e);
				// Only the error code survives. The cause is logged above, not chained.
				throw new RegistrationBaseException(e.getErrorCode());
			}
		}
	}
}
