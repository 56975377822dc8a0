/*
 * Creates a new out-of-band token and its stored record, optionally with a QR code image of the
 * token. The record starts at NONE_SCANCODE status, which AuthRequestBuilder later moves to
 * SCANCODE when it finds the token.
 */
package com.ixdario.uaf.remote.auth.processor;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.UAFException;
import com.ixdario.uaf.protocol.v1.processor.ProtocolProcessorBase;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.OOBGenerate;
import com.ixdario.uaf.protocol.v1.schema.OOBInfo;
import com.ixdario.uaf.remote.plugin.AuthServicePluginManager;
import com.ixdario.util.Convert;
import com.ixdario.util.ZXingCode;
import com.google.inject.Inject;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OobGenerateProcessor extends ProtocolProcessorBase {


    private static final Logger logger = LogManager.getLogger(OobGenerateProcessor.class);

    AuthServicePluginManager pluginManager;

    @Inject
    public void setServiceManager(AuthServicePluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * The token is the Base64 text of 32 random bytes, which is 44 characters with padding. Any
     * failure, including in saving or QR encoding, is logged and replaced by a UAFException with
     * PROTOCOL_GENERATE_AUTHTOKEN.
     */
    @SneakyThrows
    public OOBGenerate generateOobToken(String scanData, boolean withQrCode) {

        String authToken = null;

        try {
            byte[] randomToken = generateRandomBytes(32);
            authToken = Convert.toBase64(randomToken);

            OOBInfo oobInfo = new OOBInfo();
            oobInfo.setScanData(scanData);
            oobInfo.setStatus(Constants.OOBStatus.NONE_SCANCODE.getStatus());

            saveOobInfo(oobInfo, authToken);

            OOBGenerate oobGenerate = new OOBGenerate();
            oobGenerate.setAuthToken(authToken);
            if (withQrCode) {
                // The QR code encodes the token text itself, and its image bytes are returned as
                // Base64 in the result.
                byte[] qrcodeByte = ZXingCode.encodeLogoQrCode(null, authToken, null);
                oobGenerate.setQrcode(Convert.toBase64String(qrcodeByte));
            }

            return oobGenerate;
        } catch (Exception e) {
            logger.error("oobGenerate error", e);
            throw new UAFException(UAFErrorCode.PROTOCOL_GENERATE_AUTHTOKEN);
        }
    }
}
