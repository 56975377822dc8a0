/*
 * Shared checks and lookups for the policy verifiers: input preconditions, AAID-to-spec lookup,
 * membership tests on tag and string lists, and an AAID and version test against one match
 * criterion. Failures are reported as PolicyVerificationException with the same system error code
 * rather than as null results.
 */
package com.ixdario.uaf.policy2;

import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.MatchCriteria;
import com.ixdario.uaf.protocol.v1.schema.Policy;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class PolicyHelper {

	private static final Logger logger = LogManager.getLogger(PolicyHelper.class);

	/**
	 * Precondition gate run by the evaluator and again by each RegistrationPolicyVerifier step:
	 * assertions and spec map must be non-empty, the policy non-null, and it must hold at least
	 * one accepted criteria set; disallowed criteria are optional.
	 */
	static void checkPolicy(List<?> assertions, Map<String, AuthenticatorSpec> supportedAuthenticatorSpecMap, Policy rpPolicy) throws PolicyVerificationException {
		if (isNullOrEmpty(assertions)) {
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Cannot process null/empty assertion");
		}

		if (supportedAuthenticatorSpecMap == null || supportedAuthenticatorSpecMap.isEmpty()) {
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Cannot process null/empty authenticator specs map");
		}

		if (rpPolicy == null) {
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Cannot process null policy");
		}

		List<List<MatchCriteria>> accepted = rpPolicy.getAccepted();

		if (accepted == null || accepted.isEmpty()) {
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Accepted MatchCriteria cannot be null or empty");
		}
	}

	static boolean isNullOrEmpty(Collection c) {
		return (c == null) || c.isEmpty();
	}

	/**
	 * Looks the spec up by the exact AAID string key, so an AAID the map lacks ends the whole
	 * verification with an exception instead of skipping that assertion.
	 */
	static AuthenticatorSpec findAuthenticatorSpec(String aaid, Map<String, AuthenticatorSpec> specMap) throws PolicyVerificationException {

		if (aaid == null || aaid.isEmpty()) {
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "AAID cannot be null or empty");
		}

		if (specMap == null || specMap.size() == 0) {
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "AuthenticatorSpec is not available in the spec map");
		}

		AuthenticatorSpec authenticatorSpec = specMap.get(aaid);

		if (authenticatorSpec == null) {
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Authenticator spec is not available");
		}

		return authenticatorSpec;
	}

	/**
	 * Null entries in the list are skipped instead of being unboxed.
	 */
	static boolean containsTag(List<Integer> tags, int tag) {
		for (Integer item : tags) {
			if (item != null && item.intValue() == tag) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Case-insensitive membership test that ignores null entries.
	 */
	static boolean containsIgnoreCase(List<String> items, String target) {
		for (String item : items) {
			if (item != null && item.equalsIgnoreCase(target)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only constrains the authenticator version: it returns false solely when the criterion names
	 * exactly one AAID, that AAID equals the given one, and its minimum version is above the
	 * assertion's. With minimum 2, version 3 passes and version 1 fails; a criterion with no AAID,
	 * several AAIDs or a different AAID returns true. A null criterion or AAID throws.
	 */
	@SneakyThrows
	static boolean matchesAaidAndVersion(MatchCriteria mc, String aaid, int authenticatorVersion) {
		if (mc == null || aaid == null) {
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Policy matching failed. Unhandled usage");
		}

		if (mc.getAAID() != null) {
			if (mc.getAAID().size() == 1 && aaid.equals(mc.getAAID().get(0).format())) {

				logger.debug("Matching the authenticator Version in assertion and match criteria for AAID : {} ", aaid);

				// A null version in the criterion accepts any version, and an equal version
				// passes.
				if (mc.getAuthenticatorVersion() == null || authenticatorVersion >= mc.getAuthenticatorVersion()) {
					// everything is valid
					return true;
				} else {
					logger.debug("Validation of the Authenticator version (in assertion): {} failed against authentication version(in matchCriteria) : {} ", authenticatorVersion, mc.getAuthenticatorVersion());
					return false;
				}

			}

		}

		return true;
	}
}
