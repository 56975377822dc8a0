/*
 * Runs the first step of UAF registration and always answers with a JSON string. The request JSON
 * is parsed into a payload with a RegContext, its deviceID is filled in if blank, and it passes
 * the whitelist check. Device and request validation follow, each under its own pending-count
 * threshold. A processor chosen by auth type then creates the registration requests, optionally
 * seeded with a client challenge. When load allows, the request context is cached under the issued
 * server challenge and user identity so RegFinishHandler can compare it in the second step. For
 * the single-device op type, authenticators still active on the device are deregistered and
 * removed from each request's disallowed policy list before the list is returned.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.DeregistrationProcessor;
import com.ixdario.uaf.protocol.v1.processor.RegistrationRequestProcessor;
import com.ixdario.uaf.protocol.v1.schema.DeregisterAuthenticator;
import com.ixdario.uaf.protocol.v1.schema.DeregisterationRequest;
import com.ixdario.uaf.protocol.v1.schema.MatchCriteria;
import com.ixdario.uaf.protocol.v1.schema.RegistrationRequest;
import com.ixdario.uaf.remote.auth.processor.RegistrationInitProcess;
import com.ixdario.uaf.remote.auth.processor.RegistrationProcessorBase;
import com.ixdario.uaf.server.RequestLogContext;
import com.ixdario.uaf.server.ServerConfig;
import com.ixdario.uaf.servlet.v1.request.ReceiveReqPayload;
import com.ixdario.uaf.servlet.v1.request.RegContext;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.ixdario.uaf.servlet.v1.validation.ValidationException;
import com.ixdario.uaf.servlet.v1.validation.Validator;
import com.ixdario.uaf.servlet.v1.validation.Validator.ValidationResult;
import com.ixdario.util.Convert;
import com.ixdario.util.TextUtil;
import com.ixdario.util.support.JdbcCloser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * UAF registration stage 1
 */
public class RegReceiveHandler extends BaseAuthHandler {
    private static final Logger LOGGER = LogManager.getLogger(RegReceiveHandler.class);
    
