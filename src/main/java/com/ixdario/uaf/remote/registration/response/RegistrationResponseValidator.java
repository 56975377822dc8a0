package com.ixdario.uaf.remote.registration.response;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.registration.RegistrationBaseException;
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

/**
 * A default validator for Registration Response. This validator makes use of OperationHeaderValidator and FinalChallengeValidator to validate the field in Registration response and complete validation
 */
public class RegistrationResponseValidator implements Validator<RegistrationResponse> {
	private static final Logger logger = LogManager.getLogger(RegistrationResponseValidator.class);
	List<Validator<?>> validators = new ArrayList();

	public RegistrationResponseValidator(ServerConfig serverConfig, Constants.Operation operation, String challenge) {
		validators.add(new OperationHeaderValidator(serverConfig, operation, challenge));
		validators.add(new FinalChallengeValidator(serverConfig, challenge));
	}
	/**
	 * validate a registration response from client.
	 * following is the steps followed by default validation
	 * <ol>
	 * 	<li>operation header is present in response</li>
	 * 	<li>FCP is present in response</li>
	 * 	<li>registration assertion is present in response</li>
	 *  <li>server challenge is present in FCP</li>
	 *  <li>operation header validation</li>
	 *  <li>FCP validation. refer FinalChallengeValidator</li>
	 * </ol>
	 * 
	 * Subclass <code>RegistrationResponseValidator</code> if more steps are needed.
	 * 
	 * @param response {@link RegistrationResponse} given by client.
	 */
	@Override
	@SneakyThrows
	public void validate(RegistrationResponse response) {
		if (response.getOperationHeader() == null) {
			logger.error("OperationHeader is not present in Reg response, rejecting the response.");
			throw new RegistrationBaseException(UAFErrorCode.PROTOCOL_HEADER_VALIDATION_FAILED);
		}
		if (TextUtil.isBlank(response.getFCPBase64())) {
			logger.error("FinalChallengeParams is not present in Reg response, rejecting the response.");
			throw new RegistrationBaseException(UAFErrorCode.PROTOCOL_FCP_VALIDATION_FAILED);
		}
		if (response.getRegistration() == null)
		{
			logger.error("AuthenticatorRegistration is not present in Reg response, rejecting the response.");
			throw new RegistrationBaseException(UAFErrorCode.PROTOCOL_INVALID_REG_ASSERTION);
		}
		ServerChallenge serverChallenge = response.getFinalChallengeParams().getServerChallenge();
		if (serverChallenge == null) {
			logger.error("FCP ServerChallenge is not present in Reg response, rejecting the response.");
			throw new RegistrationBaseException(UAFErrorCode.PROTOCOL_CHALLENGE_VALIDATION_FAILED);
		}

		for (Validator<?> validator : validators){
			try {
				if(validator instanceof OperationHeaderValidator){
					((OperationHeaderValidator) validator).setServerChallenge(serverChallenge);
					((OperationHeaderValidator) validator).validate(response.getOperationHeader());
				} else if(validator instanceof FinalChallengeValidator){
					((FinalChallengeValidator) validator).validate(response.getFinalChallengeParams());
				}

			} catch(UAFProtocolException ex){
				logger.error("Failed to validated Reg response",ex);
				throw new RegistrationBaseException(ex.getErrorCode());
			}
		}
	}
}
