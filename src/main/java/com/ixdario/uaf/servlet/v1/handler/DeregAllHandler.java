/*
 * Serves a deregistration request whose context names a list of auth types. The JSON is parsed
 * with the shared Gson from UAFSchemaBuilder. Its transNo, userName and appID then go to the
 * inherited whitelist check under DEREG_ALL before the fields are validated. A
 * DeregistrationProcessor from the Guice processor injector then deregisters the identity built
 * from userName, rf1 and rf2. Every exception, whether from parsing, the whitelist, validation or
 * the processor, is logged and turned into an error payload, so handle returns JSON and does not
 * throw.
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
import com.google.common.base.Strings;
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
public class DeregAllHandler extends BaseAuthHandler {
    private static final Logger logger = LogManager.getLogger(DeregAllHandler.class);

    public String handle(String jsonRequest) {
        logger.info("[/reg/deleteall][begin]");
        Gson gson = UAFSchemaBuilder.getGson();

        FidoRespPayload<List<String>> fidoRespPayload = new FidoRespPayload<>();

        // The token captures ReceiveReqPayload<DeregContext> with a raw DeregContext, so the
        // List<String> element type of authType is not part of the Type handed to Gson.
        Type reqPayloadType = new TypeToken<ReceiveReqPayload<DeregContext>>() {
        }.getType();
        String responseJson = null;
        try {
            ReceiveReqPayload<DeregContext<List<String>>> reqPayload = gson.fromJson(jsonRequest, reqPayloadType);
            // The whitelist check runs before validateContext, so it sees the raw transNo,
            // userName and appID. Auth type and trans type are passed as null here because this
            // context holds a list of auth types, not the single value DeregHandler passes.
            checkWhiteListAndSetContext(jsonRequest, reqPayload.getContext().getTransNo(), reqPayload.getContext().getUserName(), reqPayload.getContext().getAppID(), null, null, Constants.Method.DEREG_ALL);
            validateContext(reqPayload);

            DeregistrationProcessor deregistrationProcessor = GuiceUtil.getProcessorInjector().getInstance(DeregistrationProcessor.class);
            DeregContext<List<String>> deregContext = reqPayload.getContext();

            // The whole authType list and the optional deviceID go to deregister in one call. Its
            // single result is wrapped in a one-element list, so a successful response always
            // carries exactly one entry.
            responseJson = buildListResponse(gson, fidoRespPayload, Collections.singletonList(deregistrationProcessor.deregister(generateUserIdentity(deregContext.getUserName(), deregContext.getRf1(), deregContext.getRf2()), deregContext.getAppID(), deregContext.getDeviceID(), deregContext.getAuthType(), deregContext.getTransType(), deregContext.getFrom())));
        } catch (Exception e) {
            logger.error(e);
            // The same fidoRespPayload instance is reused for the error case, so the response
            // shape matches the success case.
            responseJson = buildErrorResponse(fidoRespPayload, e);
        }
        // The end marker sits after try/catch, so it is logged on both the success and the error
        // paths.
        logger.info("[/reg/deleteall][end]");

        return responseJson;
    }

    /**
     * Any failing check throws ValidationException, which handle turns into an error response.
     * deviceID is optional and is checked only when non-empty, so null or "" passes. authType must
     * be a non-empty list, and each entry is checked: [] or null throws authType EMPTY, while
     * ["x"] validates "x" alone. transType is not checked here.
     */
    private void validateContext(ReceiveReqPayload<DeregContext<List<String>>> reqPayload) throws ValidationException {
        if (reqPayload == null || reqPayload.getContext() == null) {
            throw new ValidationException("context", Validator.ValidationResult.EMPTY);
        }
        DeregContext<List<String>> deregContext = reqPayload.getContext();
        Validator.validate("transNo", deregContext.getTransNo());
        Validator.validate("userName", deregContext.getUserName());
        Validator.validate("rf1", deregContext.getRf1());
        Validator.validate("rf2", deregContext.getRf2());
        Validator.validate("appID", deregContext.getAppID());
        if (!Strings.isNullOrEmpty(deregContext.getDeviceID())) {
            Validator.validate("deviceID", deregContext.getDeviceID());
        }
        List<String> authType = deregContext.getAuthType();
        if (null != authType && !authType.isEmpty()) {
            for (String at : authType) {
                Validator.validate("authType", at);
            }
        } else {
            throw new ValidationException("authType", Validator.ValidationResult.EMPTY);
        }
        Validator.validate("from", deregContext.getFrom());
    }
}
