/*
 * Runs the second step of UAF registration and always answers with a JSON string, including on
 * failure. The request JSON is parsed into a payload with a RegSendContext, passed through the
 * whitelist check, and optionally field-validated. Its embedded uafResponse list is then decoded
 * and one RegistrationResponse is picked from it. That response is optionally compared with the
 * context cached by RegReceiveHandler, then handed to a finish processor chosen by auth type. Both
 * optional checks run only when the pending count is below 1 and the app ID did not match a
 * special code. Any follow-up update or deregistration request from the processor is returned as
 * uafRequest.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.RegistrationFinishProcessor;
import com.ixdario.uaf.protocol.v1.schema.RegistrationResponse;
import com.ixdario.uaf.protocol.v1.schema.UAFRegFinishResultBean;
import com.ixdario.uaf.remote.auth.processor.RegistrationProcessor;
import com.ixdario.uaf.server.RequestLogContext;
import com.ixdario.uaf.servlet.v1.validation.ValidationException;
import com.ixdario.uaf.servlet.v1.validation.Validator;
import com.ixdario.uaf.servlet.v1.validation.Validator.ValidationResult;
import com.ixdario.uaf.servlet.v1.request.ReceiveReqPayload;
import com.ixdario.uaf.servlet.v1.request.RegSendContext;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.uas.plugin.exception.PluginGoOnBusinessException;
import com.ixdario.util.Convert;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * UAF registration stage 2
 */
public class RegFinishHandler extends BaseAuthHandler {
    private static final Logger LOGGER = LogManager.getLogger(RegFinishHandler.class);
    
