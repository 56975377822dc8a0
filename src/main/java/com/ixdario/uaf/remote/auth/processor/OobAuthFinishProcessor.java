/*
 * Completes the app side of an out-of-band authentication. It checks a client's authentication
 * response and, if the policy accepts the authenticator, marks the token's stored record as
 * authenticated by the app. finishOobAuth runs validation and the replay, extension and TLS checks
 * first, then the policy check, and only then calls setOobStatus. Any failure throws before the
 * record changes.
 */
package com.ixdario.uaf.remote.auth.processor;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.ProtocolProcessorBase;
import com.ixdario.uaf.protocol.v1.processor.exception.AuthenticationFailedException;
import com.ixdario.uaf.protocol.v1.processor.exception.PolicyNotFoundException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationResponse;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorRegistration;
import com.ixdario.uaf.protocol.v1.schema.OOBInfo;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.uaf.remote.authentication.response.AuthFinalChallengeValidator;
import com.ixdario.uaf.remote.plugin.AuthServicePluginManager;
import com.google.inject.Inject;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OobAuthFinishProcessor extends ProtocolProcessorBase {

    private static final Logger logger = LogManager.getLogger(OobAuthFinishProcessor.class);

    AuthServicePluginManager pluginManager;

    @Inject
    public void setServiceManager(AuthServicePluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @SneakyThrows
    public void finishOobAuth(AuthenticationResponse response, String appId, String authType,
                              String serviceVersion, String transType, String authToken, String username) {
        logger.info("UAPOOBAuthFinishProcessor Validating authentication response");
        // Facet IDs for appId are loaded before the validator runs.
        loadFacetIds(appId);

        AuthFinalChallengeValidator validator = new AuthFinalChallengeValidator(serverConfig,
                Constants.Operation.REG, appId);
        //validate response message
        validator.validate(response);

        ServerData serverData = response.getOperationHeader().getServerData();

        checkReplayAttack(serverData);
        checkExtensions(response.getOperationHeader().getExtensions());
        checkTlsData(response.getFinalChallengeParams().getTLSData());

        String userAliasName = serverData.getUserName();
        String policyname = serverData.getPolicyName();
        logger.info("Auth Response userAliasName[{}], policyname[{}]", userAliasName, policyname);

        AuthenticatorRegistration authReg = response.getAuthentication();
        // failAuthentication always throws, so the AAID read below runs only when a registration
        // is present.
        if (authReg == null) {
            failAuthentication("No AuthenticatorRegistration found in the registration response for user[" + userAliasName +
                    "], policy[" + policyname + "].");
        }
        String aaid = authReg.getAaid();

        Policy policy = policyManager.findPolicy(authType, appId, transType);
        logger.info("Policy:" + UAFSchemaBuilder.getGson().toJson(policy));

        // A missing policy and an unaccepted AAID both end in BIZ_POLICY_NOT_FOUND. The policy key
        // in the log is only text built for the message.
        if (null == policy || !isAaidAccepted(policy, aaid)) {
            logger.error("Requested policy {} is not available on server", "POLICY_" + appId + "_" + authType);
            throw new PolicyNotFoundException(UAFErrorCode.BIZ_POLICY_NOT_FOUND);
        }

        // APP_AUTH is one of the statuses at which OobInfoStore.getOobInfo deletes the record
        // after returning it.
        setOobStatus(authToken, username, Constants.OOBStatus.APP_AUTH.getStatus());
    }

    protected void failAuthentication(String message) {
        logger.error(message);
        throw new AuthenticationFailedException(message);
    }

    /**
     * Overwrites the record's auth data with the username, replacing what
     * buildAuthenticationRequests stored there, and saves the record back under the same token. It
     * assumes a record still exists for the token.
     */
    public void setOobStatus(String authToken, String username, int status) {

        OOBInfo oobInfo = loadOobInfo(authToken);
        oobInfo.setAuthData(username);
        oobInfo.setStatus(status);

        saveOobInfo(oobInfo, authToken);
    }
}
