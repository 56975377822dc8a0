/*
 * Builds registration requests for each requested auth type under an appID. The request is parsed,
 * passed through the inherited whitelist check under DEVICE_SUPPORT, and validated. Then each auth
 * type goes through PolicyRegistrationProcessor.createRegistrationRequests with one request ID
 * generated for the whole call. Each result is serialized to its own JSON string and collected
 * into uafRequest. An unknown auth type aborts the whole response. A processor failure for a known
 * auth type only drops that entry.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.UAFException;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.PolicyRegistrationProcessor;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.servlet.v1.validation.ValidationException;
import com.ixdario.uaf.servlet.v1.validation.Validator;
import com.ixdario.uaf.servlet.v1.request.DeviceSupportContext;
import com.ixdario.uaf.servlet.v1.request.ReceiveReqPayload;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.ixdario.util.IdGenerator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceSupportHandler extends BaseAuthHandler {
    private static final Logger logger = LogManager.getLogger(DeviceSupportHandler.class);

    public String handle(String jsonRequest) {
        logger.info("[/device/support][begin]");
        FidoRespPayload<List<String>> fidoRespPayload = new FidoRespPayload<>();

        try {
            Gson gson = UAFSchemaBuilder.getGson();
            Type reqPayloadType = new TypeToken<ReceiveReqPayload<DeviceSupportContext>>() {
            }.getType();
            ReceiveReqPayload<DeviceSupportContext> reqPayload = gson.fromJson(jsonRequest, reqPayloadType);

            // userName is handed to the whitelist check even though validateContext here does not
            // check it.
            checkWhiteListAndSetContext(jsonRequest, reqPayload.getContext().getTransNo(), reqPayload.getContext().getUserName(), reqPayload.getContext().getAppID(),null, null, Constants.Method.DEVICE_SUPPORT);

            validateContext(reqPayload);

            PolicyRegistrationProcessor policyRegistrationProcessor = GuiceUtil.getProcessorInjector().getInstance(PolicyRegistrationProcessor.class);

            DeviceSupportContext deviceSupportContext = reqPayload.getContext();
            // One ID is shared by every auth type in this request, not generated per entry.
            String requestID = IdGenerator.generateId();
            // validateContext has already rejected a null or empty list, so the loop below has at
            // least one entry.
            List<String> authType = deviceSupportContext.getAuthType();

            List<String> regContent = new ArrayList<>();
            for (String at : authType) {
                // Validator.validate checks the entry's form, and isAuthType additionally requires
                // a known auth type. An unknown one throws UAFException, which the outer catch
                // turns into an error response, discarding entries already built.
                if (Constants.AuthType.isAuthType(at)) {
                    try {
                        // The trans type argument is null, so no trans type is applied to these
                        // requests. Each result is stored as a JSON string inside the list, so it
                        // appears as an encoded string within the outer response JSON.
                        regContent.add(gson.toJson(policyRegistrationProcessor.createRegistrationRequests(requestID, at, deviceSupportContext.getAppID(), null)));
                    } catch (Exception e) {
                        // A failure for one known auth type is only logged, so with ["A","B"]
                        // where B fails, uafRequest holds a single string.
                        logger.error(e);
                    }
                } else {
                    throw new UAFException(UAFErrorCode.PROTOCOL_AUTH_TYPE_FAIL);
                }
            }
            fidoRespPayload.setStatusCode(Constants.StatusCode.OK.getCode());
            fidoRespPayload.setDescription("OK");
            fidoRespPayload.setUafRequest(regContent);
            return gson.toJson(fidoRespPayload);
        } catch (Exception e) {
            logger.error(e);
            String jsonResponse = buildErrorResponse(fidoRespPayload, e);
            logger.info("[/device/support][end]");
            return jsonResponse;
        }
    }

    /**
     * authType must be a non-empty list with every entry validated. appID and transNo are also
     * required. userName, rf1 and rf2 are not checked, since no user identity is built.
     */
    private void validateContext(ReceiveReqPayload<DeviceSupportContext> reqPayload) throws ValidationException {
        if (reqPayload == null || reqPayload.getContext() == null) {
            throw new ValidationException("context", Validator.ValidationResult.EMPTY);
        }
        List<String> authTypes = reqPayload.getContext().getAuthType();
        if (null != authTypes && !authTypes.isEmpty()) {
            for (String at : authTypes) {
                Validator.validate("authType", at);
            }
        }else{
            throw new ValidationException("authType", Validator.ValidationResult.EMPTY);
        }
        Validator.validate("appID", reqPayload.getContext().getAppID());
        Validator.validate("transNo", reqPayload.getContext().getTransNo());
    }
}
