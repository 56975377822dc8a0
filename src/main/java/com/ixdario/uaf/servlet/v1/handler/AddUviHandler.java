/*
 * Handles the add-UVI call. It parses the JSON into a context, checks the access list, validates
 * transNo and additionuvi, and turns additionuvi back into an AdditionUvi. It then hands that
 * object to an AdditionUviProcessor taken from the processor injector. The reply is an OK status,
 * or whatever buildErrorResponse makes of any exception.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.AdditionUviProcessor;
import com.ixdario.uaf.protocol.v1.schema.AdditionUvi;
import com.ixdario.uaf.servlet.v1.request.AddUviContext;
import com.ixdario.uaf.servlet.v1.request.ReceiveReqPayload;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.ixdario.uaf.servlet.v1.validation.ValidationException;
import com.ixdario.uaf.servlet.v1.validation.Validator;
import com.ixdario.util.Convert;
import com.ixdario.util.CryUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 追加UVI：additionuvi 是认证时服务端返回的加密数据（AuthenticationResponseProcessor.checkUviMatch）
 */
public class AddUviHandler extends BaseAuthHandler {
    private static final Logger LOGGER = LogManager.getLogger(AddUviHandler.class);

    public String handle(String addUviJson) {
        LOGGER.info("[/reg/adduvi][begin]");
        Gson gson = UAFSchemaBuilder.getGson();
        FidoRespPayload<String> resp = new FidoRespPayload<String>();
        Type addUviReqType = new TypeToken<ReceiveReqPayload<AddUviContext>>() {
        }.getType();
        try {
            ReceiveReqPayload<AddUviContext> addUviReq = gson.fromJson(addUviJson, addUviReqType);
            AddUviContext context = addUviReq.getContext();
            // This runs before validateContext, so a null context throws here and is answered by
            // the catch block.
            checkWhiteListAndSetContext(addUviJson, context.getTransNo(), context.getUserName(),
                    context.getAppID(), null, null, Constants.Method.ADD_UVI);
            validateContext(addUviReq);

            // 与生成时相反：Base64解码，用服务端加密密钥AES解密，得到AdditionUvi的JSON
            byte[] encrypted = Convert.fromBase64(context.getAdditionuvi());
            byte[] json = CryUtil.decryptAes128(encrypted, getServerConfig().getEncryptionKey());
            // new String(json) uses the platform default charset to turn the decrypted bytes into
            // JSON text.
            AdditionUvi additionUvi = gson.fromJson(new String(json), AdditionUvi.class);

            AdditionUviProcessor prc = GuiceUtil.getProcessorInjector().getInstance(AdditionUviProcessor.class);
            prc.addUvi(additionUvi);

            resp.setStatusCode(Constants.StatusCode.OK.getCode());
            resp.setDescription("OK");
            return gson.toJson(resp);
        } catch (Exception e) {
            LOGGER.error("[/reg/adduvi] ERROR", e);
            // buildErrorResponse turns the exception into the reply text; on both paths the
            // finally block still logs the end line.
            return buildErrorResponse(resp, e);
        } finally {
            LOGGER.info("[/reg/adduvi][end]");
        }
    }

    /**
     * Throws ValidationException for a null payload or null context, then checks only transNo and
     * additionuvi with Validator; userName and appID are not checked here.
     */
    private void validateContext(ReceiveReqPayload<AddUviContext> payload) throws ValidationException {
        if (payload == null || payload.getContext() == null) {
            throw new ValidationException("context", Validator.ValidationResult.EMPTY);
        }
        Validator.validate("transNo", payload.getContext().getTransNo());
        Validator.validate("additionuvi", payload.getContext().getAdditionuvi());
    }
}
