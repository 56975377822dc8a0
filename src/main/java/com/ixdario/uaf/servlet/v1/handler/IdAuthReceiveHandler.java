/*
 * Starts an ID-auth flow by producing registration requests. handle parses the payload into an
 * IDAuthContext and runs the inherited whitelist and context step tagged IDAUTH_INIT. It then
 * validates a few context fields and asks a Guice-provided PluginRegistrationRequestProcessor to
 * create registration requests for the user, app, auth type and trans type. The resulting list is
 * packed into the response by buildListResponse. Any exception is logged and converted by
 * buildErrorResponse.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.schema.RegistrationRequest;
import com.ixdario.uaf.remote.auth.processor.PluginRegistrationRequestProcessor;
import com.ixdario.uaf.servlet.v1.validation.ValidationException;
import com.ixdario.uaf.servlet.v1.validation.Validator;
import com.ixdario.uaf.servlet.v1.request.IDAuthContext;
import com.ixdario.uaf.servlet.v1.request.ReceiveReqPayload;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Injector;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IdAuthReceiveHandler extends BaseAuthHandler {
	
	private static final Logger log = LogManager.getLogger(IdAuthReceiveHandler.class);

	public String handle(String payload) {
		 log.info("[/idauth/receive][begin]");
		 String jsonResult = null;
         Gson gson = UAFSchemaBuilder.getGson();
         FidoRespPayload<List<RegistrationRequest>> fidoRespPayload = new FidoRespPayload<List<RegistrationRequest>>();

         Type type = new TypeToken<ReceiveReqPayload<IDAuthContext>>() {
         }.getType();

         try {
             ReceiveReqPayload<IDAuthContext> receiveReqPayload = gson.fromJson(payload, type);
             // The whitelist step receives the raw payload and context fields exactly as parsed,
             // before validateContext has looked at them.
             checkWhiteListAndSetContext(payload, receiveReqPayload.getContext().getTransNo(), receiveReqPayload.getContext().getUserName(),
             		receiveReqPayload.getContext().getAppID(), receiveReqPayload.getContext().getAuthType(),
            		receiveReqPayload.getContext().getTransType(), Constants.Method.IDAUTH_INIT);
             // Only appID, authType and transNo are checked. userName and transType reach the
             // processor without passing through Validator here.
             validateContext(receiveReqPayload);
             // generate auth request
             Injector injector = GuiceUtil.getProcessorInjector();
             PluginRegistrationRequestProcessor regProcessor = injector.getInstance(PluginRegistrationRequestProcessor.class);
             IDAuthContext context = receiveReqPayload.getContext();
             List<RegistrationRequest> authRequests = regProcessor.createRegistrationRequests(context.getUserName(),
                     context.getAppID(), context.getAuthType(), context.getTransType());

             log.info("response=" + gson.toJson(authRequests));

             // The inherited buildListResponse serializes the request list into the typed response
             // payload with the same Gson instance.
             jsonResult = buildListResponse(gson, fidoRespPayload, authRequests);
        } catch (Exception e) {
            log.error(e);
            jsonResult = buildErrorResponse(fidoRespPayload, e);
        }

        log.info("[/idauth/receive][end]");
        return jsonResult;
	}

	/**
	 * Throws an EMPTY "context" error when either the payload or its context is null. Otherwise it
	 * throws on the first field that Validator rejects.
	 */
	void validateContext(ReceiveReqPayload<IDAuthContext> receiveReqPayload) throws ValidationException {
		if (null != receiveReqPayload && null != receiveReqPayload.getContext()) {
			IDAuthContext idAuthContext = receiveReqPayload.getContext();
			Validator.validate("appID", idAuthContext.getAppID());
			Validator.validate("authType", idAuthContext.getAuthType());
			Validator.validate("transNo", idAuthContext.getTransNo());
		} else {
			throw new ValidationException("context", Validator.ValidationResult.EMPTY);
		}
	}

}
