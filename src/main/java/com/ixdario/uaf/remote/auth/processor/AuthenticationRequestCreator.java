/*
 * Builds the single authentication request a client receives for a user and app. createRequests
 * takes the first auth type, in the caller's order, that has both a policy and registered
 * authenticators. It normalizes that policy against them, optionally asks an auth service plugin
 * for extensions to attach to the matching criteria, and then fills in the request's header,
 * challenge, policy and optional transactions. The plugin user name is the SHA-1 hex of user ID,
 * app ID, auth type and transaction type joined by underscores, the same string
 * AuthenticationResponseProcessor hashes when validating the reply.
 */
package com.ixdario.uaf.remote.auth.processor;

import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.UAFException;
import com.ixdario.uaf.policy2.PolicyNormalizer;
import com.ixdario.uaf.protocol.v1.processor.AuthenticationRequestBuilder;
import com.ixdario.uaf.protocol.v1.processor.TransactionBuilder;
import com.ixdario.uaf.protocol.v1.processor.exception.AuthenticationFailedException;
import com.ixdario.uaf.protocol.v1.processor.exception.AuthenticatorNotRegisteredException;
import com.ixdario.uaf.protocol.v1.processor.exception.PolicyNotFoundException;
import com.ixdario.uaf.protocol.v1.processor.exception.TxnContentCreationException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationRequest;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.Extension;
import com.ixdario.uaf.protocol.v1.schema.MatchCriteria;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.ServerChallenge;
import com.ixdario.uaf.remote.plugin.AuthServicePluginManager;
import com.ixdario.uas.plugin.authservice.AuthServiceData;
import com.ixdario.uas.plugin.authservice.AuthServicePlugin;
import com.ixdario.uas.plugin.exception.PluginException;
import com.ixdario.util.Convert;
import com.ixdario.util.CryUtil;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthenticationRequestCreator extends AuthenticationRequestBuilder {

    private static final Logger logger = LogManager.getLogger(AuthenticationRequestCreator.class);

    /**
     * Set by Guice through setServiceManager; attachExtensions uses it to find the plugin.
     */
    AuthServicePluginManager pluginManager;

    @Inject
    public void setServiceManager(AuthServicePluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @Override
    @SneakyThrows
    public List<AuthenticationRequest> createRequests(String userName, String userId,
                                                      String appId, String deviceId, List<String> authTypes, String transType,
                                                      String msg, byte[] randomNum) {
        // The code below relies on the injected request already having an operation header with
        // server data, since it fills those in without creating them.
        AuthenticationRequest authReq = GuiceUtil.getProcessorInjector().getInstance(AuthenticationRequest.class);

        // The challenge is 32 fresh random bytes followed by randomNum; for example, 8 bytes of
        // randomNum give a 40-byte challenge.
        byte[] serverChallenge = ArrayUtils.addAll(
                generateRandomBytes(32),
                randomNum);

        // check if policy is defined or not
        Policy policy = null;
        Set<Authenticator> authenticators = null;
        String authType = null;
        for(String type : authTypes)	{
            Policy typePolicy = policyManager.findPolicy(type, appId, transType);
            if(typePolicy == null)	{
                continue;
            }
            // policy and registrations come from the same authType
            if(authType == null)	{
                // authType is still null every time this line is reached, because it is set only
                // just before break, so each type that has a policy overwrites policy even when it
                // has no registrations. Example: with types [A, B], where A has a policy but no
                // authenticators and B has no policy, A's policy stays set and authenticators
                // stays null, which leads to the not-registered error below rather than the policy
                // error.
                policy = typePolicy;
            }

            // check if relevant authenticators are registered with this server
            Set<Authenticator> typeAuthenticators = findRegisteredAuthenticatorsNoDeviceId(userId, appId, type, transType);
            if(typeAuthenticators == null || typeAuthenticators.isEmpty()){
                continue;
            }

            // The first type with both a policy and registrations wins, and later types are not
            // examined.
            policy = typePolicy;
            authenticators = typeAuthenticators;
            authType = type;
            break;
        }

        if(policy == null) {
            // The logged name joins appId with the whole authTypes list, e.g. POLICY_app_[A, B].
            logger.error("Requested policy {} is not available on server", "POLICY_" + appId + "_" + authTypes);
            throw new PolicyNotFoundException(UAFErrorCode.BIZ_POLICY_NOT_FOUND);
        }



        if(authenticators == null || authenticators.isEmpty()){
            throw new AuthenticatorNotRegisteredException(UAFErrorCode.BIZ_AUTHENTICATOR_NOT_FOUND);
        }

        // match all normalized policy with the policy stored in database
        PolicyNormalizer.normalizePolicy(policy, authenticators);

        // check if extension needs to be attached to MatchCriteria
        MatchCriteria matchCriteria = findMatchingCriteria(policy);

        // Extensions are attached only when matching criteria exist; authType is non-null here
        // because it is set together with authenticators.
        if (matchCriteria != null) {
            String pluginUserName = CryUtil.sha1Hex(userId+"_"+appId+"_"+authType+"_"+transType);
            logger.debug("pluginusername="+userId+"_"+appId+"_"+authType+"_"+transType);
            attachExtensions(matchCriteria, authType, pluginUserName);
        }


        // The same challenge bytes go into both the server data and the ServerChallenge field,
        // together with the policy name and the display user name.
        authReq.getOperationHeader().getServerData().withChallenge(serverChallenge)
                .withPolicyName(policy.getPolicyName()).withUserName(userName);
        authReq.getOperationHeader().setApplicationID(getServerConfig().getApplicationId(appId));
        authReq.setServerChallenge(
                new ServerChallenge().withChallenge(serverChallenge));
        authReq.setPolicy(policy);
        // Transactions are built only when msg is non-null; any failure becomes
        // TxnContentCreationException, keeping a UAFException's own code and using the generic
        // create-failed code otherwise.
        if (msg != null) {
            try {
                authReq.setTransactions(TransactionBuilder.createTransactions(userId, tempDBUtil, msg,
                        authReq.getOperationHeader().getServerData(), cryptoEngine, appId, deviceId, authType, transType));
            } catch (Exception e) {
                logger.error("Failed to create the transaction from given transaction text[{}]", msg, e);
                if (e instanceof UAFException) {
                    UAFException uafe = (UAFException) e;
                    throw new TxnContentCreationException(uafe.getErrorCode());
                } else {
                    throw new TxnContentCreationException(UAFErrorCode.PROTOCOL_TXN_CONTENT_CREATE_FAILED);
                }
            }
        }

        // App ID placeholder replacement runs last, after the header and transactions have been
        // set.
        if (serverConfig.hasAppIdPlaceholder(appId)) {
            replaceAppId(authReq, appId);
        }

        List<AuthenticationRequest> authReqList = new ArrayList<AuthenticationRequest>();
        authReqList.add(authReq);
        return authReqList;
    }
    /**
     * Asks the plugin for pre-authentication data and turns each item into an Extension whose data
     * is the Base64 of its content; when the plugin returns null or an empty list, the criteria's
     * extensions are left unchanged.
     */
    public void attachExtensions(MatchCriteria matchCriteria,
                                  String authType, String userName) {
        try {
        // Only the first AAID of the criteria selects the plugin; an empty AAID list throws
        // IndexOutOfBoundsException, which is not caught here.
        String aaid = matchCriteria.getAAID().get(0).toString();
        AuthServicePlugin service = pluginManager.getServicePlugin(aaid, authType);
        List<AuthServiceData> data = service.preauthenticate(userName);
        if (data != null && data.size() > 0) {
            List<Extension> extLst = new ArrayList<>();
            for (AuthServiceData authData : data) {
                Extension ext = new Extension();
                ext.setId(authData.getId());
                ext.setData(Convert.toBase64(authData.getContent()));
                extLst.add(ext);
            }
            matchCriteria.setExtensions(extLst);
        }
        } catch (PluginException e) {
            logger.error(e.getErrorMsg());
            throw new AuthenticationFailedException(e.getErrorMsg());
        }
    }
}