    /**
     * Every path returns JSON: success builds an OK payload, and any exception is turned into an
     * error payload by buildErrorResponse.
     */
    public String handle(String regFinishRequestJson) {
        LOGGER.info("[/reg/send][begin]");
        Gson gson = UAFSchemaBuilder.getGson();
        FidoRespPayload<String> resp = new FidoRespPayload<String>();
        // The anonymous TypeToken subclass keeps the generic argument, so Gson fills the context
        // as a RegSendContext rather than a map.
        Type payloadReqType = new TypeToken<ReceiveReqPayload<RegSendContext>>() {
        }.getType();
        ReceiveReqPayload<RegSendContext> sdRegReqPayload = null;
        try {
            // A null payload (Gson returns null for empty input) or a missing context throws
            // NullPointerException on the next line; the generic catch turns it into an error
            // response.
            sdRegReqPayload = gson.fromJson(regFinishRequestJson, payloadReqType);
            //校验przid白名单
            checkWhiteListAndSetContext(regFinishRequestJson, sdRegReqPayload.getContext().getTransNo(),
                    sdRegReqPayload.getContext().getUserName(), sdRegReqPayload.getContext().getAppID(),
                    sdRegReqPayload.getContext().getAuthType(), sdRegReqPayload.getContext().getTransType(),Constants.Method.REG_FINISH);
            RequestLogContext rc = RequestLogContext.current();
            // Marking the app ID here decides isSpecialCodeMatched, which both optional checks
            // below consult.
            rc.markSpecialCode(sdRegReqPayload.getContext().getAppID());
            
            //服务忙时，不检查请求
            if (getServerConfig().getPendingCount() < 1 && !rc.isSpecialCodeMatched()) {
            	validateRequest(sdRegReqPayload);
            }
            
            RegSendContext regSendCtx = sdRegReqPayload.getContext();
            String uafRegResponseListJson = sdRegReqPayload.getUafResponse();
            // uafResponse is itself a JSON string holding a list, so it is parsed a second time
            // with its own TypeToken.
            Type uafRegResType =
                    new TypeToken<List<RegistrationResponse>>() {
                    }.getType();

            // Auth types ordered at or above CERT_FINGERPRINT switch to the cert-aware Gson. The
            // switch also affects the serialisation of the reply at the end of the method.
            if(regSendCtx.getAuthType().compareTo(Constants.AuthType.CERT_FINGERPRINT.getAuthType()) >= 0) {
                gson = UAFSchemaBuilder.getGsonProcessCert();
            }

            List<RegistrationResponse> regResponseList = gson.fromJson(uafRegResponseListJson, uafRegResType);
            RegistrationResponse uafRegResponse = null;
            // A null or empty list leaves uafRegResponse null and fails just below. A single entry
            // is used directly, and more than one is narrowed by
            // Validator.selectRegistrationResponse.
            if  (null != regResponseList && !regResponseList.isEmpty()) {
            	if (regResponseList.size() > 1) {
            		uafRegResponse = Validator.selectRegistrationResponse(regResponseList);
            	} else {
            		uafRegResponse =  regResponseList.get(0);
            	}
            }
            if (null == uafRegResponse) {
            	LOGGER.error("RegResponse is Null");
                throw new ValidationException("UAFRegResponse", ValidationResult.EMPTY);
            }
            
            // The identity built from userName, rf1 and rf2 must match the one RegReceiveHandler
            // built, since it forms part of the cache key and is what the processor stores.
            String userName = generateUserIdentity(regSendCtx.getUserName(), regSendCtx.getRf1(), regSendCtx.getRf2());

            // Same gate as validateRequest. The first step caches its context only under the same
            // gate. If the first step ran while busy and this one does not, no entry exists and
            // the check fails with DIFFERENCE.
            if (getServerConfig().getPendingCount() < 1 && !rc.isSpecialCodeMatched()) {
                validateAgainstCache(sdRegReqPayload, uafRegResponse, userName);
            }
            RegistrationFinishProcessor prc = null;
            // The CERT_FINGERPRINT threshold is tested first, so an auth type at or above both
            // thresholds goes to RegistrationProcessor. All three classes are used as
            // RegistrationFinishProcessor, matching the processors picked in the first step.
            if(sdRegReqPayload.getContext().getAuthType().compareTo(Constants.AuthType.CERT_FINGERPRINT.getAuthType()) >= 0) {
                prc = GuiceUtil.getProcessorInjector().getInstance(RegistrationProcessor.class);
            } else if(sdRegReqPayload.getContext().getAuthType().compareTo(Constants.AuthType.REMOTE_FACEPRINT.getAuthType()) >= 0) {
                prc = GuiceUtil.getProcessorInjector().getInstance(com.ixdario.uaf.remote.auth.processor.RegistrationFinishProcessor.class);
            } else {
                prc = GuiceUtil.getProcessorInjector().getInstance(RegistrationFinishProcessor.class);
            }
            
            UAFRegFinishResultBean bean = prc.finishRegistration(uafRegResponse,
                                                          userName,
                                                          regSendCtx.getAppID(),
                                                          regSendCtx.getAuthType(),
                                                          regSendCtx.getTransType(),
                                                          regSendCtx.getOpType(),
                                                          regSendCtx.getDevices(),
                                                          regSendCtx.getMobile(),
                                                          regSendCtx.getRf1(),
                                                          regSendCtx.getRf2());
            // An update request takes precedence. A deregistration request is sent only if it
            // names at least one authenticator. Otherwise uafRequest stays null. Each is wrapped
            // in a one-element list so the client receives a JSON array.
            String uafAuthRequestJson = null;
            if (null != bean  && null != bean.getUpdateAuthRequest()) {
            	uafAuthRequestJson = gson.toJson(Collections.singletonList(bean.getUpdateAuthRequest()));
            } else if (null != bean && null != bean.getDeregisterationRequest() && bean.getDeregisterationRequest().getDeregisterAuthenticators() != null && !bean.getDeregisterationRequest().getDeregisterAuthenticators().isEmpty()) {
				uafAuthRequestJson = gson.toJson(Collections.singletonList(bean.getDeregisterationRequest()));
            }
            resp.setUafRequest(uafAuthRequestJson);
            resp.setStatusCode(Constants.StatusCode.OK.getCode());
            resp.setDescription("OK");
            return gson.toJson(resp);
        } catch (PluginGoOnBusinessException e) {
            return buildErrorResponse(resp, e);
        } catch (Exception e) {
            LOGGER.error("regFinish error",e);
            return buildErrorResponse(resp, e);
        } finally {
            // Runs after either return, so the end marker is logged on success and on error.
            LOGGER.info("[/reg/send][end]");
        }
    }