    /**
     * Any exception, including validation failures, is logged and turned into an error payload.
     */
    public String handle(String regRequestJson) {
        LOGGER.info("[/reg/receive][begin]");
        Gson gson = UAFSchemaBuilder.getGson();
        FidoRespPayload<List<RegistrationRequest>> resp = new FidoRespPayload<List<RegistrationRequest>>();
        Type reqPayloadType = new TypeToken<ReceiveReqPayload<RegContext>>() {
        }.getType();
        try {
            ReceiveReqPayload<RegContext> regContextReq =
                    gson.fromJson(regRequestJson, reqPayloadType);
            
            // The fallback from devices must come before the whitelist and validation, which read
            // getDeviceID. A missing devices object throws here and becomes an error response.
            if (TextUtil.isBlank(regContextReq.getContext().getDeviceID())) {
                regContextReq.getContext().setDeviceID(regContextReq.getContext().getDevices().getDeviceID());
            }
            
            //校验przid白名单
            checkWhiteListAndSetContext(regRequestJson,
                    regContextReq.getContext().getTransNo(), regContextReq.getContext().getUserName(),
                    regContextReq.getContext().getAppID(), regContextReq.getContext().getAuthType(), regContextReq.getContext().getTransType(),
                    Constants.Method.REG_INIT);
            RequestLogContext.current().markSpecialCode(regContextReq.getContext().getAppID());

            //服务忙时，不校验设备，不检查请求
            if (getServerConfig().getPendingCount() < 4 && !RequestLogContext.current().isSpecialCodeMatched()) {
                validateDevice(regContextReq.getContext().getDevices(), regContextReq.getContext().getAppID());
            }
            if (getServerConfig().getPendingCount() < 1 && !RequestLogContext.current().isSpecialCodeMatched()) {
            	validateRequest(regContextReq);
            }
            
            RegistrationRequestProcessor prc = null;
            // Same thresholds and order as the finish handler, so both steps of one registration
            // use matching processor families.
            if (regContextReq.getContext().getAuthType().compareTo(Constants.AuthType.CERT_FINGERPRINT.getAuthType()) >= 0) {
            	prc = GuiceUtil.getProcessorInjector().getInstance(RegistrationProcessorBase.class);
            } else if (regContextReq.getContext().getAuthType().compareTo(Constants.AuthType.REMOTE_FACEPRINT.getAuthType()) >= 0) {
            	prc = GuiceUtil.getProcessorInjector().getInstance(RegistrationInitProcess.class);
            } else {
            	prc = GuiceUtil.getProcessorInjector().getInstance(RegistrationRequestProcessor.class);
            }
            
            RegContext context = regContextReq.getContext();
            String userName = generateUserIdentity(context.getUserName(), context.getRf1(), context.getRf2());
            // A blank challenge becomes an empty array; otherwise its UTF-8 bytes are passed. The
            // 32-byte cap is applied only when validateRequest runs.
            byte[] challengeBuffer = new byte[0];
            String challenge = context.getChallenge();
            if (TextUtil.isNotBlank(challenge)) {
            	challengeBuffer = challenge.getBytes("utf-8");
            }

            // Both the raw user name and the derived identity are passed; the derived identity is
            // what the cache key and deregistration use.
            List<RegistrationRequest> uafRegistreReqList = prc
                    .createRegistrationRequests(context.getUserName(), userName, context.getAppID(), context.getDeviceID(),context.getAuthType(), context.getTransType(), challengeBuffer);


            // When ServerConfig.isSecurity() is false, each returned request carries the raw
            // context user name.
            if (!GuiceUtil.getProcessorInjector().getInstance(ServerConfig.class).isSecurity()) {
                for (RegistrationRequest regRequest : uafRegistreReqList) {
                    regRequest.setUsername(context.getUserName());
                }
            }

            //服务忙时，不检查请求，也不缓存上下文
            if (getServerConfig().getPendingCount() < 1 && !RequestLogContext.current().isSpecialCodeMatched()) {
            	// Caching comes after the requests are built because the key needs the server
            	// challenge from the first request. It uses the same gate the finish handler uses
            	// to decide whether to compare.
            	saveContextToCache(regContextReq, uafRegistreReqList, userName);
            }

            String opType = context.getOpType();
            // A blank opType or any value other than REGIST_SIGNLE skips the policy adjustment.
            if (!TextUtil.isBlank(opType) && Constants.OPType.REGIST_SIGNLE.getOpType().equals(opType)) {
        		// 单机注册：将已激活的认证器从注册策略的禁止列表中移除
        		DeregistrationProcessor drPrc = GuiceUtil.getProcessorInjector().getInstance(DeregistrationProcessor.class);
        		// Only when the device has active authenticators for this identity, app, auth type
        		// and trans type is deregister called.
        		Set<?> aaids = drPrc.getAuthenticatorsOnOneDevice(userName, context.getAppID(),
        				context.getDeviceID(), context.getAuthType(), context.getTransType(), Constants.AuthenticatorStatus.ACTIVE.getStatus());
        		if (null != aaids && !aaids.isEmpty()) {
        			DeregisterationRequest dReqeuest = drPrc.deregister(userName, context.getAppID(),
        					context.getDeviceID(), context.getAuthType(), context.getTransType(), "00");
        			if (null != dReqeuest) {
        				List<DeregisterAuthenticator> dAuthenticators = dReqeuest.getDeregisterAuthenticators();
        				if (null != dAuthenticators && !dAuthenticators.isEmpty()) {
        					for (DeregisterAuthenticator dAuthenticator : dAuthenticators) {
        						// For each deregistered AAID, every request's disallowed list is
        						// scanned. Criteria whose first AAID matches after trimming are
        						// removed, so that authenticator is no longer excluded by the
        						// policy.
        						String id = dAuthenticator.getAaid().toString();
        						for (RegistrationRequest tempReq : uafRegistreReqList) {
        							List<MatchCriteria> disallowed = tempReq.getPolicy().getDisallowed();
        							if (null != disallowed && !disallowed.isEmpty()) {
        								Iterator<MatchCriteria> it = disallowed.iterator();
        								while (it.hasNext()) {
        									MatchCriteria matchCriteria = it.next();
        									// Only the first AAID of each criterion is compared; a
        									// criterion with an empty AAID list throws here.
        									String tempId = matchCriteria.getAAID().get(0).toString();
        									if (id.trim().equals(tempId.trim())) {
        										// Removing through the iterator avoids
        										// ConcurrentModificationException while walking the
        										// list.
        										it.remove();
        									}
        								}
        							}
        						}
        					}
        				}
        			}
        		}
        	}
            
            // The possibly edited request list is what the client receives.
            return buildListResponse(gson, resp, uafRegistreReqList);
        } catch (Exception e) {
            LOGGER.error("[/reg/receive] ERROR", e);
            return buildErrorResponse(resp, e);
        } finally {
            LOGGER.info("[/reg/receive][end]");
        }
    }

