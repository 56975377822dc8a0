/*
 * Starts out-of-band authentication for one device and one or more auth types. handle parses an
 * OOBAuthContext and runs the whitelist step with the first requested auth type. It validates the
 * context, builds a user identity from userName, rf1 and rf2, and has an AuthRequestBuilder create
 * one AuthenticationRequest per auth type. The response maps each requested auth type to the JSON
 * of a one-element request list. storeAuthContext then writes each request's challenge, keyed with
 * the user identity, into the ChallengeStore for a later step. Any exception on this path becomes
 * the error response.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationRequest;
import com.ixdario.uaf.remote.auth.processor.AuthRequestBuilder;
import com.ixdario.uaf.servlet.v1.validation.ValidationException;
import com.ixdario.uaf.servlet.v1.validation.Validator;
import com.ixdario.uaf.servlet.v1.request.OOBAuthContext;
import com.ixdario.uaf.servlet.v1.request.ReceiveReqPayload;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.ixdario.util.Convert;
import com.ixdario.util.TextUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Injector;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OobAuthReceiveHandler extends BaseAuthHandler {
	
	private static final Logger log = LogManager.getLogger(OobAuthReceiveHandler.class);

	public String handle(String payload) {
		log.info("[/oob/receive][begin]");
		String jsonResult = null;
        Gson gson = UAFSchemaBuilder.getGson();
        FidoRespPayload<Map<String, String>> fidoRespPayload = new FidoRespPayload<Map<String, String>>();

        Type type = new TypeToken<ReceiveReqPayload<OOBAuthContext>>() {
        }.getType();

        try {
            ReceiveReqPayload<OOBAuthContext> receiveReqPayload = gson.fromJson(payload, type);
            OOBAuthContext context = receiveReqPayload.getContext();
            // Only the first entry of the authType list is given to the whitelist step. Every
            // entry is checked later by validatePayload.
            checkWhiteListAndSetContext(payload, receiveReqPayload.getContext().getTransNo(), receiveReqPayload.getContext().getUserName(),
            		receiveReqPayload.getContext().getAppID(), context.getAuthType().get(0),
            		receiveReqPayload.getContext().getTransType(), Constants.Method.OOBAUTH_INIT);
            validatePayload(receiveReqPayload);
            Injector injector = GuiceUtil.getProcessorInjector();
            AuthRequestBuilder builder = injector.getInstance(AuthRequestBuilder.class);
            // The same identity string is used for building requests and as the suffix of the
            // challenge-store key, so both must match.
            String userIdentity = generateUserIdentity(context.getUserName(), context.getRf1(), context.getRf2());
            // The builder returns requests keyed by auth type string. The loop below looks them up
            // with the values from context.getAuthType().
            Map<String, AuthenticationRequest> authRequests = builder.buildAuthenticationRequests(userIdentity, context.getAppID(), context.getAuthType(), context.getTransType(),
            		context.getDevices().getDeviceID(), context.getAuthToken(), context.getAuthData());
            log.info("response=" + gson.toJson(authRequests));
            fidoRespPayload.setStatusCode(Constants.StatusCode.OK.getCode());
            fidoRespPayload.setDescription("OK");

            // LinkedHashMap keeps the order of the requested auth types. For example, the types
            // [A, B] give {A: "[reqA]", B: "[reqB]"}, each value being a JSON string rather than a
            // nested object. A repeated type overwrites its earlier value but keeps its first
            // position.
            Map<String, String> uafReqMap = new LinkedHashMap<>();

            for(String authtype:context.getAuthType()){
            	List<AuthenticationRequest> reqs = new ArrayList<>();
            	reqs.add(authRequests.get(authtype));

            	uafReqMap.put(authtype, gson.toJson(reqs));
            }
            fidoRespPayload.setUafRequest(uafReqMap);
            jsonResult = gson.toJson(fidoRespPayload);

            // Storing runs after jsonResult is built but inside the try. If storing fails, the
            // catch replaces the OK response with an error response.
            storeAuthContext(context, authRequests, userIdentity);
        } catch (Exception e) {
            log.error("regInit error", e);
            jsonResult = buildErrorResponse(fidoRespPayload, e);
        }

        log.info("[/oob/receive][end]");
        return jsonResult;
		
	}
	
	/**
	 * SneakyThrows lets the checked ValidationException be thrown without declaring it.
	 */
	@SneakyThrows
	void validatePayload(ReceiveReqPayload<OOBAuthContext> receiveReqPayload) {
		if (null != receiveReqPayload && null != receiveReqPayload.getContext()) {
			OOBAuthContext context = receiveReqPayload.getContext();
			Validator.validate("authToken", context.getAuthToken());
			Validator.validate("authData", context.getAuthData());
			Validator.validate("userName", context.getUserName());
			Validator.validate("appID", context.getAppID());

			List<String> authTypeList = context.getAuthType();
			// A null or empty authType list fails as EMPTY. Otherwise every entry is validated on
			// its own.
			if(null!= authTypeList && authTypeList.size() > 0){
				for(String authType:authTypeList){
					Validator.validate("authType", authType);
				}
			}else{
				throw new ValidationException("authType", Validator.ValidationResult.EMPTY);
			}

			Validator.validate("rf1", context.getRf1());
			Validator.validate("rf2", context.getRf2());
			Validator.validate("transType", context.getTransType());
			Validator.validate("deviceID", context.getDevices().getDeviceID());
			Validator.validate("transNo", context.getTransNo());
			String transactionText = context.getTransactionText();
			Validator.validate("transactionText", transactionText);
			// A non-blank transactionText must be Base64 whose bytes decode as UTF-8. The fresh
			// decoder reports malformed input as an exception, which maps to INVALID_CHARACTERS.
			// An exception from fromBase64 itself sits outside the inner try and propagates
			// unchanged.
			if (!TextUtil.isBlank(transactionText)) {
				byte[] strBytes = Convert.fromBase64(transactionText);
				try {
					StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(strBytes));
				} catch (Exception e) {
					log.error(e);
					throw new ValidationException("transactionText", Validator.ValidationResult.INVALID_CHARACTERS);
				}
			}
			// The whole devices object gets a separate check, after its deviceID was already
			// validated individually above.
			Validator.validateDeviceDetails(context.getDevices());
		} else {
			throw new ValidationException("context", Validator.ValidationResult.EMPTY);
		}

	}
	/**
	 * For each built request that carries a challenge, this records the context under a key
	 * derived from that challenge and the user identity.
	 */
	@SneakyThrows
	private void storeAuthContext(OOBAuthContext context, Map<String, AuthenticationRequest> authRequests, String userIdentity) {
		Iterator<Map.Entry<String, AuthenticationRequest>> iter = authRequests.entrySet().iterator();
		List<String> authTypes = new ArrayList<String>();
		// The stored context lists REMOTE_OOBAUTH as its only auth type, whatever types were
		// requested.
		authTypes.add(Constants.AuthType.REMOTE_OOBAUTH.getAuthType());
		while (iter.hasNext()) {
			Map.Entry<String, AuthenticationRequest> entry = iter.next();
			// Requests missing any link from operation header down to challenge are skipped
			// silently, so nothing is stored for them.
			if (null != entry.getValue() && null != entry.getValue().getOperationHeader() && null != entry.getValue().getOperationHeader().getServerData()
					&& null != entry.getValue().getOperationHeader().getServerData().getChallenge()) {
				// The raw challenge is Base64-encoded so that it can form part of the string key.
				String challenge = Convert.toBase64(entry.getValue().getOperationHeader().getServerData().getChallenge());
				String contextStr = buildContextString(context.getUserName(), context.getRf1(), context.getRf2(), context.getAppID(),
						null, context.getTransType(), authTypes, null);
				Injector injector = GuiceUtil.getProcessorInjector();
				ChallengeStore challengeStore = injector.getInstance(ChallengeStore.class);
				// The stored value is the built context string followed by ",authToken=" and
				// ",authData=" with the raw request values.
				String val = contextStr +",authToken="+context.getAuthToken()+",authData="+context.getAuthData();
				// The key has the form "uaf.auth.context." + challenge + "-" + userIdentity, and
				// 300 is passed with it to setRedisValue.
				challengeStore.setRedisValue("uaf.auth.context." + challenge +"-"+userIdentity, 300, val);
			}
		}
	}

}