    /**
     * 请求校验
     * @param payload
     */
    @SneakyThrows
    void validateRequest(ReceiveReqPayload<RegSendContext> payload) {
        // @SneakyThrows lets the checked ValidationException leave without a throws clause;
        // handle's catch turns it into an error response.
        if (payload == null || payload.getContext() == null) {
            throw new ValidationException("context",
                    ValidationResult.EMPTY);
        }
        // The embedded response string must be non-empty before any per-field rules are applied.
        if (null == payload || Strings.isNullOrEmpty(payload.getUafResponse())) {
        	LOGGER.error("Payload does not contains UAFRegResponse");
        	throw new ValidationException("UAFRegResponse", ValidationResult.EMPTY);
        }

        
        RegSendContext sdRegReqData = payload
                .getContext();

        //参数校验
        Validator.validate("uafResponse", payload.getUafResponse());
        // Each Validator.validate call applies the rule registered for the given field name and
        // throws on failure, so the first bad field stops the checks.
        Validator.validate("transNo", sdRegReqData.getTransNo());
        Validator.validate("userName", sdRegReqData.getUserName());
        Validator.validate("appID", sdRegReqData.getAppID());
        Validator.validate("authType", sdRegReqData.getAuthType());
        Validator.validate("transType", sdRegReqData.getTransType());
        
        Validator.validate("opType", sdRegReqData.getOpType());
        Validator.validate("rf1", sdRegReqData.getRf1());
        Validator.validate("rf2", sdRegReqData.getRf2());
        Validator.validate("mobile", sdRegReqData.getMobile());

        // getDevices() must be non-null here; a missing devices object throws
        // NullPointerException, which handle also reports as an error.
        Validator.validate("deviceID", sdRegReqData.getDevices()
                .getDeviceID());
        Validator.validate("deviceName", sdRegReqData.getDevices()
                .getDeviceName());
        Validator.validate("deviceAliasName", sdRegReqData.getDevices()
                .getDeviceAliasName());
        Validator.validate("deviceType", sdRegReqData.getDevices()
                .getDeviceType());
        Validator.validate("osType", sdRegReqData.getDevices()
                .getOsType());
        Validator.validate("osVersion", sdRegReqData.getDevices()
                .getOsVersion());
		// After the single-field checks, the devices object is validated as a whole.
		Validator.validateDeviceDetails(sdRegReqData.getDevices());

    }

    /**
     * 校验本次请求上下文与注册第一阶段缓存的上下文是否一致
     */
    @SneakyThrows
    void validateAgainstCache(ReceiveReqPayload<RegSendContext> payload, RegistrationResponse uafRegistrationResponse, String userName) {
        // The cache key is rebuilt from data the client echoes back. The challenge is taken from
        // finalChallengeParams and Base64-encoded, the same encoding the first step used on the
        // server challenge it issued.
        RegSendContext context = payload.getContext();
        String challenge = Convert.toBase64(uafRegistrationResponse.getFinalChallengeParams().getServerChallenge().getChallenge());
        ChallengeStore challengeStore = GuiceUtil.getProcessorInjector().getInstance(ChallengeStore.class);
        // The key has the form "uaf.req.context.<challenge>-<userName>"; for example, challenge
        // "QUJD" and identity "u1" give "uaf.req.context.QUJD-u1".
        String cacheContext = challengeStore.getRedisValue("uaf.req.context." + challenge + '-' + userName);
        // A missing or whitespace-only entry is treated the same as a mismatch.
        if (null == cacheContext || "".equals(cacheContext.trim())) {
            throw new ValidationException("send context and receive context", ValidationResult.DIFFERENCE);
        }

        // Fields are passed in the same order as in the first step so the strings can be compared
        // exactly. Here the device ID comes from devices, while the first step used the context
        // deviceID, which it filled from devices only when blank.
        String requestContext = buildContextString(context.getUserName(), context.getRf1(), context.getRf2(),
                context.getAppID(), context.getDevices().getDeviceID(), context.getTransType(), context.getAuthType(),
                context.getChallenge());
        LOGGER.debug("req validate context param:" + requestContext + "---cache:" + cacheContext);
        // Exact string equality is required; any differing field, even letter case, rejects the
        // request.
        if (!requestContext.equals(cacheContext)) {
            LOGGER.error("req validate context param:" + requestContext + "---cache:" + cacheContext);
            throw new ValidationException("send context and receive context", ValidationResult.DIFFERENCE);
        }
    }
}
