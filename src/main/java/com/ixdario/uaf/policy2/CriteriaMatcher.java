package com.ixdario.uaf.policy2;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AAID;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.MatchCriteria;
import com.ixdario.uaf.protocol.v1.schema.VerificationMethodDescriptor;

import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class that contains methods to determine if criteria matches
 * a given set of AuthenticatorSpec.
 */
public class CriteriaMatcher {

	private static final Logger logger = LogManager.getLogger(CriteriaMatcher.class);
	
	/**
	 * Marks "no derivable value"; userVerificationMatches treats it as never matching.
	 */
	private static long NO_USER_VERIFICATION = 0;
	
	/**
	 * Checks to see if the given criteria matches the AuthenticatorSpec
	 * @return true if matches
	 */
	@SneakyThrows
	public static boolean matches(MatchCriteria matchCriteria, AuthenticatorSpec authenticatorSpec) {
		// Every criterion field that is set must match, and null or empty fields are skipped, so a
		// criteria object with no fields set matches any spec.
		try {
			checkNotNull(matchCriteria, authenticatorSpec);

			boolean status = false;

			// verify AAID against the given list of AAIDs in the MatchCriteria
			if (matchCriteria.getAAID() != null && matchCriteria.getAAID().size() > 0) {
				// Compares the formatted AAIDs, ignoring case. status is true only after a break
				// on a match.
				for (AAID aaid : matchCriteria.getAAID()) {
					if (aaid.format().equalsIgnoreCase(authenticatorSpec.getAAID().format())) {
						logger.debug("The AAID : {},  is found in list of the matchCriteria supported list of AAIDs ",
								aaid.format());
						status = true;
						break;
					}
					status = false;
				}

				if (status == false) {
					logger.debug(
							"Following AAID did not match the criteria : {}",
							authenticatorSpec.getAAID().format());
					return false;
				}
			}

			// Authenticator version
			Integer critMetaAuthnVer = matchCriteria.getAuthenticatorVersion();
			Integer metaAuthnVer = authenticatorSpec.getAuthenticatorVersion();
			// The criteria version is a maximum: criteria 2 with metadata 3 fails, and criteria 3
			// with metadata 2 passes. A null metadata version with a set criterion throws and is
			// reported as a verification failure.
			if (critMetaAuthnVer != null && critMetaAuthnVer < metaAuthnVer) {
				logger.debug("Following AuthenticatorVersion[{}] in match criteria is less than the value in metadata[{}]",
						critMetaAuthnVer, metaAuthnVer);
				return false;
			}

			// verify VendorId against the list of VendorId in the criteria
			if (matchCriteria.getVendorID() != null && matchCriteria.getVendorID().size() > 0
					&& !PolicyHelper.containsIgnoreCase(matchCriteria.getVendorID(), authenticatorSpec.getAAID().getVendorCode())) {
				logger.debug("Following vendorID did not match the criteria : {}",
						authenticatorSpec.getAAID().format());
				return false;
			}

			// verify key protection type against the given keyProtection type in the matchCriteria
			if (matchCriteria.getKeyProtection() != null && (matchCriteria.getKeyProtection()& authenticatorSpec.getKeyProtection())<=0 ){
				logger.debug("Following key protection type : {} did not match the criteria keyProtection type : {}",
						authenticatorSpec.getKeyProtection(), matchCriteria.getKeyProtection());
				return false;
			}

			// verify matcher protection type against the given matcherProtection type in the matchCriteria
			if (matchCriteria.getMatcherProtection() != null && (matchCriteria.getMatcherProtection()& authenticatorSpec.getMatcherProtection())<=0 ){
				logger.debug("Following Matcher protection type : {}, did not match the criteria matcherProtection type : {} ",
						authenticatorSpec.getMatcherProtection(), matchCriteria.getMatcherProtection());
				return false;
			}

			// verify attachmentHint type against the given Attachment hint type in the matchCriteria
			if (matchCriteria.getAttachment() != null && (matchCriteria.getAttachment() & authenticatorSpec.getAttachmentHint())<=0 ) {
				logger.debug("Following Attachment hint type : {}, did not match the criteria Attachment hint type : ",
						authenticatorSpec.getAttachmentHint(), matchCriteria.getAttachment());
				return false;
			}

			// verify tcDisplay type against the given tcDisplay/SecureDisplay type in the matchCriteria
			if (matchCriteria.getTcDisplay() != null && (matchCriteria.getTcDisplay() & authenticatorSpec.getSecureDisplay())<=0 ) {
				logger.debug("Following SecureDisplay type : {} did not match the criteria SecureDisplay type : {} ",
						authenticatorSpec.getSecureDisplay(), matchCriteria.getTcDisplay());
				return false;
			}

			// verify authentication algorithm against the given algorithm in the matchCriteria
			if (matchCriteria.getSupportedAuthAlgs() != null && matchCriteria.getSupportedAuthAlgs().size() > 0
					&& !PolicyHelper.containsTag(matchCriteria.getSupportedAuthAlgs(), authenticatorSpec.getAlgorithm())) {
				logger.debug("Following supported algorithm did not match the criteria : {}",
						authenticatorSpec.getAlgorithm());
				return false;
			}

			// verify autehntication scheme 
			if (matchCriteria.getSupportedSchemes() != null && matchCriteria.getSupportedSchemes().size() > 0
				&& !PolicyHelper.containsIgnoreCase(matchCriteria.getSupportedSchemes(), authenticatorSpec.getAssertionScheme())){
				logger.debug("Following supported scheme did not match the criteria : {}",
						authenticatorSpec.getAssertionScheme());
				return false;
			}
			
			// Match Preferred Attestation Types if present
			if (matchCriteria.getPreferredAttestationTypes() != null
					&& matchCriteria.getPreferredAttestationTypes().size() > 0) {
				boolean matchedAttTypes = false;
				for (Integer criteriaAttestationType : matchCriteria.getPreferredAttestationTypes()) {
					if (PolicyHelper.containsTag(authenticatorSpec.getAttestationTypes(), criteriaAttestationType)) {
						matchedAttTypes = true;
						logger.debug(" Attestation type matched : {} ", criteriaAttestationType);
						break;
					}
				}
				if (!matchedAttTypes) {
					logger.debug("AttestionTypes in Authenticator Metadata  did not match the criteria preferred AttestationType : ");
					return false;
				}
			}

			// verify user verification type 
			if (matchCriteria.getUserVerification() != null
					&& !userVerificationMatches(matchCriteria, authenticatorSpec)) {
				logger.debug(
						"User verification methods in policy did not match the criteria; userVerification : {}",
						matchCriteria.getUserVerification());
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error(
					" Unable to map Autenticator authenticatorMetadata to MatchCriteria for Policy Verification : {}",
					e.getMessage());
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED,
					" Unable to map Autenticator authenticatorMetadata to MatchCriteria for Policy Verification");
		}
	}

