/*
 * Handles the first authentication step. It parses the request, fills a missing deviceID from the
 * devices object, checks the access list, and picks a request builder from the first auth type.
 * The builder returns a list of AuthenticationRequest objects. For each one, the request context
 * is stored in Redis, with 300 as the expiry argument, under a key made from that request's
 * challenge and the user identity. When the pending count in the server config is 1 or more, both
 * validation and caching are skipped.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.AuthenticationRequestBuilder;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationRequest;
import com.ixdario.uaf.remote.auth.processor.AuthenticationRequestCreator;
import com.ixdario.uaf.remote.auth.processor.DefaultAuthenticationRequestProcessor;
import com.ixdario.uaf.server.RequestLogContext;
import com.ixdario.uaf.servlet.v1.request.AuthSendContext;
import com.ixdario.uaf.servlet.v1.request.ReceiveReqPayload;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.ixdario.uaf.servlet.v1.validation.ValidationException;
import com.ixdario.uaf.servlet.v1.validation.Validator;
import com.ixdario.uaf.servlet.v1.validation.Validator.ValidationResult;
import com.ixdario.util.Convert;
import com.ixdario.util.TextUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * UAF authentication stage 1
 */
public class AuthReceiveHandler extends BaseAuthHandler {
    private static final Logger LOGGER = LogManager.getLogger(AuthReceiveHandler.class);

    public String handle(String authRequestJson) {
        LOGGER.info("[/auth/receive][begin]");
        Gson gson = UAFSchemaBuilder.getGson();
        FidoRespPayload<List<AuthenticationRequest>> resp = new FidoRespPayload<List<AuthenticationRequest>>();
        Type reqPayloadType = new TypeToken<ReceiveReqPayload<AuthSendContext>>() {
        }.getType();
        try {
            ReceiveReqPayload<AuthSendContext> authContextReq = gson.fromJson(authRequestJson, reqPayloadType);
            AuthSendContext context = authContextReq.getContext();

            // Only a blank top-level deviceID is replaced, so a value given at top level wins over
            // devices.deviceID.
            if (TextUtil.isBlank(context.getDeviceID()) && null != context.getDevices()) {
                context.setDeviceID(context.getDevices().getDeviceID());
            }

            //校验przid白名单
            checkWhiteListAndSetContext(authRequestJson, context.getTransNo(), context.getUserName(),
                    context.getAppID(), context.getAuthType().get(0), context.getTransType(),
                    Constants.Method.AUTH_INIT);
            // Tags the current request log with the app id before any field validation.
            RequestLogContext.current().markSpecialCode(context.getAppID());

            //服务忙时，不检查请求
            if (getServerConfig().getPendingCount() < 1) {
                // Skipped whenever getPendingCount() is 1 or more, so under load the builders
                // receive fields that have not been checked.
                validateRequest(authContextReq);
            }

            // 证书类型、远程认证类型与本地认证类型分别生成认证请求，选择方式同 AuthFinishHandler
            AuthenticationRequestBuilder prc = null;
            // Selection depends on String.compareTo order of the auth type codes. A code sorting
            // at or after CERT_FINGERPRINT's goes to the certificate builder. A code from
            // REMOTE_FACEPRINT's up to that point goes to the remote builder. Everything lower
            // goes to the local builder. Only the first listed auth type decides.
            if (context.getAuthType().get(0).compareTo(Constants.AuthType.CERT_FINGERPRINT.getAuthType()) >= 0) {
                prc = GuiceUtil.getProcessorInjector().getInstance(DefaultAuthenticationRequestProcessor.class);
            } else if (context.getAuthType().get(0).compareTo(Constants.AuthType.REMOTE_FACEPRINT.getAuthType()) >= 0) {
                prc = GuiceUtil.getProcessorInjector().getInstance(AuthenticationRequestCreator.class);
            } else {
                prc = GuiceUtil.getProcessorInjector().getInstance(AuthenticationRequestBuilder.class);
            }

            // userIdentity is built from userName, rf1 and rf2 and forms part of every cache key
            // below, so the finishing call must rebuild it from the same three values.
            String userIdentity = generateUserIdentity(context.getUserName(), context.getRf1(), context.getRf2());
            // When the client sends no challenge, an empty array is passed instead of null; a
            // challenge that is present is passed as its UTF-8 bytes.
            byte[] challengeBuffer = new byte[0];
            String challenge = context.getChallenge();
            if (TextUtil.isNotBlank(challenge)) {
                challengeBuffer = challenge.getBytes("utf-8");
            }

            List<AuthenticationRequest> authRequestList = prc.createRequests(context.getUserName(), userIdentity,
                    context.getAppID(), context.getDeviceID(), context.getAuthType(), context.getTransType(),
                    context.getTransactionText(), challengeBuffer);

            // /auth/send 在同样条件下比较此上下文
            if (getServerConfig().getPendingCount() < 1) {
                // Uses the same pending-count test as validation, so the context is cached only
                // when the request was also validated.
                saveContextToCache(context, authRequestList, userIdentity);
            }

            return buildListResponse(gson, resp, authRequestList);
        } catch (Exception e) {
            LOGGER.error("[/auth/receive] ERROR", e);
            return buildErrorResponse(resp, e);
        } finally {
            LOGGER.info("[/auth/receive][end]");
        }
    }

    /**
     * 缓存认证的上下文：每个认证请求的challenge一条，deviceID为null，AuthFinishHandler.validateContext按此格式比较
     */
    @SneakyThrows
    private void saveContextToCache(AuthSendContext context, List<AuthenticationRequest> authRequestList, String userIdentity) {
        // The context string is built once, and the same text is stored under each request's
        // challenge key.
        String reqParam = buildContextString(context.getUserName(), context.getRf1(), context.getRf2(),
                context.getAppID(), null, context.getTransType(), context.getAuthType(),
                context.getChallenge());
        ChallengeStore challengeStore = GuiceUtil.getProcessorInjector().getInstance(ChallengeStore.class);
        for (AuthenticationRequest authRequest : authRequestList) {
            // Each request's own server challenge, base64-encoded, keys its entry, so the
            // finishing call can find the entry from the challenge echoed back in the client's
            // response.
            String challenge = Convert.toBase64(authRequest.getOperationHeader().getServerData().getChallenge());
            challengeStore.setRedisValue("uaf.auth.context." + challenge + '-' + userIdentity, 300, reqParam);
        }
    }

    @SneakyThrows
    private void validateRequest(ReceiveReqPayload<AuthSendContext> payload) {
        if (payload == null || payload.getContext() == null) {
            throw new ValidationException("context",
                    ValidationResult.EMPTY);
        }
        AuthSendContext context = payload.getContext();
        Validator.validate("userName", context.getUserName());
        Validator.validate("appID", context.getAppID());
        Validator.validate("deviceID", context.getDeviceID());
        Validator.validateAll("authType", context.getAuthType());
        Validator.validate("transType", context.getTransType());
        Validator.validate("transNo", context.getTransNo());
        Validator.validate("rf1", context.getRf1());
        Validator.validate("rf2", context.getRf2());
        Validator.validate("transactionText", context.getTransactionText());
        if (null != context.getDevices()) {
            Validator.validateDeviceDetails(context.getDevices());
        }
    }

}
