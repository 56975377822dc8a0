/*
 * Returns the devices registered for one user identity under an appID. The JSON is parsed with the
 * shared Gson, the inherited whitelist check runs under DEVICE_LIST, and the context is validated.
 * A PolicyRegistrationProcessor from the Guice processor injector then queries devices for the
 * identity built from userName, rf1 and rf2. A success response carries OK status, description
 * "OK" and the device list. Any exception becomes an error payload through buildErrorResponse.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.PolicyRegistrationProcessor;
import com.ixdario.uaf.servlet.v1.validation.ValidationException;
import com.ixdario.uaf.servlet.v1.validation.Validator;
import com.ixdario.uaf.servlet.v1.request.DeviceListContext;
import com.ixdario.uaf.servlet.v1.request.ReceiveReqPayload;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceListHandler extends BaseAuthHandler {
    private static final Logger logger = LogManager.getLogger(DeviceListHandler.class);

    public String handle(String jsonRequest) {
        logger.info("[/device/list][begin]");

        // Declared raw so that setDevices can take the untyped list returned by queryDevices.
        FidoRespPayload fidoRespPayload = new FidoRespPayload<>();

        try {
            Gson gson = UAFSchemaBuilder.getGson();
            Type reqPayloadType = new TypeToken<ReceiveReqPayload<DeviceListContext>>() {
            }.getType();
            ReceiveReqPayload<DeviceListContext> reqPayload = gson.fromJson(jsonRequest, reqPayloadType);
            // No auth type or trans type applies to a device query, so null is passed for both.
            checkWhiteListAndSetContext(jsonRequest, reqPayload.getContext().getTransNo(), reqPayload.getContext().getUserName(), reqPayload.getContext().getAppID(), null, null, Constants.Method.DEVICE_LIST);
            validateContext(reqPayload);

            PolicyRegistrationProcessor policyRegistrationProcessor = GuiceUtil.getProcessorInjector().getInstance(PolicyRegistrationProcessor.class);
            DeviceListContext deviceListContext = reqPayload.getContext();
            // The device list is whatever queryDevices returns and goes straight into the payload.
            List deviceList = policyRegistrationProcessor.queryDevices(generateUserIdentity(deviceListContext.getUserName(), deviceListContext.getRf1(), deviceListContext.getRf2()), deviceListContext.getAppID());

            fidoRespPayload.setStatusCode(Constants.StatusCode.OK.getCode());
            fidoRespPayload.setDescription("OK");
            fidoRespPayload.setDevices(deviceList);
            // On success the method returns from inside the try, so the response is serialized
            // here and not through buildListResponse.
            return gson.toJson(fidoRespPayload);
        } catch (Exception e) {
            logger.error(e);
            String jsonResponse = buildErrorResponse(fidoRespPayload, e);
            logger.info("[/device/list][end]");
            return jsonResponse;
        }
    }

    /**
     * Checks only the fields the query uses: appID, userName and rf1/rf2 for the identity, plus
     * transNo. deviceID is not required.
     */
    private void validateContext(ReceiveReqPayload<DeviceListContext> reqPayload) throws ValidationException {
        if (reqPayload == null || reqPayload.getContext() == null) {
            throw new ValidationException("context", Validator.ValidationResult.EMPTY);
        }
        String appID = reqPayload.getContext().getAppID();
        String userName = reqPayload.getContext().getUserName();
        Validator.validate("appID", appID);
        Validator.validate("userName", userName);
        Validator.validate("transNo", reqPayload.getContext().getTransNo());
        Validator.validate("rf1", reqPayload.getContext().getRf1());
        Validator.validate("rf2", reqPayload.getContext().getRf2());
    }
}
