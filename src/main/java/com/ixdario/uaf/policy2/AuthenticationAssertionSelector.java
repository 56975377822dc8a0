/*
 * Narrows a list of UAF authentication assertions by a policy, finding each assertion's
 * authenticator metadata through the AAID in its signed data. filterDisallowed removes in place
 * every assertion whose metadata matches any disallowed criteria. selectAccepted returns a new
 * list built from the first accepted group whose criteria can all be met, and throws
 * PolicyVerificationException when no group can. A criteria match there needs CriteriaMatcher to
 * accept the metadata and the assertion's own AAID, version, algorithm and scheme to pass the
 * checks in matchesAuthenticator.
 */
package com.ixdario.uaf.policy2;

import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationAssertion;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.MatchCriteria;
import com.ixdario.uaf.protocol.v1.schema.Policy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Filters assertions based on a policy.
 */
public class AuthenticationAssertionSelector implements AssertionSelector<AuthenticationAssertion>{

	private static final Logger logger = LogManager.getLogger(AuthenticationAssertionSelector.class);
	
	/**
	 * Edits the caller's list, so it must be modifiable. Errors other than
	 * PolicyVerificationException, such as a NullPointerException from the sign response chain,
	 * are replaced by SYS_POLICY_VERIFICATION_FAILED.
	 */
	@Override
	@SneakyThrows
	public void filterDisallowed(List<AuthenticationAssertion> assertions,
			Map<String, AuthenticatorSpec> aaidToAuthenticatorMap, Policy policy) {
		try {
			logger.debug(" Filter disallowed assertions by using authentication policy disallowed MatchCriteria ");
			PolicyHelper.checkPolicy(assertions, aaidToAuthenticatorMap, policy);

			if (policy.getDisallowed() != null && policy.getDisallowed().size() > 0) {
				// Remove every assertion whose authenticator metadata matches
				// a disallowed MatchCriteria.
				for (MatchCriteria disallowed : policy.getDisallowed()) {
					// Removing through the iterator avoids ConcurrentModificationException; each
					// later criterion only scans the assertions that earlier ones left.
					for (Iterator<AuthenticationAssertion> i = assertions.iterator(); i.hasNext();) {
						AuthenticationAssertion assertion = i.next();
						String aaid = assertion.getSignResponse().getSignData().getAAID();
						AuthenticatorSpec authenticatorSpec = PolicyHelper.findAuthenticatorSpec(aaid,
								aaidToAuthenticatorMap);
						// A null spec makes CriteriaMatcher throw rather than return false, so it
						// fails the whole filter instead of skipping the assertion.
						if (CriteriaMatcher.matches(disallowed, authenticatorSpec)) {
							logger.info(
									" Assertion matches the disallowed MatchCriteria, removing the assertion from the list with AAID : {}",
									authenticatorSpec.getAAID());
							i.remove();
						}
					}
				}
			} else {
				logger.debug("There is no disallowed match criteria in the authentication policy : {}",
						policy.getPolicyName());
			}
			logger.debug("Completed filtering disallowed assertions.");
		} catch (PolicyVerificationException pve) {
			logger.error("Error occurred during processing disallowed matchCriteria for Authentication policy Verification : {}",
					pve.getMessage());
			throw pve;
		} catch (Exception e) {
			logger.error("Following Error occurred during Authentication policy Verification : {}",
					e.getMessage());
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED,
					"Error occurred during Authentication policy Verification");
		}
	}


	/**
	 * Groups are alternatives and the criteria within a group must all hold, each met by any
	 * assertion. Example: groups [[A,B],[C]] with x matching A and C and y matching B returns [x,
	 * y]; if only x exists, the first group fails on B, is cleared, and the second returns [x].
	 */
	@Override
	@SneakyThrows
	public List<AuthenticationAssertion> selectAccepted(List<AuthenticationAssertion> assertions,
			Map<String, AuthenticatorSpec> aaidToAuthenticatorMap, Policy policy) {
		logger.debug(" Select the assertions by using authentication policy accepted MatchCriteria ");
		PolicyHelper.checkPolicy(assertions, aaidToAuthenticatorMap, policy);
		List<List<MatchCriteria>> accepted = policy.getAccepted();

		boolean acceptedAssertionExist = false;
		List<AuthenticationAssertion> filteredAssertionList = new ArrayList<AuthenticationAssertion>();

		// Get the AuthenticationAssertions information and Match each of the
		// assertions against the 'accepted' MatchCriteria.
		outer: for (List<MatchCriteria> matchCriteriaGroup : accepted) {

			inner: for (MatchCriteria matchCriteria : matchCriteriaGroup) {
				// The flag is reset per criterion, so after the loops it is true only if the last
				// group tried matched in full.
				acceptedAssertionExist = false;
	
				for (AuthenticationAssertion assertion : assertions) {
					String aaid= assertion.getSignResponse().getSignData().getAAID();
					AuthenticatorSpec authenticatorSpec=PolicyHelper.findAuthenticatorSpec(aaid, aaidToAuthenticatorMap);
					if (matchesCriteria(assertion,authenticatorSpec,matchCriteria)) {
						acceptedAssertionExist = true;
						// One assertion may satisfy several criteria in a group; contains, using
						// equals, keeps it in the result once.
						if (!filteredAssertionList.contains(assertion)) {
							filteredAssertionList.add(assertion);
						}
						break;
					}
				}
				if (!acceptedAssertionExist) {
					// Drops assertions gathered for this group's earlier criteria so the result
					// never mixes groups.
					filteredAssertionList.clear();
					break inner;
				}
		}
			if (acceptedAssertionExist) {
				break outer;
			}
		}
		
		// An empty accepted list or an empty group leaves the flag false, so those cases also
		// throw.
		if(acceptedAssertionExist && filteredAssertionList.size()>0){
			logger.info("Authentication Policy Verification successful");
		}
		else {
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED,
					"Failed in verifying policy for authentication");
		}
		return filteredAssertionList;
	}


	/**
	 * Validate the assertion with MatchCriteria
	 */


	private boolean matchesAuthenticator(AuthenticationAssertion assertion, AuthenticatorSpec authenticatorSpec,
			MatchCriteria matchCriteria) {

		// Verify the assertion against the given 'AuthenticatorSpec'. 

		String aaid = assertion.getSignResponse().getSignData().getAAID();
		// AAID and version come from the assertion's signed data, so the criteria are checked
		// against what was signed rather than against the metadata alone.
		short authenticatorVersion = assertion.getSignResponse().getSignData().getAuthenticatorVersion();
		if (!PolicyHelper.matchesAaidAndVersion(matchCriteria, aaid, authenticatorVersion)) {
			logger.debug(
					"Validation of the assertion against the authenticator spec failed for authentication version(in assertion) : {} ",
					authenticatorVersion);
			return false;
		}

		// verify the sign algorithm matches the authenticator spec
		if((authenticatorSpec.getAlgorithm() != assertion.getSignResponse().getSignData().getSignAlgorithm())){
			logger.debug(
					"Validation of the assertion against the authenticator spec failed for authentication algo(in assertion) : {}",
					assertion.getSignResponse().getSignData().getSignAlgorithm());
			return false;

		}

		
		// verify signDataScheme matches the authenticator spec
		if(!(authenticatorSpec.getAssertionScheme().equalsIgnoreCase(assertion.getSignDataScheme()))){
			logger.debug(
					"Validation of the assertion against the authenticator spec failed for supported scheme(in assertion) : {}",
					assertion.getSignDataScheme());
			return false;

		}
	
		logger.debug(" Completed policy validation of the assertions.");
		return true;
	}


	/**
	 * Check if the assertion macthes the Policy MatchCriteria
	 */
	private boolean matchesCriteria(AuthenticationAssertion assertion, AuthenticatorSpec authenticatorSpec,
			MatchCriteria matchCriteria) {

		logger.debug("check if the assertion macthes the Policy MatchCriteria");

		// Metadata matching runs first, and a failure there skips the assertion checks; a null
		// spec makes it throw PolicyVerificationException, which selectAccepted lets propagate.
		if (CriteriaMatcher.matches(matchCriteria, authenticatorSpec)) {
			logger.debug("The assertion matches the authenticator metadata, check assertion tags.");

			// Verify the assertion against the 'AuthenticatorSpec'.
			if (matchesAuthenticator(assertion, authenticatorSpec, matchCriteria)) {
				logger.debug("The authentication assertion matches policy MatchCriteria.");
				return true;
			}

		}
		logger.debug("The authentication assertion does NOT match policy MatchCriteria.");
		return false;
	}

	
}
