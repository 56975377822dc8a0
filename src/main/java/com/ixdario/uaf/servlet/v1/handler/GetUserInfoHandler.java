/*
 * Serves the user-info query. handle parses the JSON payload into a ReceiveReqPayload that carries
 * a GetUserInfoContext, then runs the inherited whitelist and request-context step. It validates
 * the context unless the server flag applies, then asks a Guice-provided UserInfoQueryProcessor
 * for the user's info. The result is wrapped in an OK FidoRespPayload and serialized with the
 * shared UAF Gson. Any exception on this path is logged and turned into the response by the
 * inherited buildErrorResponse.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.UserInfoQueryProcessor;
import com.ixdario.uaf.server.RequestLogContext;
import com.ixdario.uaf.servlet.v1.validation.ValidationException;
import com.ixdario.uaf.servlet.v1.validation.Validator;
import com.ixdario.uaf.servlet.v1.request.GetUserInfoContext;
import com.ixdario.uaf.servlet.v1.request.ReceiveReqPayload;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Injector;

import java.lang.reflect.Type;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetUserInfoHandler extends BaseAuthHandler {
	
	private static final Logger log = LogManager.getLogger(GetUserInfoHandler.class);

	public String handle(String payload) {
		log.info("[/user/info][begin]");
        Gson gson = UAFSchemaBuilder.getGson();
        FidoRespPayload fidoRespPayload = new FidoRespPayload();

        // The anonymous TypeToken subclass keeps the generic argument GetUserInfoContext, so Gson
        // builds a typed context rather than a plain map for the nested object.
        Type type = new TypeToken<ReceiveReqPayload<GetUserInfoContext>>() {
        }.getType();

        String jsonResult;
        try {
            ReceiveReqPayload<GetUserInfoContext> receiveReqPayload = gson.fromJson(payload, type);
            // This step runs before validation and is given the raw payload. Auth type and trans
            // type are passed as null here, unlike the idauth handlers, which pass them from the
            // context.
            checkWhiteListAndSetContext(payload, receiveReqPayload.getContext().getTransNo(), receiveReqPayload.getContext().getUserName(),
            		receiveReqPayload.getContext().getAppID(), null, null, Constants.Method.GET_USER_INFO);
            // validation is skipped when the server flag is set, unless the special code matched
            if (getServerConfig().getPendingCount() < 1 || RequestLogContext.current().isSpecialCodeMatched()) {
                validateContext(receiveReqPayload);
            }
            // query user info
            Injector injector = GuiceUtil.getProcessorInjector();
            UserInfoQueryProcessor userInfoQueryProcessor = injector.getInstance(UserInfoQueryProcessor.class);
            GetUserInfoContext context = receiveReqPayload.getContext();
            // The user identity is built from userName together with rf1 and rf2 by the inherited
            // generateUserIdentity. The other lookup keys come straight from the context.
            Object info = userInfoQueryProcessor.getUserInfo(
            		generateUserIdentity(context.getUserName(), context.getRf1(), context.getRf2()), context.getAppID(),
            		context.getDeviceID(), context.getAuthType(), context.getTransType());
            // The queried info travels back in the uafRequest slot of the response envelope.
            fidoRespPayload.setUafRequest(info);
            fidoRespPayload.setStatusCode(Constants.StatusCode.OK.getCode());
            fidoRespPayload.setDescription("OK");
            jsonResult = gson.toJson(fidoRespPayload);
        } catch (Exception e) {
            log.error("[/user/info] ERROR", e);
            jsonResult = buildErrorResponse(fidoRespPayload, e);
        }

        log.info("[/user/info][end]");
        return jsonResult;
	}

	/**
	 * A null payload or null context fails as an EMPTY "context" error. Otherwise the fields are
	 * checked in order, and the first failing check throws, so later fields are not examined.
	 */
	private void validateContext(ReceiveReqPayload<GetUserInfoContext> payload) throws ValidationException {
		if (payload != null && payload.getContext() != null) {
			Validator.validate("userName", payload.getContext().getUserName());
			Validator.validate("appID", payload.getContext().getAppID());
			Validator.validate("deviceID", payload.getContext().getDeviceID());
			Validator.validateAll("authType", payload.getContext().getAuthType());
			Validator.validateAll("transType", payload.getContext().getTransType());
		} else {
			throw new ValidationException("context", Validator.ValidationResult.EMPTY);
		}
	}

}
