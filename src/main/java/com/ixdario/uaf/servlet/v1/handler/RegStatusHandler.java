/*
 * Answers a registration status query with a matrix of strings. The query JSON is parsed, passes
 * the whitelist check with no auth or trans type, and its device and fields are validated on every
 * call, with no load-based skip. The derived user identity, app, device and auth types then go to
 * AuthTypeSupportChecker, and its list of lists is returned as regStatus with an OK status. Any
 * exception is logged and answered through buildErrorResponse.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.AuthTypeSupportChecker;
import com.ixdario.uaf.servlet.v1.validation.ValidationException;
import com.ixdario.uaf.servlet.v1.validation.Validator;
import com.ixdario.uaf.servlet.v1.validation.Validator.ValidationResult;
import com.ixdario.uaf.servlet.v1.request.ReceiveReqPayload;
import com.ixdario.uaf.servlet.v1.request.RegStatusContext;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.ixdario.util.TextUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * registration status handler
 */
public class RegStatusHandler extends BaseAuthHandler {
    private final static Logger LOGGER = LogManager.getLogger(RegStatusHandler.class);
    
    public String handle(String regStatusJson) {
        LOGGER.info("[/reg/status][begin]");
        FidoRespPayload<Object> resp = new FidoRespPayload<Object>();
        try {
            Type sdRegStatusReqType =
                    new TypeToken<ReceiveReqPayload<RegStatusContext>>() {
                    }.getType();
            Gson g = UAFSchemaBuilder.getGson();
            ReceiveReqPayload<RegStatusContext> sdRegStatusReq = g.fromJson(regStatusJson, sdRegStatusReqType);
            // Auth type and trans type are passed as null because this context holds a collection
            // of auth types rather than one value.
            checkWhiteListAndSetContext(regStatusJson, sdRegStatusReq.getContext().getTransNo(), 
            		sdRegStatusReq.getContext().getUserName(), sdRegStatusReq.getContext().getAppID(),
            		null, null, Constants.Method.REG_STATUS);
            // The device is checked before the deviceID fallback, and unlike RegReceiveHandler,
            // always.
            validateDevice(sdRegStatusReq.getContext().getDevices(), sdRegStatusReq.getContext().getAppID());
            // The fallback must come before validateRequest, which rejects a bad deviceID.
            if (TextUtil.isBlank(sdRegStatusReq.getContext().getDeviceID())) {
            	sdRegStatusReq.getContext().setDeviceID(sdRegStatusReq.getContext().getDevices().getDeviceID());
            }
            validateRequest(sdRegStatusReq);
            AuthTypeSupportChecker prc = GuiceUtil.getProcessorInjector().getInstance(AuthTypeSupportChecker.class);
            RegStatusContext regstatusCtx = sdRegStatusReq.getContext();
            // Same identity derivation as the registration handlers, so the status reflects what
            // those steps stored.
            String userName = generateUserIdentity(regstatusCtx.getUserName(), regstatusCtx.getRf1(), regstatusCtx.getRf2());
            List<List<String>> regStatus = prc.buildTransactionSupportMatrix(userName, regstatusCtx.getAppID(),
                    regstatusCtx.getDeviceID(), regstatusCtx.getAuthType(), regstatusCtx.getTransType());
            resp.setStatusCode(Constants.StatusCode.OK.getCode());
            resp.setDescription("OK");
            resp.setRegStatus(regStatus);
            return g.toJson(resp);
        } catch (Exception e) {
            LOGGER.error(e);
            String response = buildErrorResponse(resp, e);
            LOGGER.info("[/reg/status][end]");
            return response;
        }
    }

    /**
     * A null auth-type collection is rejected and each entry is validated in turn; an empty
     * collection passes the loop unchecked.
     */
    private void validateRequest(ReceiveReqPayload<RegStatusContext> payload) throws ValidationException {
        if (payload == null || payload.getContext() == null) {
            throw new ValidationException("context", ValidationResult.EMPTY);
        }
        RegStatusContext regStatusCtx = payload.getContext();
        if (null == regStatusCtx.getAuthType()) {
            throw new ValidationException("authType", ValidationResult.EMPTY);
        }
        for (String tempAuthType : regStatusCtx.getAuthType()) {
        	Validator.validate("authType", tempAuthType);
        }
        // The remaining fields are checked after the auth types, and the first failure throws.
        Validator.validate("appID", regStatusCtx.getAppID());
        Validator.validate("userName", regStatusCtx.getUserName());
        Validator.validate("deviceID", regStatusCtx.getDeviceID());
        Validator.validate("transNo", payload.getContext().getTransNo());
        Validator.validate("rf1", regStatusCtx.getRf1());
        Validator.validate("rf2", regStatusCtx.getRf2());
		// The devices object is validated as a whole last, after the single fields.
		Validator.validateDeviceDetails(payload.getContext().getDevices());

    }
}