	/**
	 * Passes on an exact match of the derived value. Otherwise it passes only when neither value
	 * has USER_VERIFY_ALL bits and they share at least one bit.
	 */
	private static boolean userVerificationMatches(MatchCriteria criteria, AuthenticatorSpec spec) {
		long derivedValue = deriveUserVerification(spec.getUserVerficationMethods());
		// 0 comes from all-empty sets or a multi-method set, and never matches, even when the
		// criteria value is also 0.
		if (derivedValue == NO_USER_VERIFICATION) {
			return false;
		}
		// return true if full match
		if (derivedValue == criteria.getUserVerification()) {
			return true;
		}

		// handle alias
		if ((derivedValue & (Constants.UserVerification.USER_VERIFY_ALL.getValue())) == 0
				&& (criteria.getUserVerification() & (Constants.UserVerification.USER_VERIFY_ALL.getValue())) == 0) {
			if ((derivedValue & criteria.getUserVerification()) != 0) {
				return true;
			}
		}
		return false;
	}
	
	@SneakyThrows
	private static void checkNotNull(MatchCriteria matchCriteria, AuthenticatorSpec authenticatorSpec){
		// Both arguments are required; null is reported as a policy verification failure, not as
		// an NPE.
		if (matchCriteria == null) {
			logger.error("MatchCriteria cannot be null");
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Policy verification failed");
		}
		
		if (authenticatorSpec == null) {
			logger.error("AuthenticatorSpec cannot be null");
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Policy verification failed");
		}
	}
	
	/**
	 * Gets the composite of user verification values from all the
	 * VerificationMethodSets.
	 * 
	 * @return composite user verification value
	 */
	@SneakyThrows
	private static long deriveUserVerification(List<Set<VerificationMethodDescriptor>> verificationMethods) {
		// Null or empty metadata cannot yield a value, so it fails the policy check.
		if (verificationMethods == null || verificationMethods.size() == 0) {
			logger.error("verificationMethods cannot be null/empty");
			throw new PolicyVerificationException(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED, "Policy verification failed");
		}

		// only one set
		long derivedValue = 0;
		// One set: OR every method with USER_VERIFY_ALL. E.g. methods 0x2 and 0x4 give 0x6 |
		// USER_VERIFY_ALL.
		if (verificationMethods.size()==1) {
			for (Set<VerificationMethodDescriptor> set : verificationMethods) {
				for (VerificationMethodDescriptor method : set) {
					logger.debug("Value of user verification method : {}", method.getUserVerification());
					derivedValue = (derivedValue | method.getUserVerification()
							| Constants.UserVerification.USER_VERIFY_ALL.getValue());
				}
			}
			logger.debug("VerificationMethod List contains only 1 set, the derived value: {}", derivedValue);
		} else {
			// Several sets are alternatives: each must hold at most one method. Empty sets are
			// skipped, and a set with more than one method returns NO_USER_VERIFICATION at once.
			for (Set<VerificationMethodDescriptor> set : verificationMethods) {

				// size > 1
				if (set.size() > 1) {
					logger.debug("direct derivation is not possible, Must generate MatchCriteria object by providing a list of matching AAIDs.");
					// if there are multiple sets with size>1 then there is no
					// way to derive a unique user verification set
					return NO_USER_VERIFICATION;
				} else if (set.size() == 1) {

					// size = 1 ==> the set only has one VerificationMethodDescriptor
					VerificationMethodDescriptor method = set.iterator().next();
					// Single-method sets are ORed together without USER_VERIFY_ALL, as any one of
					// them verifies the user.
					derivedValue = derivedValue | method.getUserVerification();
					logger.debug("Value of user verification method : {}", method.getUserVerification());

				} else if (set.size() == 0) {

					// size=0 ==> the Set that contains a list of
					// VerificationMehods is empty
					// do nothing as there are no verification methods
				}

			}
		}
		logger.debug("The derived value of userVerification from the metadata statement : {} ", derivedValue);
		return derivedValue;
	}
}
