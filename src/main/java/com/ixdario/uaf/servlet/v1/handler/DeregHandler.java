/*
 * Serves a deregistration request for a single auth type and trans type. The JSON is parsed with
 * the shared Gson, and transNo, userName, appID, authType and transType go to the inherited
 * whitelist check under DEREG_ONE. After that every context field is validated, and a
 * DeregistrationProcessor from the Guice processor injector deregisters the identity built from
 * userName, rf1 and rf2. The result is returned through buildListResponse, and any exception
 * through buildErrorResponse, so the caller always gets JSON.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.DeregistrationProcessor;
import com.ixdario.uaf.servlet.v1.validation.ValidationException;
import com.ixdario.uaf.servlet.v1.validation.Validator;
import com.ixdario.uaf.servlet.v1.request.DeregContext;
import com.ixdario.uaf.servlet.v1.request.ReceiveReqPayload;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 终端删除用户
 */
public class DeregHandler extends BaseAuthHandler {
    private static final Logger logger = LogManager.getLogger(DeregHandler.class);

    public String handle(String jsonRequest) {
        logger.info("[/reg/delete][begin]");
        Gson gson = UAFSchemaBuilder.getGson();

        FidoRespPayload<List<String>> fidoRespPayload = new FidoRespPayload<>();

        // The raw DeregContext here means Gson is not given the String type argument that the
        // reqPayload declaration assumes.
        Type reqPayloadType = new TypeToken<ReceiveReqPayload<DeregContext>>() {
        }.getType();
        String responseJson = null;
        try {
            ReceiveReqPayload<DeregContext<String>> reqPayload = gson.fromJson(jsonRequest, reqPayloadType);
            // Unlike the list variant, this passes the single authType and transType into the
            // whitelist check, which runs before validateContext.
            checkWhiteListAndSetContext(jsonRequest, reqPayload.getContext().getTransNo(), reqPayload.getContext().getUserName(), reqPayload.getContext().getAppID(), reqPayload.getContext().getAuthType(), reqPayload.getContext().getTransType(), Constants.Method.DEREG_ONE);
            validateContext(reqPayload);

            DeregistrationProcessor deregistrationProcessor = GuiceUtil.getProcessorInjector().getInstance(DeregistrationProcessor.class);
            DeregContext<String> deregContext = reqPayload.getContext();

            // The processor's single result is wrapped in a one-element list for
            // buildListResponse.
            responseJson = buildListResponse(gson, fidoRespPayload, Collections.singletonList(deregistrationProcessor.deregister(generateUserIdentity(deregContext.getUserName(), deregContext.getRf1(), deregContext.getRf2()), deregContext.getAppID(), deregContext.getDeviceID(), deregContext.getAuthType(), deregContext.getTransType(), deregContext.getFrom())));
        } catch (Exception e) {
            logger.error(e);
            responseJson = buildErrorResponse(fidoRespPayload, e);
        }
        // Logged after try/catch, so both outcomes reach this end marker.
        logger.info("[/reg/delete][end]");

        return responseJson;
    }

    /**
     * Unlike DeregAllHandler, every field is mandatory here, deviceID and transType included. Each
     * one goes through Validator.validate, and the first failure throws ValidationException back
     * to handle.
     */
    private void validateContext(ReceiveReqPayload<DeregContext<String>> reqPayload) throws ValidationException {
        if (reqPayload == null || reqPayload.getContext() == null) {
            throw new ValidationException("context", Validator.ValidationResult.EMPTY);
        }
        DeregContext<String> deregContext = reqPayload.getContext();
        Validator.validate("userName", deregContext.getUserName());
        Validator.validate("appID", deregContext.getAppID());
        Validator.validate("deviceID", deregContext.getDeviceID());
        Validator.validate("authType", deregContext.getAuthType());
        Validator.validate("transType", deregContext.getTransType());
        Validator.validate("transNo", deregContext.getTransNo());
        Validator.validate("rf1", deregContext.getRf1());
        Validator.validate("rf2", deregContext.getRf2());
        Validator.validate("from", deregContext.getFrom());
    }
}
