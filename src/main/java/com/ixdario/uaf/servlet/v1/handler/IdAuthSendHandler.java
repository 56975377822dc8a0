/*
 * Finishes an ID-auth flow. handle parses the payload into an IDAuthContext and runs the whitelist
 * step tagged IDAUTH_FINISH. validatePayload then checks that uafResponse is present and that the
 * key context fields are valid. The uafResponse string is itself JSON: it is parsed into
 * AuthenticationResponse objects, one is picked, and it is handed with the context to a
 * Guice-provided AuthenticationFinishProcessor. Success yields a bare OK status. Any exception
 * becomes the error response built by buildErrorResponse.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationRequest;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationResponse;
import com.ixdario.uaf.remote.auth.processor.AuthenticationFinishProcessor;
import com.ixdario.uaf.servlet.v1.validation.ValidationException;
import com.ixdario.uaf.servlet.v1.validation.Validator;
import com.ixdario.uaf.servlet.v1.request.IDAuthContext;
import com.ixdario.uaf.servlet.v1.request.ReceiveReqPayload;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Injector;

import java.lang.reflect.Type;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IdAuthSendHandler extends BaseAuthHandler {
	
	private static final Logger log = LogManager.getLogger(IdAuthReceiveHandler.class);

	public String handle(String payload) {
		 log.info("[/idauth/send][begin]");
		 String jsonResult = null;
         Gson gson = UAFSchemaBuilder.getGson();
         FidoRespPayload<List<AuthenticationRequest>> fidoRespPayload = new FidoRespPayload<List<AuthenticationRequest>>();

         Type type = new TypeToken<ReceiveReqPayload<IDAuthContext>>() {
         }.getType();

         try {
             ReceiveReqPayload<IDAuthContext> receiveReqPayload = gson.fromJson(payload, type);
             checkWhiteListAndSetContext(payload, receiveReqPayload.getContext().getTransNo(), receiveReqPayload.getContext().getUserName(),
            		 receiveReqPayload.getContext().getAppID(), receiveReqPayload.getContext().getAuthType(),
            		 receiveReqPayload.getContext().getTransType(), Constants.Method.IDAUTH_FINISH);
             // Validation runs before the uafResponse string is parsed, so an empty uafResponse
             // fails here with a named field rather than during parsing.
             validatePayload(receiveReqPayload);
             // process
             Injector injector = GuiceUtil.getProcessorInjector();
             AuthenticationFinishProcessor authProcessor = injector.getInstance(AuthenticationFinishProcessor.class);
             IDAuthContext context = receiveReqPayload.getContext();
             // The uafResponse field is parsed a second time, as its own JSON array of
             // AuthenticationResponse objects.
             List<AuthenticationResponse> authResponses = gson.fromJson(receiveReqPayload.getUafResponse(), new TypeToken<List<AuthenticationResponse>>() {
             	}.getType());
             AuthenticationResponse authResponse = null;
             // With one element, that element is used as is. With two or more,
             // Validator.selectAuthenticationResponse chooses one, and a null choice is rejected
             // below. A null or empty list leaves authResponse null.
             if(authResponses!=null && !authResponses.isEmpty()) {
             		if(authResponses.size()>1) {
             			authResponse = Validator.selectAuthenticationResponse(authResponses);
             		}  else {
             			authResponse = authResponses.get(0);
             		}
             }

             // The "uafResponse" EMPTY error covers an empty list, a JSON null, and a selection
             // that returned null.
             if (null == authResponse) {
             	log.error("uafResponse is Null");
             	throw new ValidationException("uafResponse", Validator.ValidationResult.EMPTY);
             }

             // No result is read back. Completion means success, and a thrown exception ends in
             // the error response.
             authProcessor.processAuthentication(authResponse,
             		context.getAppID(), context.getAuthType(), context.getUserName(), context.getTransType());

             // Unlike the receive handlers, the success payload carries only status and
             // description, with no uafRequest.
             fidoRespPayload.setStatusCode(Constants.StatusCode.OK.getCode());
             fidoRespPayload.setDescription("OK");

             jsonResult = gson.toJson(fidoRespPayload);

        } catch (Exception e) {
            log.error(e);
            jsonResult = buildErrorResponse(fidoRespPayload, e);
        }
        log.info("[/idauth/send][end]");
        return jsonResult;
	}

	/**
	 * Lombok's SneakyThrows lets the checked ValidationException escape without a throws clause.
	 */
	@SneakyThrows
	void validatePayload(ReceiveReqPayload<IDAuthContext> receiveReqPayload){
		if (null != receiveReqPayload && null != receiveReqPayload.getContext()) {
			// Presence of uafResponse is checked before any field validation. A null or empty
			// value is reported under the name "UAFRegResponse".
			if (!Strings.isNullOrEmpty(receiveReqPayload.getUafResponse())) {
				IDAuthContext context = receiveReqPayload.getContext();
				Validator.validate("uafResponse", receiveReqPayload.getUafResponse());
				Validator.validate("appID", context.getAppID());
				Validator.validate("authType", context.getAuthType());
				Validator.validate("userName", context.getUserName());
				Validator.validate("transNo", context.getTransNo());
			} else {
				log.error("Payload does not contains UAFRegResponse");
				throw new ValidationException("UAFRegResponse", Validator.ValidationResult.EMPTY);
			}
		} else {
			throw new ValidationException("context", Validator.ValidationResult.EMPTY);
		}
	}

}
