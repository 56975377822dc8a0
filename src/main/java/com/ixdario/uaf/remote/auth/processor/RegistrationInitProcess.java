/*
 * Builds the single registration request the server sends for a user, application, authenticator
 * type and version. It looks up the policy for that combination, adds the user's already
 * registered authenticators to its disallowed list, and asks an auth service plugin for extensions
 * to attach to the first accepted match criteria. It then makes a challenge from random bytes plus
 * caller bytes and fills the header, challenge, policy and user name.
 */
package com.ixdario.uaf.remote.auth.processor;

import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.processor.exception.AuthenticationFailedException;
import com.ixdario.uaf.protocol.v1.processor.exception.PolicyNotFoundException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.processor.RegistrationRequestProcessor;
import com.ixdario.uaf.protocol.v1.schema.Extension;
import com.ixdario.uaf.protocol.v1.schema.MatchCriteria;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.RegistrationRequest;
import com.ixdario.uaf.remote.plugin.AuthServicePluginManager;
import com.ixdario.uas.plugin.authservice.AuthServiceData;
import com.ixdario.uas.plugin.exception.PluginException;
import com.ixdario.util.Convert;
import com.ixdario.util.CryUtil;
import com.google.gson.Gson;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This processor completes the registration request with necessary
 * information.
 */
public class RegistrationInitProcess extends RegistrationRequestProcessor {

    private final static Logger logger = LogManager.getLogger(RegistrationInitProcess.class);

    /**
     * Set by Guice through the injected setter below; attachExtensions calls it, so it must be set
     * before a request is built.
     */
    AuthServicePluginManager pluginManager;

    @Inject
    public void setServiceManager(AuthServicePluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * Creates the complete {@link RegistrationRequest} object. Following is
     * taken care of:
     *
     * Look up the policy and disallow the already registered authenticators.
     * Attach the plugin extensions to the first accepted match criteria.
     * Set the challenge, the Application ID, the policy and the user name.
     */
    @SuppressWarnings("unchecked")
    @Override
    @SneakyThrows
    public List<RegistrationRequest> createRegistrationRequests(
            String username, String userId, String appId, String facetId,
            String authType, String version, byte[] extraBytes) {

        logger.info("UAPRegInitProcess begin");

        // The injected request's header, server data and challenge objects are used below without
        // null checks, so the injector must supply them already built.
        RegistrationRequest request = GuiceUtil.getProcessorInjector().getInstance(RegistrationRequest.class);
        Policy policy = policyManager.findPolicy(authType, appId, version);


        logger.info("authType=" + authType + " appID=" + appId);
        logger.info("Policy:"+ new Gson().toJson(policy));

        if (policy == null) {
            logger.error("Requested policy {} is not available on server",
                    "POLICY_" + appId + "_" + authType);
            throw new PolicyNotFoundException(UAFErrorCode.BIZ_POLICY_NOT_FOUND);
        }

        // These are criteria for authenticators this user already registered for the same app,
        // type and version; appending them to disallowed keeps them out of the policy sent back.
        List<MatchCriteria> existingMatchCriteria = getExistingMatchCriteriaForAuth(userId,
                appId, authType, version);
        if (existingMatchCriteria != null) {

            // Append them in disallowed.
            policy.appendDisallowed(existingMatchCriteria);
        }

        // Only the first criteria of the first accepted option gets extensions; a null or empty
        // accepted list, or an empty first option, skips the plugin call.
        MatchCriteria criteria = null;
        List<List<MatchCriteria>> allowed = policy.getAccepted();
        if (null != allowed && !allowed.isEmpty()) {
            List<MatchCriteria> currentOption = allowed.get(0);
            if (null != currentOption && !currentOption.isEmpty()) {
                criteria = currentOption.get(0);
            }
        }
        if (criteria != null) {
            // The registration key is the SHA-1 hex of userId_appId_authType_version, for example
            // the string 42_A_fp_1 for user 42, app A, type fp and version 1.
            attachExtensions(criteria, authType, CryUtil.sha1Hex(userId
                    + "_" + appId + "_" + authType+"_"+version));
        }

        // The challenge is 32 random bytes followed by extraBytes, so 8 extra bytes give a 40-byte
        // challenge; with null extraBytes ArrayUtils returns a copy of the random bytes alone.
        byte[] challenge = ArrayUtils.addAll(generateRandomBytes(32), extraBytes);
        // The same challenge bytes go into the server data and the request challenge; the server
        // data keeps the plain username, while the request username is userId_authType_version.
        request.getHeader().getServerData().withChallenge(challenge)
                .withPolicyName(policy.getPolicyName()).withUserName(username);

        request.getHeader().setApplicationID(getServerConfig().getApplicationId(appId));
        request.getChallenge().setChallenge(challenge);
        request.setPolicy(policy);
        request.setUsername(userId + "_" + authType+"_"+version);

        if (serverConfig.hasAppIdPlaceholder(appId)) {
            replaceAppId(request, appId);
        }
        List<RegistrationRequest> list = new ArrayList<RegistrationRequest>();
        list.add(request);
        logger.info("UAPRegInitProcess end");
        return list;
    }

    /**
     * Expects the criteria to hold at least one AAID, since the first one picks the plugin
     * together with authType. Each returned AuthServiceData becomes an Extension with its id and
     * Base64 content; a null or empty result leaves the criteria's extensions unchanged. A
     * PluginException is logged and rethrown as AuthenticationFailedException with the same
     * message.
     */
    public void attachExtensions(MatchCriteria criteria,
                                 String authType, String registrationKey) {
        try {
            String aaid = criteria.getAAID().get(0).toString();
            List<AuthServiceData> list = pluginManager.getServicePlugin(aaid, authType).pregregister(registrationKey);
            if (list != null && list.size() > 0) {
                List<Extension> extensions = new ArrayList<>();
                for (AuthServiceData data : list) {
                    Extension ext = new Extension();
                    ext.setId(data.getId());
                    ext.setData(Convert.toBase64(data.getContent()));
                    extensions.add(ext);
                }
                criteria.setExtensions(extensions);
            }

        } catch (PluginException e) {
            logger.error(e.getErrorMsg());
            throw new AuthenticationFailedException(e.getErrorMsg());
        }
    }
}
