/*
 * Reads an out-of-band token's record from the challenge store, where it is kept as JSON under the
 * key "uaf.oob." plus the token. A record in a final status is returned one last time and then
 * deleted, so reading the same token afterwards reports it as not found.
 */
package com.ixdario.uaf.remote.auth.processor;

import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.UAFException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.OOBInfo;
import com.ixdario.util.TextUtil;
import com.google.gson.Gson;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OobInfoStore {
    private static final Logger logger = LogManager.getLogger(OobInfoStore.class);

    /**
     * Store or parse failures become PROTOCOL_OOB_STATUS_ERROR. A missing record raises
     * PROTOCOL_AUTHTOKEN_NOT_FOUND outside the try block, so it keeps that code instead of being
     * remapped.
     */
    @SneakyThrows
    public OOBInfo getOobInfo(String authToken) {

        OOBInfo oobInfo = null;
        try {
            oobInfo = loadOobInfo(authToken);
            //If the state of oobInfo is app_auth/server_auth/auth_fail, delete oobInfo
            if (null != oobInfo && (oobInfo.getStatus() == Constants.OOBStatus.APP_AUTH.getStatus()
                    || oobInfo.getStatus() == Constants.OOBStatus.SERVER_AUTH.getStatus()
                    || oobInfo.getStatus() == Constants.OOBStatus.AUTH_FAIL.getStatus())) {
                // The record is already in memory when it is deleted, so this call still returns
                // it to the caller.
                deleteOobInfo(authToken);
            }
        } catch (Exception e) {
            logger.error("oobGenerate error", e);
            throw new UAFException(UAFErrorCode.PROTOCOL_OOB_STATUS_ERROR);
        }

        if (null != oobInfo) {
            return oobInfo;
        } else {
            throw new UAFException(UAFErrorCode.PROTOCOL_AUTHTOKEN_NOT_FOUND);
        }
    }

    @SneakyThrows
    private OOBInfo loadOobInfo(String authToken) {
        Gson gson = new Gson();
        ChallengeStore challengeStore = GuiceUtil.getProcessorInjector().getInstance(ChallengeStore.class);
        String oobStr = challengeStore.getRedisValue("uaf.oob." + authToken);
        // A blank or absent stored value yields null rather than a parse error.
        if (TextUtil.isNotBlank(oobStr)) {
            return gson.fromJson(oobStr, OOBInfo.class);
        }
        return null;
    }

    @SneakyThrows
    private void deleteOobInfo(String authToken) {
        ChallengeStore challengeStore = GuiceUtil.getProcessorInjector().getInstance(ChallengeStore.class);
        challengeStore.deleteRedisValue("uaf.oob." + authToken);
    }


}
