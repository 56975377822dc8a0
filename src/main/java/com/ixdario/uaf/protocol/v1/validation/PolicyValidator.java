/*
 * Checks that a policy is well formed and can be satisfied by the authenticators stored in the
 * database. Disallowed criteria get a structure check only. Each accepted criterion gets the
 * structure check too. It must then either name AAIDs that all exist among the stored specs, or be
 * matched by at least one spec through CriteriaMatcher. Specs are loaded once per call, an
 * injected limit caps the total number of accepted criteria, and every failure surfaces as a
 * PolicyValidationException with the policy validation code.
 */
package com.ixdario.uaf.protocol.v1.validation;

import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.policy2.CriteriaMatcher;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AAID;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.MatchCriteria;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.util.support.JdbcCloser;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyValidator implements Validator<Policy> {
    private DbConnections dbUtil = null;

    /**
     * Stays 0 until Guice calls the setter below; with 0, any policy holding one or more accepted
     * criteria fails the count check.
     */
    private int maxMatchCriterias = 0;

    /**
     * Guice injects through these private methods, so they need no public access.
     */
    @Inject
    private void setDBUtil(DbConnections dbUtil) {
        this.dbUtil = dbUtil;
    }

    @Inject
    private void setMaxNumberOfMatchCriterias(
            @Named(value = "uaf.policy.max.match.criterias.allowed") int maxMatchCriterias) {
        this.maxMatchCriterias = maxMatchCriterias;
    }

    private static final Logger logger = LogManager
            .getLogger(PolicyValidator.class);

    @Override
    public void validate(Policy policy) throws UAFProtocolException {

        try {
            // A null policy goes to the else branch below and is rejected without touching the
            // database.
            if (policy != null) {
                // An absent or empty accepted list rejects the policy before any database access.
                if (policy.getAccepted() == null
                        || policy.getAccepted().size() == 0) {
                    logger.error(
                            " Failed to validate NULL Accepted MatchCriteria in the policy[{}]",
                            policy.getPolicyName());
                    throw new PolicyValidationException(
                            UAFErrorCode.PROTOCOL_POLICY_VALIDATION_FAILED);
                }

                // Counts every criterion across all inner accepted lists; for example, accepted
                // [[A, B], [C]] gives 3.
                int numMatchCriterias = 0;

                // load authenticator specs once for all match criteria
                Iterator<AuthenticatorSpec> specsIter = null;
                // Loaded once before both loops, so every criterion reuses the same list instead
                // of opening another connection.
                List<AuthenticatorSpec> specs = loadAuthenticatorSpecs();
                // First validate the disallowed[] matchCriteria in the policy.
                if (policy.getDisallowed() != null) {
                    logger.debug("validate disallowed MatchCriterias.");
                    // Disallowed entries are never compared with the specs, only checked for
                    // shape.
                    for (MatchCriteria matchCriteria : policy.getDisallowed()) {
                        validateCriteria(matchCriteria);
                    }
                    logger.debug(
                            "completed validating disallowed MatchCriterias.");
                }
                // validate the accepted[][] matchCriteria in the policy.
                logger.debug(
                        " validate the accepted[][] matchCriteria in the policy");
                List<List<MatchCriteria>> criterias = policy.getAccepted();

                // Now iterate through all the accepted matchCriteria, at least
                // one
                // authenticator MUST be found to match with the criteria.
                logger.debug(
                        "Now Iterating all match criterias and atleast one AAID must match each criteria for policy : {} ",
                        policy.getPolicyName());
                for (List<MatchCriteria> matchCriterias : criterias) {
                    for (MatchCriteria matchCriteria : matchCriterias) {
                        // The cap is tested only after both loops, so an over-long policy is still
                        // checked criterion by criterion first.
                        numMatchCriterias++;

                        // The structure check runs before getAAID is read, so a null entry in an
                        // accepted list is rejected there rather than dereferenced.
                        boolean matchFound = false;
                        // Check Supported Schemes and supported algos
                        validateCriteria(matchCriteria);

                        // validate AAID
                        if (matchCriteria.getAAID() != null && !matchCriteria.getAAID().isEmpty()) {
                            // getting criteria of aaid in match criteria, need
                            // to
                            // validate if these aaids are present in the
                            // authenticator metadata in database
                            logger.debug(
                                    "MatchCriteria contains list of AAIDs, validate all of these are available.");
                            // This call throws unless every listed AAID is among the specs, so
                            // reaching the next line means the criterion is satisfied.
                            this.validateAaids(matchCriteria, specs);
                            matchFound = true;
                        } else {

                            // get the authenticator metadata again as a new
                            // iterator
                            specsIter = specs.iterator();

                            // check if there are authenticator that matches the
                            // criteria
                            while (specsIter.hasNext()) {
                                // The loop does not stop at the first match, so every spec is
                                // tested and logged; a single match is enough.
                                AuthenticatorSpec spec = specsIter.next();
                                logger.debug(
                                        "Check if following AAID matches the criteria : {}",
                                        spec.getAAID().format());
                                if (CriteriaMatcher.matches(matchCriteria,
                                        spec)) {
                                    matchFound = true;
                                    logger.debug(
                                            "Policy MatchCriteria is matched to authenticator metadata AAID :",
                                            spec.getAAID().format());
                                }
                            }
                        }

                        // Only the non-AAID branch can leave this false: no spec matched, which
                        // includes the case of an empty spec list.
                        if (matchFound == false) {
                            logger.error(
                                    "There is no authenticator that matches the criteria, unable to load the policy[{}]",
                                    policy.getPolicyName());
                            throw new PolicyValidationException(
                                    UAFErrorCode.PROTOCOL_POLICY_VALIDATION_FAILED);
                        }
                    }
                    // completed validating this match criteria

                }
                // For example, with the limit bound to 2, the [[A, B], [C]] policy counts 3 and is
                // rejected below.
                logger.debug(
                        "Number of MatchCriterias in policy : {} and Max allowed per policy : {}",
                        numMatchCriterias, this.getMaxMatchCriterias());

                // does the policy contain maximum number of matchCriteria,
                // which
                // is configurable?
                if (numMatchCriterias > this.getMaxMatchCriterias()) {
                    logger.error("The number of matchCriterias in this policy: "
                            + numMatchCriterias
                            + " exceed the configured value : "
                            + this.getMaxMatchCriterias());
                    throw new PolicyValidationException(
                            UAFErrorCode.PROTOCOL_POLICY_VALIDATION_FAILED);
                }

            } else {
                logger.error("Failed to validate NULL policy.");
                throw new PolicyValidationException(
                        UAFErrorCode.PROTOCOL_POLICY_VALIDATION_FAILED);
            }
            logger.info("Completed validation of the following policy : "
                    + policy.getPolicyName());
        } catch (Exception e) {
            // Catches every Exception, including the PolicyValidationExceptions thrown above and
            // those sneaked out of the helpers, and replaces it with a new one carrying the same
            // code. Callers therefore see one error code, and the underlying cause appears only in
            // this log line.
            logger.error("Failed validation of policy : " + e);
            throw new PolicyValidationException(
                    UAFErrorCode.PROTOCOL_POLICY_VALIDATION_FAILED);
        }
    }

    @SneakyThrows
    private void validateCriteria(MatchCriteria matchCriteria) {
        if (matchCriteria != null) {
            if (matchCriteria.getAAID() == null
                    || matchCriteria.getAAID().size() == 0) {
                // AAID is null or empty, so check for supported schemes and
                // supported algos, if either is null throw error

                logger.debug(
                        " AAID list is null, now check for supported schemes and supported algos, must be present");
                if ((matchCriteria.getSupportedSchemes() == null)
                        || (matchCriteria.getSupportedSchemes().size() == 0)) {
                    logger.error(
                            "Invalid matchCriteria for policy, supported schemes must be present");
                    throw new PolicyValidationException(
                            UAFErrorCode.PROTOCOL_POLICY_VALIDATION_FAILED);
                }
                if ((matchCriteria.getSupportedAuthAlgs() == null)
                        || (matchCriteria.getSupportedAuthAlgs()
                                .size() == 0)) {
                    logger.error(
                            "Invalid matchCriteria for policy, suported algos must be present ");
                    throw new PolicyValidationException(
                            UAFErrorCode.PROTOCOL_POLICY_VALIDATION_FAILED);
                }

            } else {
                // AAID list is present, so only keyID, attachment and exts
                // may be specified besides it; anything else is an error.

                logger.debug(
                        " AAID list is available, now check for keyID, attachment and exts only to be present ");
                // Only null counts as absent here, so an empty but non-null list in any of these
                // fields still makes the criterion invalid.
                boolean invalid = (matchCriteria.getSupportedSchemes() != null
                        || matchCriteria.getSupportedAuthAlgs() != null
                        || matchCriteria.getVendorID() != null
                        || matchCriteria.getKeyProtection() != null
                        || matchCriteria.getMatcherProtection() != null
                        || matchCriteria.getTcDisplay() != null
                        || matchCriteria.getPreferredAttestationTypes() != null
                        || matchCriteria.getUserVerification() != null);
                // Passing this test leads to the version rule: AAIDs [X, Y] with
                // authenticatorVersion set fail, while [X] with it passes.
                if (invalid) {
                    logger.error(
                            "If AAID list is available then only keyID, attachment and exts are allowed in match criteria.");
                    throw new PolicyValidationException(
                            UAFErrorCode.PROTOCOL_POLICY_VALIDATION_FAILED);
                } else {
                    // validate authenticatorVersion, if AAID.length() >1, throw
                    // error..
                    if (matchCriteria.getAuthenticatorVersion() != null
                            && matchCriteria.getAAID().size() > 1) {
                        logger.error(
                                "If authenticator version is present in match criteria, then AAID list should have a single authenticator.");
                        throw new PolicyValidationException(
                                UAFErrorCode.PROTOCOL_POLICY_VALIDATION_FAILED);
                    }
                }

            }
            logger.debug("Completed Validation for match Criteria");
        } else {
            // matchCriteria == null
            logger.error("Failed policy validation: NULL matchCriteria");
            throw new PolicyValidationException(
                    UAFErrorCode.PROTOCOL_POLICY_VALIDATION_FAILED);
        }

    }

    @SneakyThrows
    private List<AuthenticatorSpec> loadAuthenticatorSpecs() {
        // load authenticator specs once for all match criteria
        Connection connection = null;
        try {
            connection = DbConnections.getConnectionWithAutoCommit(true);
            return ProcessorProvider.createAuthenticatorSpecStore(connection)
                    .getAllSpecs();
        } finally {
            JdbcCloser.closeConnection(connection);
        }
    }

    /**
     * Compares AAIDs by their formatted strings. It collects the formatted AAID of every spec,
     * then requires each AAID in the criterion to appear among them. A spec with a null AAID, a
     * null criterion or a null spec list rejects the whole policy.
     */
    @SneakyThrows
    private void validateAaids(MatchCriteria matchCriteria,
            List<AuthenticatorSpec> specs) {
        if (matchCriteria != null && specs != null) {
            List<String> aaidList = new ArrayList<String>();
            logger.debug("List of authenticator specs in the database: ");
            Iterator<AuthenticatorSpec> iter = specs.iterator();
            while (iter.hasNext()) {
                AuthenticatorSpec spec = iter.next();

                if (spec.getAAID() != null) {
                    logger.debug("AAID : " + spec.getAAID().format());
                    aaidList.add(spec.getAAID().format());
                } else {
                    logger.error(
                            "Failed policy validation: AAID cannot be null in authenticator spec");
                    throw new PolicyValidationException(
                            UAFErrorCode.PROTOCOL_POLICY_VALIDATION_FAILED);
                }
            }
            Iterator<AAID> aaidIter = matchCriteria.getAAID().iterator();
            while (aaidIter.hasNext()) {
                AAID aaid = aaidIter.next();
                // For example, specs formatting as X and Y accept a criterion listing [Y] but
                // reject [Y, Z] at Z.
                if (!aaidList.contains(aaid.format())) {
                    logger.error("Failed policy validation. MatchCriteria contains AAID : "
                            + aaid.format() + ", not found in the authenticatoe"
                            + " metadata list in database.");
                    throw new PolicyValidationException(
                            UAFErrorCode.PROTOCOL_POLICY_VALIDATION_FAILED);
                }
            }
        } else {
            logger.error(
                    "Failed policy validation: matchCriteria or specs cannot be null");
            throw new PolicyValidationException(
                    UAFErrorCode.PROTOCOL_POLICY_VALIDATION_FAILED);
        }
    }

    private int getMaxMatchCriterias() {
        return maxMatchCriterias;
    }

}
