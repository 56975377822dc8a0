/*
 * Builds one UAF authentication request per requested auth type for an out-of-band login, after
 * marking the token's stored record as scanned. buildAuthenticationRequests loads the record for
 * the token, sets its status and data, and saves it back. For each type it then looks up the
 * policy, trims the accepted list against the user's registered authenticators, and wraps the
 * policy with a fresh 32-byte challenge. For one range of type strings, preauth data from an
 * auth-service plugin is attached to the match criteria through attachPreauthExtensions, which
 * needs pluginManager to have been injected first.
 */
package com.ixdario.uaf.remote.auth.processor;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.UAFException;
import com.ixdario.uaf.policy2.PolicyNormalizer;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.ProtocolProcessorBase;
import com.ixdario.uaf.protocol.v1.processor.exception.AuthenticationFailedException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationRequest;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.Extension;
import com.ixdario.uaf.protocol.v1.schema.MatchCriteria;
import com.ixdario.uaf.protocol.v1.schema.OOBInfo;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.ServerChallenge;
import com.ixdario.uaf.remote.plugin.AuthServicePluginManager;
import com.ixdario.uas.plugin.authservice.AuthServiceData;
import com.ixdario.uas.plugin.exception.PluginException;
import com.ixdario.util.Convert;
import com.ixdario.util.CryUtil;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthRequestBuilder extends ProtocolProcessorBase {

    private static final Logger logger = LogManager.getLogger(AuthRequestBuilder.class);

    /**
     * Set by Guice method injection through setServiceManager and read only in
     * attachPreauthExtensions.
     */
    AuthServicePluginManager pluginManager;

    @Inject
    public void setServiceManager(AuthServicePluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @SneakyThrows
    public Map<String, AuthenticationRequest> buildAuthenticationRequests(String username, String appId,
                                                                          List<String> authTypes, String transType, String deviceId, String authToken, String data) {
        OOBInfo oobInfo = loadOobInfo(authToken);
        if (null == oobInfo) {
            throw new UAFException(UAFErrorCode.PROTOCOL_AUTHTOKEN_NOT_FOUND);
        }

        // The record is saved with SCANCODE status and the caller's data before any policy work,
        // so this update remains even if a later type throws.
        oobInfo.setStatus(Constants.OOBStatus.SCANCODE.getStatus());
        oobInfo.setAuthData(data);
        saveOobInfo(oobInfo, authToken);

        Map<String, AuthenticationRequest> authenticationRequestMap = new HashMap<String, AuthenticationRequest>();
        UAFSchemaBuilder.getGson();

        for (String type : authTypes) {
            MatchCriteria matchCriteria;

            Policy policy = policyManager.findPolicy(type, appId, transType);
            logger.info("Policy:" + UAFSchemaBuilder.getGson().toJson(policy));


            // Kept as a bare request when no policy is found, so every type in the list still gets
            // a map entry.
            AuthenticationRequest authReq = new AuthenticationRequest();
            if (null != policy) {

                // Plain lexicographic string comparison. Types that sort at or after the
                // REMOTE_FACEPRINT string and before the CERT_FINGERPRINT string take this branch,
                // which looks up registrations without the device id. All other types use the
                // device-bound lookup in the else branch.
                if (type.compareTo(Constants.AuthType.CERT_FINGERPRINT.getAuthType()) < 0
                        && type.compareTo(Constants.AuthType.REMOTE_FACEPRINT.getAuthType()) >= 0) {

                    matchCriteria = findMatchingCriteria(policy);

                    // The REMOTE_OOBAUTH type keeps its policy unchanged and gets no
                    // registered-authenticator filtering and no preauth data.
                    if (!type.equals(Constants.AuthType.REMOTE_OOBAUTH.getAuthType())) {
                        Set<Authenticator> registeredAuthenticators = null;
                        registeredAuthenticators = findRegisteredAuthenticatorsNoDeviceId(username, appId, type,
                                transType);
                        if (null != registeredAuthenticators && !registeredAuthenticators.isEmpty()) {
                            // The criteria are re-read after normalization so that the preauth
                            // plugin is chosen from the AAIDs of the normalized policy rather than
                            // the configured one.
                            PolicyNormalizer.normalizePolicy(policy, registeredAuthenticators);
                            //if add preauth_data, then find preauth_data from plugin, else do nothing
                            matchCriteria = findMatchingCriteria(policy);

                            // Uses the same hash input as RegistrationFinishProcessor when it
                            // registers with the plugin, so preauth lookups reach the same plugin
                            // user. For example, user u1, app app1, type t and trans pay hash
                            // "u1_app1_t_pay" into a 40-character SHA-1 hex string.
                            String pluginusername = CryUtil.sha1Hex(username + "_" + appId + "_" + type + "_" + transType);
                            logger.debug("pluginusername=" + username + "_" + appId + "_" + type + "_" + transType);
                            attachPreauthExtensions(matchCriteria, type, pluginusername);
                        } else {
                            // With no registered authenticators, the accepted list is cleared
                            // rather than left as configured.
                            policy.setAccepted(null);
                        }
                    }
                } else {
                    Set<Authenticator> registeredAuthenticators = null;
                    registeredAuthenticators = findRegisteredAuthenticators(username, appId, deviceId, type, transType);

                    if (null != registeredAuthenticators && !registeredAuthenticators.isEmpty()) {
                        PolicyNormalizer.normalizePolicy(policy, registeredAuthenticators);
                    } else {
                        policy.setAccepted(null);
                    }
                }


                // Replaces the bare instance with one from the processor injector before its
                // header is filled.
                authReq = GuiceUtil.getProcessorInjector().getInstance(AuthenticationRequest.class);

                // The same array goes into both the server data and the server challenge, so the
                // two carry identical bytes.
                byte[] challenge = generateRandomBytes(32);

                authReq.getOperationHeader().getServerData()
                        .withChallenge(challenge)
                        .withPolicyName(policy.getPolicyName())
                        .withUserName(username);
                // The application ID comes from the server config's mapping for appId, not from
                // appId as passed.
                authReq.getOperationHeader().setApplicationID(getServerConfig().getApplicationId(appId));
                authReq.setServerChallenge(new ServerChallenge());
                authReq.getServerChallenge().setChallenge(challenge);
                authReq.setPolicy(policy);
                // Placeholder substitution runs last, once the policy and the header are both set.
                if (serverConfig.hasAppIdPlaceholder(appId)) {
                    replaceAppId(authReq, appId);
                }
            }

            authenticationRequestMap.put(type, authReq);
        }

        return authenticationRequestMap;
    }

    /**
     * Uses only the first AAID in the criteria, so the criteria must hold at least one. Each
     * plugin item becomes an extension with its id and Base64-encoded content. The criteria's
     * extensions are replaced only when the plugin returns a non-empty list. A PluginException is
     * logged and rethrown as AuthenticationFailedException with the same message.
     */
    public void attachPreauthExtensions(MatchCriteria matchCriteria, String authtype, String pluginusername) {
        try {
            String aaid = matchCriteria.getAAID().get(0).toString();
            List<AuthServiceData> authServiceDataList = pluginManager.getServicePlugin(aaid, authtype).
                    preauthenticate(pluginusername);
            if (null != authServiceDataList && authServiceDataList.size() > 0) {
                List<Extension> preauthlist = new ArrayList<Extension>();
                for (AuthServiceData authServiceData : authServiceDataList) {
                    Extension extension = new Extension();
                    extension.setId(authServiceData.getId());
                    extension.setData(Convert.toBase64(authServiceData.getContent()));
                    preauthlist.add(extension);
                }
                matchCriteria.setExtensions(preauthlist);
            }

        } catch (PluginException pe) {
            logger.error(pe.getErrorMsg());
            throw new AuthenticationFailedException(pe.getErrorMsg());
        }
    }
}
