/*
 * Static entry points that check a relying-party policy against the assertions a client sent, one
 * for registration and one for authentication. Each validates the inputs through
 * PolicyHelper.checkPolicy, caps the raw assertion count, then has its AssertionSelector drop
 * disallowed assertions from the list in place before selecting the accepted ones from what
 * remains. The two selectors and the cap are static and shared by every call. Any failure, whether
 * a policy error or an unexpected exception, is logged and replaced by a
 * PolicyVerificationException carrying a generic message.
 */
package com.ixdario.uaf.policy2;

import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationAssertion;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.RegistrationAssertion;

import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyEvaluator {

	private static final Logger logger = LogManager.getLogger(PolicyEvaluator.class);

	/**
	 * Non-final statics shared by all calls, which is why each entry point null-checks its
	 * selector before use.
	 */
	private static AssertionSelector<RegistrationAssertion> registrationVerifier = new RegistrationPolicyVerifier();
	private static AssertionSelector<AuthenticationAssertion> authenticationVerifier = new AuthenticationAssertionSelector();
	/**
	 * Upper bound on assertions per call; it is checked before filtering, so six assertions fail
	 * even if some would later be dropped as disallowed.
	 */
	private static int maxAssertions = 5;

	/**
	 * SneakyThrows lets the checked PolicyVerificationException escape without a throws clause.
	 * filterDisallowed must run before selectAccepted because it removes entries from the same
	 * list that selectAccepted then reads.
	 */
	@SneakyThrows
	public static List<RegistrationAssertion> verifyRegistration(List<RegistrationAssertion> assertions,
			Map<String, AuthenticatorSpec> supportedAuthenticatorSpecMap, Policy rpPolicy) {
		try {
			logger.debug("Policy verification for registration .");
			if (registrationVerifier == null) {
				throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "RegistrationPolicyVerifier is NULL");
			}

			PolicyHelper.checkPolicy(assertions, supportedAuthenticatorSpecMap, rpPolicy);
			checkAssertionCount(assertions.size());

			registrationVerifier.filterDisallowed(assertions, supportedAuthenticatorSpecMap, rpPolicy);
			return registrationVerifier.selectAccepted(assertions, supportedAuthenticatorSpecMap, rpPolicy);

		} catch (PolicyVerificationException e) {
			// The original message reaches only the log; the caller always gets the same generic
			// text and error code.
			logger.error(" Error occurred during registration policy verification : {} ", e.getMessage());
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Failed during policy verification for registration");

		} catch (Exception e) {

			logger.error(e);
			logger.error(" Unknown Error occurred during registration policy verification : {} ", e.getMessage());
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Failed during registration policy verification");
		}
	}

	@SneakyThrows
	public static List<AuthenticationAssertion> verifyAuthentication(List<AuthenticationAssertion> assertions,
			Map<String, AuthenticatorSpec> supportedAuthenticatorSpecMap, Policy rpPolicy) {
		try {

			logger.debug("Policy verification for authentication . ");
			if (authenticationVerifier == null) {
				throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "AuthenticationPolicyVerifier is NULL");
			}

			// Same order as registration: validate, count, filter in place, then select.
			PolicyHelper.checkPolicy(assertions, supportedAuthenticatorSpecMap, rpPolicy);
			checkAssertionCount(assertions.size());

			authenticationVerifier.filterDisallowed(assertions, supportedAuthenticatorSpecMap, rpPolicy);
			return authenticationVerifier.selectAccepted(assertions, supportedAuthenticatorSpecMap, rpPolicy);

		} catch (PolicyVerificationException e) {
			logger.error(" Error occurred during authentication policy verification : {}", e.getMessage());
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Failed during policy verification for authentication");
		} catch (Exception e) {

			logger.error(" Unknown Error occurred authentication during policy verification : {}", e.getMessage());
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Failed during authentication policy verification");
		}
	}

	/**
	 * Fails only when the count exceeds the cap, so exactly five assertions pass.
	 */
	@SneakyThrows
	private static void checkAssertionCount(int assertionCount) {
		if (assertionCount > getMaxAssertions()) {
			logger.error("Number of Assertions : {}, are more than max allowed : {}", assertionCount, getMaxAssertions());
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Assertions do not match the configured value");
		}
	}

	private static int getMaxAssertions() {
		return maxAssertions;
	}

}
