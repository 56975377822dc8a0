/*
 * Handles the finish step of a UAF authentication: authFinish parses the JSON request into a
 * ReceiveReqPayload carrying an AuthSendContext and a uafResponse string, picks one
 * AuthenticationResponse, and compares the request with the context cached under the server
 * challenge and user identity. It then records the request in the log context, applies the
 * whitelist check, validates the field values, and hands the response to a processor chosen by the
 * first auth type. Both validations run only while the server config's pending count is below 1.
 * Any Exception becomes an error payload built by the base class, so callers get a JSON string
 * rather than a thrown Exception.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.AuthenticationResponseProcessor;
import com.ixdario.uaf.protocol.v1.processor.exception.AdditionUviException;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationResponse;
import com.ixdario.uaf.remote.auth.processor.AuthenticationAssertionVerifier;
import com.ixdario.uaf.server.RequestLogContext;
import com.ixdario.uaf.servlet.v1.validation.Validator;
import com.ixdario.uaf.servlet.v1.validation.Validator.ValidationResult;
import com.ixdario.uaf.servlet.v1.validation.ValidationException;
import com.ixdario.uaf.servlet.v1.request.AuthSendContext;
import com.ixdario.uaf.servlet.v1.request.ReceiveReqPayload;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.ixdario.util.Convert;
import com.google.common.base.Strings;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthFinishHandler extends BaseAuthHandler {

    private static final Logger log = LogManager
            .getLogger(AuthFinishHandler.class);

    /**
     * 
     * <p>
     * Title: authFinish
     * </p>
     * <p>
     * Description: 用户认证响应
     * </p>
     * @param msg 请求消息
     * @return 响应消息
     */
    public String authFinish(String msg) {

        log.info("[/auth/send][begin]");
        // Assigned exactly once, either by the success path at the end of the try block or by one
        // of the catch blocks.
        String responseMsg = null;

        // This instance may be swapped for the certificate variant below, and whichever instance
        // is current also serializes the success payload.
        Gson gson = UAFSchemaBuilder.getGson();
        FidoRespPayload generalPayload = new FidoRespPayload();
        // The anonymous TypeToken subclass captures the full generic type so Gson can build the
        // nested AuthSendContext.
        Type clazz = new TypeToken<ReceiveReqPayload<AuthSendContext>>() {
        }.getType();
        try {
            // 1. get AuthenticationResponse
            ReceiveReqPayload<AuthSendContext> payload = gson.fromJson(msg,
                    clazz);
            // Tags the request log with the appID as soon as the payload is parsed, before any
            // validation can fail.
            RequestLogContext.current().markSpecialCode(payload.getContext().getAppID());
            String msgJson = payload.getUafResponse();
            // The same variable is reused for the second parse, which reads the uafResponse string
            // as a JSON array.
            clazz = new TypeToken<List<AuthenticationResponse>>() {
            }.getType();
            // String compareTo is lexicographic, so every auth type ordering at or above
            // CERT_FINGERPRINT selects the certificate Gson, and only the first entry counts. When
            // the request has no authType the default Gson stays in use, even if validateContext
            // later fills the type in from the cache.
            if (null != payload.getContext().getAuthType()
                    && payload.getContext().getAuthType().get(0)
                    .compareTo(Constants.AuthType.CERT_FINGERPRINT.getAuthType()) >= 0) {
                // 证书指纹类认证使用特殊的序列化对象
                gson = UAFSchemaBuilder.getGsonProcessCert();
            }

            List<AuthenticationResponse> resps = gson.fromJson(msgJson, clazz);

            AuthenticationResponse uafResponse = null;
            // Two or more responses are narrowed by the Validator, a single one is taken as is,
            // and a null or empty list leaves uafResponse null so it is rejected just below.
            if (null != resps && !resps.isEmpty()) {
                if (resps.size() > 1) {
                    uafResponse = Validator.selectAuthenticationResponse(resps);
                } else {
                    uafResponse = resps.get(0);
                }
            }
            if (null == uafResponse) {
                log.error("uafResponse is Null");
                throw new ValidationException("uafResponse",
                        ValidationResult.EMPTY);
            }

            AuthSendContext context = payload.getContext();
            // The identity is used twice: as part of the cache key in validateContext and as the
            // user passed to the processor.
            String userIdentity = generateUserIdentity(context.getUserName(),
                    context.getRf1(), context.getRf2());

            // 2. validate payload
            if (getServerConfig().getPendingCount() < 1) {
                // Runs before the whitelist check and the processor because, when the request
                // omits authType, it fills authType and transType in from the cached context, and
                // it strips REMOTE_OOBAUTH from the list. Every later get(0) reads that updated
                // list.
                validateContext(payload, uafResponse, userIdentity);
            }
            // The raw request text is what gets recorded in the log context.
            checkWhiteListAndSetContext(msg,
                    payload.getContext().getTransNo(),
                    payload.getContext().getUserName(),
                    payload.getContext().getAppID(),
                    payload.getContext().getAuthType().get(0),
                    payload.getContext().getTransType(),
                    Constants.Method.AUTH_FINISH);
            if (getServerConfig().getPendingCount() < 1) {
                // Field validation runs after the log context is filled, so a rejected request is
                // still logged with its fields.
                validatePayload(payload);
            }

            // 3. validate AuthenticationResponse
            AuthenticationResponseProcessor processor = null;
            // The certificate threshold is tested first, so any type at or above it goes to
            // AuthenticationAssertionVerifier. Types below it but at or above REMOTE_FACEPRINT go
            // to the remote processor, and everything else goes to the local processor.
            if (null != payload.getContext().getAuthType()
                    && payload.getContext().getAuthType().get(0)
                            .compareTo(Constants.AuthType.CERT_FINGERPRINT
                                    .getAuthType()) >= 0) {
                processor = GuiceUtil.getProcessorInjector().getInstance(
                        AuthenticationAssertionVerifier.class);
            } else {
                if (null != payload.getContext().getAuthType()
                        && payload.getContext().getAuthType().get(0)
                                .compareTo(Constants.AuthType.REMOTE_FACEPRINT
                                        .getAuthType()) >= 0) {
                    // Fully qualified because this processor shares its simple name with the
                    // imported local AuthenticationResponseProcessor.
                    processor = GuiceUtil.getProcessorInjector().getInstance(
                            com.ixdario.uaf.remote.auth.processor.AuthenticationResponseProcessor.class);
                } else {
                    processor = GuiceUtil.getProcessorInjector().getInstance(
                            AuthenticationResponseProcessor.class);
                }
            }
            // Verification failures surface as exceptions. Returning normally is what lets the OK
            // payload below be built.
            processor.validateAuthenticationResponse(
                    uafResponse,
                    context.getAppID(),
                    userIdentity,
                    payload.getContext().getAuthType().get(0),
                    payload.getContext().getTransType());

            // 4. send response
            generalPayload
                    .setStatusCode(Constants.StatusCode.OK.getCode());
            generalPayload.setDescription("OK");
            responseMsg = gson.toJson(generalPayload);

        } catch (AdditionUviException e) {
            // Handled apart from the generic branch and not logged as an error; its extra data
            // ends up in the payload's additionuvi field.
            responseMsg = buildErrorResponse(generalPayload, e);
        } catch (Exception e) {
            log.error("authFinish error", e);
            // Every other failure, including parse errors and validation exceptions, is logged
            // with its stack trace before being mapped to a status code.
            responseMsg = buildErrorResponse(generalPayload, e);
        }

        log.info("[/auth/send][end]");

        return responseMsg;
    }

    /**
     * SneakyThrows lets the checked ValidationException escape without a throws clause. A null
     * payload or an empty uafResponse is rejected first, and then each context field is checked by
     * name.
     */
    @SneakyThrows
    void validatePayload(ReceiveReqPayload<AuthSendContext> payload) {
        if (null == payload || Strings.isNullOrEmpty(payload.getUafResponse())) {
            log.error("Payload does not contains uafResponse");
            throw new ValidationException("uafResponse",
                    ValidationResult.EMPTY);
        }
        Validator.validate("uafResponse", payload.getUafResponse());
        Validator.validate("appID", payload.getContext().getAppID());
        Validator.validate("userName", payload.getContext().getUserName());
        Validator.validate("transNo", payload.getContext().getTransNo());
        Validator.validate("rf1", payload.getContext().getRf1());
        Validator.validate("rf2", payload.getContext().getRf2());
        // Only the first auth type is validated.
        Validator.validate("authType", payload.getContext().getAuthType().get(0));
        Validator.validate("transType", payload.getContext().getTransType());
    }

    /**
     * <p>
     * Title: validateContext
     * </p>
     * <p>
     * Description: 比较send任务中和receive任务中的负载数据context是否一致
     * </p>
     * @param payload 负载数据
     * @param uafResponse 设备指纹认证响应
     * @param userIden 用户认证身份标识
     */
    @SneakyThrows
    void validateContext(ReceiveReqPayload<AuthSendContext> payload,
            AuthenticationResponse uafResponse, String userIden) {
        AuthSendContext context = payload.getContext();
        // The server challenge bytes from the response are Base64-encoded to form part of the
        // cache key.
        String serverChallenge = Convert
                .toBase64(uafResponse.getFinalChallengeParams()
                        .getServerChallenge().getChallenge());

        ChallengeStore challengeStore = GuiceUtil.getProcessorInjector()
                .getInstance(ChallengeStore.class);
        // Key format: with encoded challenge X and identity Y the lookup is
        // "uaf.auth.context.X-Y".
        String paramcache = challengeStore
                .getRedisValue("uaf.auth.context."
                        + serverChallenge + "-" + userIden);

        // A missing or blank cached value counts as a mismatch, as if the send-side context
        // differed.
        if (null == paramcache || "".equals(paramcache.trim())) {
            throw new ValidationException("send context and receive context",
                    ValidationResult.DIFFERENCE);
        }
        // When the request carries no authType, nothing is compared: authType and transType are
        // rebuilt from the cached comma-separated key:value items instead.
        if(null == payload.getContext().getAuthType()){
            String[] split = paramcache.split(",");
            for(String item : split){
                if(item.startsWith("authType")){
                    String[] split1 = item.split(":");
                    List<String> authTypes = new ArrayList<>();
                    // A two-character value is kept whole. Anything longer keeps only its first
                    // two characters, so "authType:0105" yields the list ["01"].
                    if(2 == split1[1].length()){
                        authTypes.add(split1[1]);
                    }else{
                        authTypes.add(split1[1].substring(0,2));
                    }
                    payload.getContext().setAuthType(authTypes);
                }
                if(item.startsWith("transType")){
                    String[] split1 = item.split(":");
                    payload.getContext().setTransType(split1[1]);
                }
            }
        }else{
            // The deviceID argument is null here, and StringBuilder renders it as "deviceID:null".
            // The challenge compared is the one from the request context, not the one in
            // uafResponse.
            String param = buildContextString(context.getUserName(),
                    context.getRf1(), context.getRf2(), context.getAppID(),
                    null, context.getTransType(), context.getAuthType(), // 此处不会为null
                    context.getChallenge());
            log.debug("auth validate context param:" + param + "---paramcache" +
                    paramcache);
            // Exact string equality, so any differing field, including a different set of auth
            // types after sorting, is rejected.
            if(!param.equals(paramcache)){
                throw new ValidationException("send context and receive context",
                        ValidationResult.DIFFERENCE);
            }
        }
        //去除remote-oobauth因素
        for (Iterator<String> iterator = context.getAuthType().iterator(); iterator
                .hasNext();) {
            // Removal goes through the iterator, which modifies the context's own list in place;
            // later calls in authFinish read the list without REMOTE_OOBAUTH entries.
            String authType = iterator.next();
            if(Constants.AuthType.REMOTE_OOBAUTH.getAuthType().equals(authType)){
                iterator.remove();
            }
        }
    }

    
}
