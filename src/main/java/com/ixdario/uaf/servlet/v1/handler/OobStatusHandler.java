/*
 * Answers a JSON /oob/status request with the OOB info held for an authToken. handle parses the
 * body into ReceiveReqPayload<OOBAuthContext>, runs the inherited whitelist check with the
 * context's transType and the OOB_STATUS method, validates authToken, then reads the info from a
 * new OobInfoStore and returns it as uafRequest in an OK FidoRespPayload. Exceptions anywhere on
 * that path are logged and become an error body through buildErrorResponse.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.schema.OOBInfo;
import com.ixdario.uaf.remote.auth.processor.OobInfoStore;
import com.ixdario.uaf.servlet.v1.request.OOBAuthContext;
import com.ixdario.uaf.servlet.v1.request.ReceiveReqPayload;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.ixdario.uaf.servlet.v1.validation.ValidationException;
import com.ixdario.uaf.servlet.v1.validation.Validator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles /oob/status: returns the OOB info stored for the authToken. OobInfoStore deletes it once
 * the status is final (APP_AUTH, SERVER_AUTH or AUTH_FAIL).
 */
public class OobStatusHandler extends BaseAuthHandler {

	private static final Logger log = LogManager.getLogger(OobStatusHandler.class);

	public String handle(String payload) {
		log.info("[/oob/status][begin]");
		String jsonResult = null;
		Gson gson = UAFSchemaBuilder.getGson();
		FidoRespPayload<OOBInfo> fidoRespPayload = new FidoRespPayload<OOBInfo>();

		// Gson needs this TypeToken to keep the OOBAuthContext type argument at runtime.
		Type type = new TypeToken<ReceiveReqPayload<OOBAuthContext>>() {
		}.getType();

		try {
			ReceiveReqPayload<OOBAuthContext> receiveReqPayload = gson.fromJson(payload, type);
			OOBAuthContext context = receiveReqPayload.getContext();
			// Unlike /oob/generate, this call passes the context's transType through to the
			// whitelist check.
			checkWhiteListAndSetContext(payload, context.getTransNo(), context.getUserName(),
					context.getAppID(), null, context.getTransType(), Constants.Method.OOB_STATUS);
			validateContext(receiveReqPayload);
			// A new OobInfoStore is created on each call, so every status poll reads the store
			// again.
			OOBInfo oobInfo = new OobInfoStore().getOobInfo(context.getAuthToken());
			fidoRespPayload.setStatusCode(Constants.StatusCode.OK.getCode());
			fidoRespPayload.setDescription("OK");
			fidoRespPayload.setUafRequest(oobInfo);
			jsonResult = gson.toJson(fidoRespPayload);
		} catch (Exception e) {
			log.error("oobStatus error", e);
			jsonResult = buildErrorResponse(fidoRespPayload, e);
		}

		log.info("[/oob/status][end]");
		return jsonResult;
	}

	/**
	 * Only authToken is validated here; the other OOBAuthContext fields get no check on this
	 * endpoint. A null payload or context is reported as EMPTY under the name context.
	 */
	private void validateContext(ReceiveReqPayload<OOBAuthContext> receiveReqPayload) throws ValidationException {
		if (null != receiveReqPayload && null != receiveReqPayload.getContext()) {
			Validator.validate("authToken", receiveReqPayload.getContext().getAuthToken());
		} else {
			throw new ValidationException("context", Validator.ValidationResult.EMPTY);
		}
	}
}
