/*
 * Turns a JSON /oob/generate request into a JSON reply. handle parses the body into
 * ReceiveReqPayload<OOBGenerateContext>, runs the inherited whitelist check, then validateContext,
 * then asks an injected OobGenerateProcessor for the token, and wraps the result in a
 * FidoRespPayload. Any exception on that path is logged and turned into an error body by the
 * inherited buildErrorResponse, so handle returns a string on failure too.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.schema.OOBGenerate;
import com.ixdario.uaf.remote.auth.processor.OobGenerateProcessor;
import com.ixdario.uaf.servlet.v1.request.OOBGenerateContext;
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
 * Handles /oob/generate: issues an OOB authToken (and, when isGen is set, its QR code) for the
 * given scanData. The token's status starts at NONE_SCANCODE.
 */
public class OobGenerateHandler extends BaseAuthHandler {

	private static final Logger log = LogManager.getLogger(OobGenerateHandler.class);

	public String handle(String payload) {
		log.info("[/oob/generate][begin]");
		String jsonResult = null;
		Gson gson = UAFSchemaBuilder.getGson();
		FidoRespPayload<OOBGenerate> fidoRespPayload = new FidoRespPayload<OOBGenerate>();

		// The anonymous TypeToken subclass keeps the generic argument OOBGenerateContext, which
		// erasure would drop from a plain class literal, so Gson can build the typed context.
		Type type = new TypeToken<ReceiveReqPayload<OOBGenerateContext>>() {
		}.getType();

		try {
			ReceiveReqPayload<OOBGenerateContext> receiveReqPayload = gson.fromJson(payload, type);
			OOBGenerateContext context = receiveReqPayload.getContext();
			// The whitelist check runs before field validation; this endpoint passes null as the
			// sixth argument, the one OobStatusHandler fills with transType.
			checkWhiteListAndSetContext(payload, context.getTransNo(), context.getUserName(),
					context.getAppID(), null, null, Constants.Method.OOB_GENERATE);
			validateContext(receiveReqPayload);
			// The processor is looked up from the Guice processor injector on each request, not
			// held in a field.
			OobGenerateProcessor processor = GuiceUtil.getProcessorInjector().getInstance(OobGenerateProcessor.class);
			OOBGenerate oobGenerate = processor.generateOobToken(context.getScanData(), context.isGen());
			// Status and description are set only after the processor returns, so a failure leaves
			// the response fields to buildErrorResponse.
			fidoRespPayload.setStatusCode(Constants.StatusCode.OK.getCode());
			fidoRespPayload.setDescription("OK");
			fidoRespPayload.setUafRequest(oobGenerate);
			jsonResult = gson.toJson(fidoRespPayload);
		} catch (Exception e) {
			log.error("oobGenerate error", e);
			jsonResult = buildErrorResponse(fidoRespPayload, e);
		}

		log.info("[/oob/generate][end]");
		return jsonResult;
	}

	/**
	 * A missing payload or context is reported as EMPTY under the name context; otherwise
	 * Validator checks scanData and reports under the field name scanData.
	 */
	private void validateContext(ReceiveReqPayload<OOBGenerateContext> receiveReqPayload) throws ValidationException {
		if (null != receiveReqPayload && null != receiveReqPayload.getContext()) {
			Validator.validate("scanData", receiveReqPayload.getContext().getScanData());
		} else {
			throw new ValidationException("context", Validator.ValidationResult.EMPTY);
		}
	}
}
