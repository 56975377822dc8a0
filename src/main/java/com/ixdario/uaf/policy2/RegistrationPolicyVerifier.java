/*
 * Registration-side AssertionSelector. filterDisallowed removes assertions from the caller's list
 * in place, either because a criterion carrying KeyIDs and AAIDs names the same key and AAID, or
 * because the authenticator spec matches a disallowed criterion. selectAccepted then keeps the
 * assertions that help satisfy an accepted criteria set in full; a criterion matches only when the
 * spec passes CriteriaMatcher and the assertion's registration data agrees with the spec and
 * criterion. Both methods resolve specs by AAID from the shared map, rethrow policy errors
 * unchanged and wrap any other exception.
 */
package com.ixdario.uaf.policy2;

import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AAID;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.KeyID;
import com.ixdario.uaf.protocol.v1.schema.MatchCriteria;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.RegistrationAssertion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RegistrationPolicyVerifier implements AssertionSelector<RegistrationAssertion> {

	private static final Logger logger = LogManager.getLogger(RegistrationPolicyVerifier.class);

	@Override
	@SneakyThrows
	public void filterDisallowed(List<RegistrationAssertion> assertions,
			Map<String, AuthenticatorSpec> supportedAuthenticatorSpecMap, Policy rpPolicy) {

		try {

			logger.debug(" Filter disallowed criterias");
			PolicyHelper.checkPolicy(assertions, supportedAuthenticatorSpecMap, rpPolicy);

			// With no disallowed criteria the list is left untouched.
			if (rpPolicy.getDisallowed() != null && rpPolicy.getDisallowed().size() != 0) {

				for (MatchCriteria criterion : rpPolicy.getDisallowed()) {

					// A fresh iterator per criterion, removing through Iterator.remove so later
					// criteria see only survivors. If every assertion is removed, the checkPolicy
					// call in selectAccepted then fails on the empty list.
					Iterator<RegistrationAssertion> itr = assertions.iterator();
					while (itr.hasNext()) {
						RegistrationAssertion assertion = itr.next();
						String aaid = assertion.getAuthenticatorResponse().getKRD().getAAID();
						// Fails the whole call when the assertion's AAID is missing from the spec
						// map, even when this criterion takes the KeyID branch and never uses the
						// spec.
						AuthenticatorSpec spec = PolicyHelper.findAuthenticatorSpec(aaid, supportedAuthenticatorSpecMap);

						// criteria carrying KeyIDs and AAIDs describe existing registrations
						if (criterion.getKeyIDList() != null && criterion.getAAID() != null) {

							boolean result = isExistingRegistration(criterion, assertion);
							if (result) {
								logger.info(" This registration already exists; AAID: {}", aaid);
								itr.remove();
							}

						} else if (CriteriaMatcher.matches(criterion, spec)) {

							logger.debug(" Assertion matches the disallowed MatchCriteria, removing the assertion from the list with AAID : {} ", spec.getAAID().format());
							itr.remove();
						}

					}
				}
			} else {
				logger.debug("There is no disallowed match criteria in the policy : {}", rpPolicy.getPolicyName());
			}

		} catch (PolicyVerificationException e) {
			logger.error("Error occurred during processing disallowed matchCriteria for Registration policy Verification : {}", e.getMessage());
			throw e;
		} catch (Exception e) {
			logger.error("Following Error occurred during Registration policy Verification : {}", e.getMessage());
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Error occurred during Registration policy Verification");

		}
	}

	@Override
	@SneakyThrows
	public List<RegistrationAssertion> selectAccepted(List<RegistrationAssertion> assertions,
			Map<String, AuthenticatorSpec> specMap, Policy rpPolicy) {
		try {

			PolicyHelper.checkPolicy(assertions, specMap, rpPolicy);

			// Tracks whether the current criterion matched any assertion.
			boolean retVal = true;

			List<List<MatchCriteria>> accepted = rpPolicy.getAccepted();

			List<RegistrationAssertion> innerList = new ArrayList<>();
			List<RegistrationAssertion> finalList = new ArrayList<>();

			// Example: accepted [[c1, c2], [c3]] with assertions x and y; if c1 matches x but c2
			// matches nothing, the first set is discarded, and if c3 matches y the result is [y].
			for (List<MatchCriteria> matchCriteria : accepted) {

				logger.debug("Iterate the accepted set(s) of match criterias.");

				for (MatchCriteria criterion : matchCriteria) {
					retVal = false;

					for (RegistrationAssertion assertion : assertions) {
						AuthenticatorSpec spec = PolicyHelper.findAuthenticatorSpec(assertion.getAuthenticatorResponse().getKRD().getAAID(), specMap);
						if (matchesCriteria(assertion, spec, criterion)) {
							retVal = true;
							if (!innerList.contains(assertion)) {
								innerList.add(assertion);
							}
						}

					}

					// One unmatched criterion voids the whole set, including assertions already
					// collected for its earlier criteria.
					if (!retVal) {
						innerList.clear();
						break;
					}
				}

				// we have the inner list ready
				if (innerList.size() > 0) {
					// Merged without duplicates in first-seen order, so an assertion satisfying
					// several sets appears once.
					for (RegistrationAssertion assertion : innerList) {
						if (!finalList.contains(assertion)) {
							finalList.add(assertion);
						}
					}
					innerList.clear();
				}

			}

			// No satisfied set is a failure, never an empty result.
			if (finalList.size() == 0) {
				logger.error("Policy matching failed. there are no valid assertions matching the policy");
				throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Policy matching failed. there are no valid assertions matching the policy");
			}

			logger.debug("Completed policy verification for registration operation.");

			return finalList;
		} catch (PolicyVerificationException e) {
			// Policy errors keep their own message; anything else, such as a null in the assertion
			// chain, becomes a generic PolicyVerificationException below.
			logger.error("Error occurred during processing accepted matchCriteria for Registration policy Verification : {} ", e.getMessage());
			throw e;
		} catch (Exception e) {
			logger.error("Following Error occurred during Registration policy Verification : {} ", e.getMessage());
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Error occurred during Registration policy Verification");

		}

	}

	/**
	 * Assertion-level checks in order: AAID and version via PolicyHelper, then signing algorithm,
	 * key format, assertion scheme ignoring case, attestation type listed by the spec, and, when
	 * the criterion lists preferred attestation types, membership there too. The first mismatch
	 * returns false.
	 */
	private boolean matchesSpec(RegistrationAssertion assertion, AuthenticatorSpec authenticatorSpec, MatchCriteria mc) {

		boolean retVal = false;
		String aaid = assertion.getAuthenticatorResponse().getKRD().getAAID();
		short authenticatorVersion = assertion.getAuthenticatorResponse().getKRD().getAuthenticatorVersion();

		retVal =
				PolicyHelper.matchesAaidAndVersion(mc, aaid, authenticatorVersion);

		if (!retVal) {
			logger.debug("Validation of the assertion against the authenticator spec failed for authentication version(in assertion) : {} ", authenticatorVersion);
			return retVal;
		}

		if (authenticatorSpec.getAlgorithm() != assertion.getAuthenticatorResponse().getKRD().getSignAlgorithm()) {
			logger.debug("Validation of the assertion against the authenticator spec failed for authentication algo(in assertion) : {} ", assertion.getAuthenticatorResponse().getKRD().getSignAlgorithm());
			return false;
		}

		if (authenticatorSpec.getKeyFormat() != assertion.getAuthenticatorResponse().getKRD().getKeyFormat()) {

			logger.debug("Validation of the assertion against the authenticator spec failed for keyFormat(in assertion) : {} ", assertion.getAuthenticatorResponse().getKRD().getKeyFormat());
			return false;
		}

		if (!authenticatorSpec.getAssertionScheme().equalsIgnoreCase(assertion.getKeyRegistrationDataScheme())) {
			logger.debug("Validation of the assertion against the authenticator spec failed for supported scheme(in assertion) : {} ", assertion.getKeyRegistrationDataScheme());
			return false;
		}

		int assertionAttestationTag = assertion.getAuthenticatorResponse().getAttestationType().getTag();

		if (!PolicyHelper.containsTag(authenticatorSpec.getAttestationTypes(), assertionAttestationTag)) {
			logger.debug("Validation of the assertion against the authenticator spec failed, authenticatorSpec attestationType does not match Assertion AttestationType : {}", assertionAttestationTag);
			return false;
		}
		if ((mc.getPreferredAttestationTypes() != null) && (!PolicyHelper.containsTag(mc.getPreferredAttestationTypes(), assertionAttestationTag))) {
			logger.debug("Validation of the assertion against the authenticator spec failed, policy MatchCriteria attestationType does not match Assertion AttestationType : {} ", assertionAttestationTag);
			return false;
		}

		logger.debug("All the required tags in the registrationAssertion are validated correctly");

		// retVal is true here, since a false value returned earlier.
		return retVal;
	}

	@SneakyThrows
	private boolean isExistingRegistration(MatchCriteria match, RegistrationAssertion assertion) {
		if (assertion == null || match == null) {
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Cannot process null for verifying existing registration");
		}

		// Key and AAID are rebuilt from the registration data for comparison with the criterion's
		// lists; key bytes are compared by content with Arrays.equals.
		if (match.getKeyIDList() != null && match.getAAID() != null) {
			KeyID keyID = new KeyID().withId(assertion.getAuthenticatorResponse().getKRD().getKeyID());
			AAID aaid = new AAID().parse(assertion.getAuthenticatorResponse().getKRD().getAAID());
			logger.debug(" debug: remove this : the keyID in the assertion is : {}", keyID.toString());

			// True as soon as any KeyID and any AAID in the criterion both equal the assertion's;
			// the pair need not sit at matching positions.
			for (KeyID keyIDInMc : match.getKeyIDList()) {

				for (AAID aaidInMc : match.getAAID()) {

					if (Arrays.equals(keyIDInMc.getId(), keyID.getId()) && aaidInMc.equals(aaid)) {
						logger.debug(" there is keyID,aaid match, so this is an existing registration; ");
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * The spec-level CriteriaMatcher test runs first, so the assertion is examined only when its
	 * spec fits the criterion.
	 */
	private boolean matchesCriteria(RegistrationAssertion assertion, AuthenticatorSpec authenticatorSpec, MatchCriteria mc) {
		if (CriteriaMatcher.matches(mc, authenticatorSpec)) {
			if (matchesSpec(assertion, authenticatorSpec, mc)) {
				// everything is valid
				return true;
			}

		}
		return false;
	}
}
