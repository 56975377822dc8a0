/*
 * Validates an authentication response in a fixed order. It first checks that the operation
 * header, the base64 final challenge params and their server challenge are present, then runs the
 * header validator and the final challenge validator. The server challenge found in the response
 * is handed to the header validator before that validator runs, so it holds state set on each
 * call. Each failure surfaces as an AuthException with a UAF error code.
 */
package com.ixdario.uaf.remote.authentication.response;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.authentication.AuthException;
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

/**
 * Validator class for Authentication response from client.
 * This class makes use of OperationHeaderValidator and FinalChallengeValidator for validation steps.
 */
public class AuthResponseValidator implements Validator<AuthenticationResponse> {
	private static final Logger logger = LogManager.getLogger(AuthResponseValidator.class);

	/**
	 * The header validator is added first, so header errors are reported before final challenge
	 * errors.
	 */
	List<Validator<?>> validators = new ArrayList();

	public AuthResponseValidator(ServerConfig serverConfig, Constants.Operation operation, String challenge) {
		validators.add(new OperationHeaderValidator(serverConfig, operation, challenge));
		validators.add(new FinalChallengeValidator(serverConfig, challenge));
	}
   
    @Override
    @SneakyThrows
    public void validate(AuthenticationResponse response) {
      if (response.getOperationHeader() == null) {
    	  logger.error("OperationHeader is not present in Auth response, rejecting the response.");
          throw new AuthException(UAFErrorCode.PROTOCOL_HEADER_VALIDATION_FAILED);
      }

      // Blank base64 params are rejected here, before the decoded params are read in the next
      // step.
      if (TextUtil.isBlank(response.getFCPBase64())) {
          logger.error("FinalChallengeParams is not present in Auth response, rejecting the response.");
          throw new AuthException(UAFErrorCode.PROTOCOL_FCP_VALIDATION_FAILED);
      }

      // Read once and reused: null rejects the response, otherwise it is passed to the header
      // validator.
      ServerChallenge serverChallenge = response.getFinalChallengeParams().getServerChallenge();
      if (serverChallenge == null) {
          logger.error("FCP ServerChallenge is not present in Auth response, rejecting the response.");
          throw new AuthException(UAFErrorCode.PROTOCOL_CHALLENGE_VALIDATION_FAILED);
      }
      for (Validator<?> validator : validators){
    	  try {
    		  // Sets this response's server challenge on the shared header validator right before
    		  // validating, so each call replaces the value set by the previous call.
    		  if(validator instanceof OperationHeaderValidator){
        		  ((OperationHeaderValidator) validator).setServerChallenge(serverChallenge);
        		  ((OperationHeaderValidator) validator).validate(response.getOperationHeader());
    		  } else if(validator instanceof FinalChallengeValidator){
    			  ((FinalChallengeValidator) validator).validate(response.getFinalChallengeParams());
    		  }
    		  
    	  } catch(UAFProtocolException ex){
    		  // The first UAFProtocolException ends validation and is rethrown as AuthException
    		  // with its error code.
    		  logger.error("Failed to validated Auth response",ex);
    		  throw new AuthException(ex.getErrorCode());
    	  } 
      }
   }

}
