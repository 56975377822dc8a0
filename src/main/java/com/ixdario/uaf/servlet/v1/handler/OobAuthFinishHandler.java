/*
 * Completes an out-of-band authentication. After the access-list check, it validates the payload,
 * parses uafResponse as a list and selects one AuthenticationResponse. It then compares a rebuilt
 * context string with the one cached under that response's server challenge and the user identity.
 * Both validations run only when the pending count in the server config is below 1.
 * OobAuthFinishProcessor then finishes the authentication, and any exception becomes the error
 * reply through buildErrorResponse.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationResponse;
import com.ixdario.uaf.remote.auth.processor.OobAuthFinishProcessor;
import com.ixdario.uaf.servlet.v1.validation.ValidationException;
import com.ixdario.uaf.servlet.v1.validation.Validator;
import com.ixdario.uaf.servlet.v1.request.OOBAuthContext;
import com.ixdario.uaf.servlet.v1.request.ReceiveReqPayload;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.ixdario.util.Convert;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Injector;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OobAuthFinishHandler extends BaseAuthHandler {

	private static final Logger log = LogManager.getLogger(OobAuthFinishHandler.class);

	/**
	 * Handles /oob/send: checks the client's uafResponse against the context stored by /oob/receive
	 * and marks the authToken as APP_AUTH for the user. On success the reply carries only the OK
	 * status and description.
	 */
	public String handle(String payload) {
		log.info("[/oob/send][begin]");
		String jsonResult = null;
		Gson gson = UAFSchemaBuilder.getGson();
		FidoRespPayload<String> fidoRespPayload = new FidoRespPayload<String>();

		Type type = new TypeToken<ReceiveReqPayload<OOBAuthContext>>() {
		}.getType();

		try {
			ReceiveReqPayload<OOBAuthContext> receiveReqPayload = gson.fromJson(payload, type);
			OOBAuthContext context = receiveReqPayload.getContext();
			checkWhiteListAndSetContext(payload, context.getTransNo(), context.getUserName(),
					context.getAppID(), context.getAuthType().get(0),
					context.getTransType(), Constants.Method.OOBAUTH_FINISH);
			// Under load, when the pending count is 1 or more, payload validation is skipped, but
			// the null-response check below still runs.
			if (getServerConfig().getPendingCount() < 1) {
				validatePayload(receiveReqPayload);
			}
			// uafResponse is expected to be a JSON array of AuthenticationResponse objects.
			List<AuthenticationResponse> authResponses = gson.fromJson(receiveReqPayload.getUafResponse(), new TypeToken<List<AuthenticationResponse>>() {
			}.getType());
			AuthenticationResponse authResponse = null;
			// A null or empty list leaves authResponse null, which ends in the EMPTY error below.
			// With several responses, Validator.selectAuthenticationResponse picks one; a single
			// response is used directly.
			if (authResponses != null && !authResponses.isEmpty()) {
				if (authResponses.size() > 1) {
					authResponse = Validator.selectAuthenticationResponse(authResponses);
				} else {
					authResponse = authResponses.get(0);
				}
			}
			if (null == authResponse) {
				log.error("uafResponse is Null");
				throw new ValidationException("uafResponse", Validator.ValidationResult.EMPTY);
			}

			// Must come from the same userName, rf1 and rf2 as in the receive step; any difference
			// gives a different cache key, and the lookup fails.
			String userIdentity = generateUserIdentity(context.getUserName(), context.getRf1(), context.getRf2());
			if (getServerConfig().getPendingCount() < 1) {
				validateContext(context, authResponse, userIdentity);
			}

			Injector injector = GuiceUtil.getProcessorInjector();
			OobAuthFinishProcessor processor = injector.getInstance(OobAuthFinishProcessor.class);
			// The fourth argument is passed as null, and only the first auth type in the list
			// reaches the processor.
			processor.finishOobAuth(authResponse, context.getAppID(), context.getAuthType().get(0), null,
					context.getTransType(), context.getAuthToken(), context.getUserName());

			fidoRespPayload.setStatusCode(Constants.StatusCode.OK.getCode());
			fidoRespPayload.setDescription("OK");
			jsonResult = gson.toJson(fidoRespPayload);
		} catch (Exception e) {
			log.error("oobAuthFinish error", e);
			// There is no finally block; the end log below runs after either branch because both
			// branches only assign jsonResult.
			jsonResult = buildErrorResponse(fidoRespPayload, e);
		}

		log.info("[/oob/send][end]");
		return jsonResult;
	}

	@SneakyThrows
	void validatePayload(ReceiveReqPayload<OOBAuthContext> receiveReqPayload) {
		if (null != receiveReqPayload && null != receiveReqPayload.getContext()) {
			if (Strings.isNullOrEmpty(receiveReqPayload.getUafResponse())) {
				log.error("Payload does not contains uafResponse");
				throw new ValidationException("uafResponse", Validator.ValidationResult.EMPTY);
			}
			OOBAuthContext context = receiveReqPayload.getContext();
			Validator.validate("uafResponse", receiveReqPayload.getUafResponse());
			Validator.validate("authToken", context.getAuthToken());
			Validator.validate("authData", context.getAuthData());
			Validator.validate("userName", context.getUserName());
			Validator.validate("appID", context.getAppID());
			Validator.validateAll("authType", context.getAuthType());
			Validator.validate("rf1", context.getRf1());
			Validator.validate("rf2", context.getRf2());
			Validator.validate("transType", context.getTransType());
			Validator.validate("transNo", context.getTransNo());
		} else {
			throw new ValidationException("context", Validator.ValidationResult.EMPTY);
		}
	}

	/**
	 * Rebuilds the value OobAuthReceiveHandler.storeAuthContext stored under
	 * "uaf.auth.context.<Base64 challenge>-<userIdentity>" and compares it with the cached one.
	 */
	@SneakyThrows
	private void validateContext(OOBAuthContext context, AuthenticationResponse authResponse, String userIdentity) {
		// The challenge part of the key comes from the client's finalChallengeParams, so the
		// stored context is found only when the response echoes a challenge issued at the receive
		// step.
		String challenge = Convert.toBase64(authResponse.getFinalChallengeParams().getServerChallenge().getChallenge());
		ChallengeStore challengeStore = GuiceUtil.getProcessorInjector().getInstance(ChallengeStore.class);
		String cacheContext = challengeStore.getRedisValue("uaf.auth.context." + challenge + "-" + userIdentity);
		// A missing or whitespace-only cache entry is reported as DIFFERENCE, not as an empty
		// field.
		if (null == cacheContext || "".equals(cacheContext.trim())) {
			throw new ValidationException("send context and receive context", Validator.ValidationResult.DIFFERENCE);
		}
		// The auth type list is fixed to REMOTE_OOBAUTH instead of the request's own types, and
		// the challenge argument is null.
		List<String> authTypes = new ArrayList<String>();
		authTypes.add(Constants.AuthType.REMOTE_OOBAUTH.getAuthType());
		String contextStr = buildContextString(context.getUserName(), context.getRf1(), context.getRf2(), context.getAppID(),
				null, context.getTransType(), authTypes, null);
		// Appends ",authToken=<value>,authData=<value>", and the whole string must equal the
		// cached one exactly; a null token or data value becomes the text "null".
		String val = contextStr + ",authToken=" + context.getAuthToken() + ",authData=" + context.getAuthData();
		if (!val.equals(cacheContext)) {
			log.error("oob validate context param:" + val + "---cache:" + cacheContext);
			throw new ValidationException("send context and receive context", Validator.ValidationResult.DIFFERENCE);
		}
	}
}
