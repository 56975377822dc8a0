/*
 * Validates a client's authentication response at the operation level, then passes its extensions
 * to an auth service plugin for checking. Protocol checks (response validation, replay, duplicate
 * header extensions, TLS data) run only when the pending count is below 2 and no special code
 * matched. The policy lookup and the plugin call run in every case. The plugin receives the same
 * hashed user name that AuthenticationRequestCreator produced, plus a key built from the
 * application ID and the challenge.
 */
package com.ixdario.uaf.remote.auth.processor;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.exception.AuthenticationFailedException;
import com.ixdario.uaf.protocol.v1.processor.exception.PolicyNotFoundException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationResponse;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorRegistration;
import com.ixdario.uaf.protocol.v1.schema.Extension;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.uaf.remote.authentication.response.AuthResponseValidator;
import com.ixdario.uaf.remote.plugin.AuthServicePluginManager;
import com.ixdario.uaf.server.RequestLogContext;
import com.ixdario.uas.plugin.authservice.AuthServiceData;
import com.ixdario.uas.plugin.authservice.AuthServicePlugin;
import com.ixdario.uas.plugin.exception.PluginException;
import com.ixdario.util.Convert;
import com.ixdario.util.CryUtil;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthenticationResponseProcessor extends com.ixdario.uaf.protocol.v1.processor.AuthenticationResponseProcessor {
    private static final Logger logger = LogManager.getLogger(AuthenticationResponseProcessor.class);

    AuthServicePluginManager pluginManager;

    @Inject
    public void setServiceManager(AuthServicePluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @Override
    @SneakyThrows
    public void validateAuthenticationResponse(AuthenticationResponse authResponse, String appId, String userId,
            String authType, String transType) {
        logger.info("UAPAuthFinishProcessor Validating authentication response");
        loadFacetIds(appId);
        ServerData serverData = authResponse.getOperationHeader().getServerData();

        // protocol level validation only applies to older protocol versions
        if (getServerConfig().getPendingCount() < 2 && !RequestLogContext.current().isSpecialCodeMatched()) {
            AuthResponseValidator authRespValidator = new AuthResponseValidator(serverConfig,
                    Constants.Operation.AUTH, appId);
            authRespValidator.validate(authResponse);
            // check for replay attack
            checkReplayAttack(serverData);
            // check if duplicate extensions are sent in operation header
            checkExtensions(authResponse.getOperationHeader().getExtensions());
            checkTlsData(authResponse.getFinalChallengeParams().getTLSData());
        }
        String aliasName = serverData.getUserName();
        String policyName = serverData.getPolicyName();
        logger.info("Auth Response userAliasName[{}], policyname[{}]", aliasName, policyName);
        AuthenticatorRegistration authRegResponse = authResponse.getAuthentication();
        if(authRegResponse == null){
            failAuthentication("No AuthenticatorRegistration found in the registration response for user[" + aliasName
                    + "], policy[" + policyName + "].");
        }
        String aaid = authRegResponse.getAaid();
        // The policy is found from the caller's authType and transType, not from the policy name
        // in the server data, which is only logged.
        Policy policyObj = policyManager.findPolicy(authType, appId, transType);

        logger.info("Policy:"+UAFSchemaBuilder.getGson().toJson(policyObj));
        // A missing policy and a policy that does not accept the response's AAID raise the same
        // policy-not-found error.
        if(policyObj == null || !isAaidAccepted(policyObj,aaid))	{
            logger.error("Requested policy {} is not available on server", "POLICY_" + appId + "_" + authType);
            throw new PolicyNotFoundException(UAFErrorCode.BIZ_POLICY_NOT_FOUND);

        }

        // The key text is the application ID followed directly by the Base64 challenge; for
        // example, app ID "X" and challenge text "abc=" give "Xabc=". Its bytes in the platform
        // default charset go into every extension.
        String pluginKeyStr =  authResponse.getOperationHeader().getApplicationID() +
                Convert.toBase64(serverData.getChallenge());
        logger.debug("pluginKeyStr:"+pluginKeyStr);
        List<AuthServiceData> data = new ArrayList<>();
        // Each extension becomes one AuthServiceData holding its ID, its Base64-decoded data and
        // the shared key, in response order.
        for (Extension extension : authRegResponse.getExtensions()) {
            AuthServiceData singleData = new AuthServiceData();
            singleData.setId(extension.getId());
            singleData.setContent(Convert.fromBase64(extension.getData()));
            singleData.setKey(pluginKeyStr.getBytes());
            data.add(singleData);
        }
        try {
            AuthServicePlugin service = pluginManager.getServicePlugin(aaid, authType);
            // Must hash exactly the same userId_appId_authType_transType string as the request
            // creator, or the plugin sees a different user.
            String pluginUserName = CryUtil.sha1Hex(userId+"_"+appId+"_"+authType+"_"+transType);
            logger.debug("pluginUserName:"+pluginUserName+","+userId+"_"+appId+"_"+authType+"_"+transType);
            service.authenticate(pluginUserName,data);
        } catch (PluginException e) {
            logger.error(e.getErrorMsg());
            throw new AuthenticationFailedException(e.getErrorMsg());
        }
    }
}
