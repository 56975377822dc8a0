/*
 * Builds one UAF registration request for a user. It looks up the requested policy and adds the
 * user's existing registrations to it as disallowed criteria. It then prefixes 32 random bytes to
 * the caller's challenge and fills the request's header, challenge and policy. The result is a
 * list holding that single request.
 */
package com.ixdario.uaf.protocol.v1.processor;

import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.policy2.PolicyNormalizer;
import com.ixdario.uaf.protocol.v1.processor.exception.PolicyNotFoundException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.MatchCriteria;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.RegistrationRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Facade class to coordinate process for uaf registration
 */
public class RegistrationRequestProcessor extends ProtocolProcessorBase {
    private static final Logger logger = LogManager.getLogger(RegistrationRequestProcessor.class);

    /**
     * @param userName 用户名
     * @param custNo 客户号
     * @param appID application id 
     * @param deviceId 设备号
     * @param policy 场景对应的策略名称
     * @param version 协议版本
     * @param challengeBytes 服务端挑战值
     * @return 认证注册请求消息
     */
    @SneakyThrows
    public List<RegistrationRequest> createRegistrationRequests(String userName,
                                                                String custNo, String appID, String deviceId, String policy,
                                                                String version, byte[] challengeBytes) {

        RegistrationRequest requestBase = GuiceUtil.getProcessorInjector().getInstance(RegistrationRequest.class);

        // The policy is looked up by name, app id and version. Gson serializes a null policy as
        // "null", so the log line runs before the null check below.
        Policy policyObj = policyManager.findPolicy(policy, appID,version);
        String policyJson = new Gson().toJson(policyObj);
        logger.info("Policy:" + policyJson);
        if (policyObj == null) {
            logger.error("Requested policy {} is not available on server",
                    "POLICY_" + appID + "_" + policy);
            throw new PolicyNotFoundException(UAFErrorCode.BIZ_POLICY_NOT_FOUND);
        }
        // The customer number, policy and version take the user, auth type and trans type
        // positions of the registered-authenticator lookup.
        List<MatchCriteria> matchCriterias = getExistingMatchCriteria(custNo,
                appID, deviceId, policy, version);
        if (matchCriterias != null) {
            policyObj.appendDisallowed(matchCriterias);
        }
        // The challenge is 32 random bytes followed by the caller's bytes. For example, a 32-byte
        // server challenge yields 64 bytes. The same array goes into both the server data and the
        // request challenge.
        byte[] shuffleChallengeBytes = generateRandomBytes(32);
        byte[] sendChallengeBytes = ArrayUtils
                .addAll(shuffleChallengeBytes, challengeBytes);
        requestBase.getHeader().getServerData().withChallenge(sendChallengeBytes)
                .withPolicyName(policyObj.getPolicyName()).withUserName(userName);
        requestBase.getHeader().setApplicationID(getServerConfig().getApplicationId(appID));
        requestBase.getChallenge().setChallenge(sendChallengeBytes);
        requestBase.setPolicy(policyObj);
        // The username joins three values with underscores. For example, custNo C1, policy P and
        // version V give C1_P_V.
        requestBase.setUsername(custNo + "_" + policy + "_" + version);
        // replace uaf app-id
        if (serverConfig.hasAppIdPlaceholder(appID)) {
            replaceAppId(requestBase, appID);
        }
        List<RegistrationRequest> list = new ArrayList<RegistrationRequest>();
        list.add(requestBase);
        return list;
    }

    /**
     * Converts the user's authenticators registered on this device for the given policy and
     * version into match criteria.
     */
    protected List<MatchCriteria> getExistingMatchCriteria(String custNo,
                                                         String appID, String deviceId, String policy, String version) {
        Set<Authenticator> registeredAuthenticators = findRegisteredAuthenticators(
                custNo, appID, deviceId, policy, version);
        return PolicyNormalizer.toMatchCriteria(registeredAuthenticators);
    }
    
    /**
     * Same as the device-scoped version, but the lookup ignores the device id, so registrations
     * from any device are included.
     */
    protected List<MatchCriteria> getExistingMatchCriteriaForAuth(String custNo, String appID, String policy, String version) {
        Set<Authenticator> registeredAuthenticators = findRegisteredAuthenticatorsNoDeviceId(custNo, appID, policy, version);

        return PolicyNormalizer.toMatchCriteria(registeredAuthenticators);
    }
}