    /**
     * 缓存注册的上下文
     */
    @SneakyThrows
    private void saveContextToCache(ReceiveReqPayload<RegContext> payload, List<RegistrationRequest> uafRegistreReqList, String userName) {
        // The first request's server challenge is Base64-encoded to match the form
        // RegFinishHandler derives from finalChallengeParams; an empty list throws here.
        String challenge = Convert.toBase64(uafRegistreReqList.get(0).getHeader().getServerData().getChallenge());
        RegContext context = payload.getContext();
        // Field order must stay identical to buildContextString in RegFinishHandler, or the exact
        // comparison there fails.
        String reqParam = buildContextString(context.getUserName(), context.getRf1(), context.getRf2(),
                context.getAppID(), context.getDeviceID(), context.getTransType(), context.getAuthType(),
                context.getChallenge());
        ChallengeStore challengeStore = GuiceUtil.getProcessorInjector().getInstance(ChallengeStore.class);
        // The key joins prefix, challenge and identity with '-'; 300 is passed to the store along
        // with the key and value.
        challengeStore.setRedisValue("uaf.req.context." + challenge + '-' + userName, 300, reqParam);
    }

    @SneakyThrows
    private void validateRequest(ReceiveReqPayload<RegContext> payload) {
        // Each check throws on the first failure; handle converts it to an error response.
        if (payload == null || payload.getContext() == null) {
            throw new ValidationException("context",
                    ValidationResult.EMPTY);
        }
        Validator.validate("userName", payload
                .getContext().getUsername());
        Validator.validate("appID", payload
                .getContext().getAppID());
        Validator.validate("deviceID", payload
               .getContext().getDeviceID());
        Validator.validate("authType", payload
                .getContext().getAuthType());
        Validator.validate("transType", payload
                .getContext().getTransType());
        Validator.validate("transNo", payload
                .getContext().getTransNo());
        Validator.validate("rf1", payload.getContext()
                .getRf1());
        Validator.validate("rf2", payload.getContext()
                .getRf2());
        // opType is optional, but if present it must be exactly two characters: "01" passes, "1"
        // or "001" fails.
        if ( null != payload
                .getContext().getOpType()
                && payload.getContext().getOpType().length() != 2) {
            throw new ValidationException("opType",
                    ValidationResult.INVALID_LENGTH);
        }
		Validator.validateDeviceDetails(payload.getContext().getDevices());
        String challenge = payload.getContext().getChallenge();
        // The limit counts UTF-8 bytes, not characters: 33 ASCII characters fail, and so do 11
        // characters of three bytes each (33 bytes).
        if (TextUtil.isNotBlank(challenge) && challenge.getBytes("utf-8").length > 32) {
        	throw new ValidationException("challenge",
        			ValidationResult.INVALID_LENGTH);
        }

        // For auth types at or above CERT_FINGERPRINT, the first two characters of the devices'
        // deviceID must appear in a dictionary list read through the config DAO.
        if(payload.getContext().getAuthType().compareTo(Constants.AuthType.CERT_FINGERPRINT.getAuthType()) >= 0){
            //验证  DeviceNo
            String dtStr = payload.getContext().getDevices().getDeviceID().substring(0,2);
            LOGGER.debug("dtStr:"+dtStr);
            Connection conn=null;
            // Every failure in this block, including the ValidationException thrown inside it and
            // a substring error on an ID shorter than two characters, is reported as
            // INVALID_CHARACTERS on deviceID.
            try {
                conn = DbConnections.getConnection();
                if (!ProcessorProvider.createConfigDao(conn).getDictTexts("96c217d86408471b971e98c41a402988").contains(dtStr)) {
                    throw new ValidationException("deviceID",
                            ValidationResult.INVALID_CHARACTERS);
                }
            } catch (Exception e) {
                LOGGER.error("compare deviceId error",e);
                throw new ValidationException("deviceID",
                        ValidationResult.INVALID_CHARACTERS);
            } finally {
                // The connection is closed whether the lookup passed, failed or threw.
                JdbcCloser.closeConnection(conn);
            }
        }
    	
    }

}
