/*
 * Builds registration requests for every pairing of requested auth type and trans type under an
 * appID. The JSON is parsed, the inherited whitelist check runs under DEVICE_SUPPORT, and then the
 * devices and the rest of the context are validated. For each pairing,
 * PolicyRegistrationProcessor.createRegistrationRequests runs with one shared request ID. The
 * result becomes a DeviceSupportResponse that holds the auth type, the trans type and a
 * one-element list with the requests as JSON. All of these responses form uafRequest in the OK
 * payload. Any exception outside the per-pairing lookup becomes an error payload through
 * buildErrorResponse.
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
import com.ixdario.uaf.servlet.v1.response.DeviceSupportResponse;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.ixdario.util.IdGenerator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceSupportV2Handler extends BaseAuthHandler {
    private static final Logger logger = LogManager.getLogger(DeviceSupportV2Handler.class);

    public String handle(String jsonRequest) {
        logger.info("[/V2/device/support][begin]");
        // The payload's uafRequest is typed as a list of per-pairing responses, unlike the string
        // list in DeviceSupportHandler.
        FidoRespPayload<List<DeviceSupportResponse>> fidoRespPayload = new FidoRespPayload<>();

        try {
            Gson gson = UAFSchemaBuilder.getGson();
            Type reqPayloadType = new TypeToken<ReceiveReqPayload<DeviceSupportContext>>() {
            }.getType();
            ReceiveReqPayload<DeviceSupportContext> reqPayload = gson.fromJson(jsonRequest, reqPayloadType);
            // The same DEVICE_SUPPORT method constant as the first version is passed to the
            // whitelist check.
            checkWhiteListAndSetContext(jsonRequest, reqPayload.getContext().getTransNo(), reqPayload.getContext().getUserName(), reqPayload.getContext().getAppID(),null, null, Constants.Method.DEVICE_SUPPORT);

            // validateDevice runs before validateContext. The devices list is checked against appID
            // first, then validated again by validateDeviceDetails.
            validateDevice(reqPayload.getContext().getDevices(),reqPayload.getContext().getAppID());

            validateContext(reqPayload);

            PolicyRegistrationProcessor policyRegistrationProcessor = GuiceUtil.getProcessorInjector().getInstance(PolicyRegistrationProcessor.class);

            DeviceSupportContext deviceSupportContext = reqPayload.getContext();
            // Shared by every auth type and trans type pairing in this call.
            String requestID = IdGenerator.generateId();
            // Both lists were rejected by validateContext if null or empty, so the nested loops
            // produce at least one response.
            List<String> authType = deviceSupportContext.getAuthType();
            List<String> transType = deviceSupportContext.getTransType();
            List<DeviceSupportResponse> deviceSupportResponseList = new ArrayList<>();
            // The order is auth type first: authType ["A","B"] with transType ["x","y","z"] gives
            // six responses, A/x, A/y, A/z, B/x, B/y, B/z.
            for (String at : authType) {
                // An auth type that isAuthType rejects throws UAFException, which drops every
                // response built so far and returns an error payload instead.
                if (Constants.AuthType.isAuthType(at)) {
                    for(String tt : transType) {
                        List<String> regContent = new ArrayList<>();
                        // a failed lookup yields an empty request list for this combination
                        List registrationRequestList = null;
                        try {
                            registrationRequestList = policyRegistrationProcessor.createRegistrationRequests(requestID, at, deviceSupportContext.getAppID(), tt);
                        } catch (Exception e){}
                        if(null == registrationRequestList){
                            registrationRequestList = new ArrayList<>();
                        }
                        // With an empty list, Gson writes "[]", so each pairing still gets exactly
                        // one string in regContent.
                        regContent.add(gson.toJson(registrationRequestList));

                        DeviceSupportResponse response = new DeviceSupportResponse();
                        response.setAuthType(at);
                        response.setTransType(tt);
                        response.setUafRequest(regContent);
                        deviceSupportResponseList.add(response);
                        // The size logged is the running total across all pairings so far, not a
                        // per-auth-type count.
                        logger.debug("getNamedPolicy authType:"+at+",appID:"+deviceSupportContext.getAppID()+",transType:"+tt + ",size:" + deviceSupportResponseList.size());
                    }
                } else {
                    throw new UAFException(UAFErrorCode.PROTOCOL_AUTH_TYPE_FAIL);
                }
            }
            logger.debug("getNamedPolicy size:" + deviceSupportResponseList.size());
            fidoRespPayload.setStatusCode(Constants.StatusCode.OK.getCode());
            fidoRespPayload.setDescription("OK");
            fidoRespPayload.setUafRequest(deviceSupportResponseList);
            return gson.toJson(fidoRespPayload);
        } catch (Exception e) {
            logger.error(e);
            String jsonResponse = buildErrorResponse(fidoRespPayload, e);
            logger.info("[/V2/device/support][end]");
            return jsonResponse;
        }
    }

    /**
     * authType and transType must each be non-empty lists, with every entry validated. appID and
     * transNo are required, and the devices list is checked by validateDeviceDetails.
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
        // Unlike DeviceSupportHandler, trans types are required here because each one becomes part
        // of a pairing.
        List<String> transTypes = reqPayload.getContext().getTransType();
        if (null != transTypes && !transTypes.isEmpty()) {
            for (String tt : transTypes) {
                Validator.validate("transType", tt);
            }
        }else{
            throw new ValidationException("transType", Validator.ValidationResult.EMPTY);
        }
        Validator.validate("appID", reqPayload.getContext().getAppID());
        Validator.validate("transNo", reqPayload.getContext().getTransNo());
        // validateDeviceDetails runs last, after validateDevice in handle has already checked the
        // same list against appID.
        Validator.validateDeviceDetails(reqPayload.getContext().getDevices());
    }
}
