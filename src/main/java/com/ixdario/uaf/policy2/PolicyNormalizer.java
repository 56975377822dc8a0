/*
 * Works on the policy object it is given, overwriting its disallowed and accepted lists in place.
 * Disallowed criteria are matched against each registered authenticator's metadata through
 * CriteriaMatcher, the matches are subtracted from the set, and each accepted criteria set is
 * expanded into sets of distinct remaining authenticators, one per criterion. Those sets are
 * turned back into MatchCriteria naming concrete AAIDs and KeyIDs, so later matching targets
 * specific registrations.
 */
package com.ixdario.uaf.policy2;

import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.protocol.v1.schema.AAID;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.Extension;
import com.ixdario.uaf.protocol.v1.schema.KeyID;
import com.ixdario.uaf.protocol.v1.schema.MatchCriteria;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.util.Convert;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rewrites a policy against the registered authenticators: the disallowed criteria become the
 * matching authenticators, and the accepted criteria become the combinations of the remaining
 * authenticators that satisfy each accepted set.
 */
public class PolicyNormalizer {

    private static final Logger logger = LogManager.getLogger(PolicyNormalizer.class);

    /**
     * Invalid input throws UAFRuntimeException from failWith, so the code below runs only with a
     * policy and a non-empty authenticator set.
     */
    public static void normalizePolicy(Policy policy, Set<Authenticator> authenticators) {
        if (policy == null) {
            failWith("Policy is null");
        }

        if (authenticators == null || authenticators.isEmpty()) {
            failWith("Registered authenticator list is empty.");
        }

        Set<Authenticator> disallowedAuthenticators = findMatchingAuthenticators(policy.getDisallowed(), authenticators);

        // Guava's Sets.difference gives a view of the copy minus the disallowed authenticators; it
        // is only read afterwards.
        Set<Authenticator> filteredAuthenticators = Sets.difference(new HashSet<Authenticator>(authenticators), disallowedAuthenticators);

        List<Set<Authenticator>> combinations = findAuthenticatorCombinations(policy.getAccepted(), filteredAuthenticators);

        // Disallowed keeps its original criteria when nothing matched, while accepted is always
        // replaced, with an empty list when no accepted set can be satisfied.
        if (disallowedAuthenticators.size() > 0) {
            policy.setDisallowed(toMatchCriteria(disallowedAuthenticators));
        }
        policy.setAccepted(toMatchCriteriaList(combinations));
    }

    /**
     * One inner criteria list per combination, in combination order.
     */
    private static List<List<MatchCriteria>> toMatchCriteriaList(List<Set<Authenticator>> lst) {
        List<List<MatchCriteria>> matchCriteriaList = new ArrayList<List<MatchCriteria>>();
        if(lst != null && !lst.isEmpty()) {
            for(Set<Authenticator> authSet : lst) {
                matchCriteriaList.add(toMatchCriteria(authSet));
            }
        }
        return matchCriteriaList;
    }

    /**
     * Builds one MatchCriteria per authenticator, holding its AAID and KeyID.
     */
    public static List<MatchCriteria> toMatchCriteria(Set<Authenticator> authenticators) {
        logger.info("convertAuthenticatorsToMCs begin");
        List<MatchCriteria> mcs = new ArrayList<MatchCriteria>();

        if (authenticators != null && !authenticators.isEmpty()) {
            for (Authenticator authenticator : authenticators) {
                MatchCriteria mc = new MatchCriteria();
                mc.setAAID(Arrays.asList(new AAID[] {authenticator.getAAID()}));
                mc.setKeyIDList(Arrays.asList(new KeyID[] {authenticator.getKeyID()}));
                // Authenticators with a certificate bean also get an extension with id certNo
                // whose data is the registration counter converted to bytes by
                // Convert.intToByteArray and Base64-encoded.
                if (null != authenticator.getCertificateBean()) {
                    List<Extension> exList = mc.getExtensions();
                    // A freshly built MatchCriteria may have no extension list yet, so one is
                    // created before adding.
                    if(null == exList) {
                        exList = new ArrayList<>();
                    }
                    Extension extension = new Extension();
                    extension.setId("certNo");
                    extension.setData(Convert.toBase64(Convert.intToByteArray(authenticator.getCertificateBean().getRegCounter())));

                    exList.add(extension);
                    mc.setExtensions(exList);
                }
                mcs.add(mc);
            }
        }
        logger.info("convertAuthenticatorsToMCs end");

        return mcs;
    }

    /**
     * Find the combinations of authenticators that can be accepted.
     */
    private static List<Set<Authenticator>> findAuthenticatorCombinations(List<List<MatchCriteria>> acceptedPrimary, Set<Authenticator> filteredAuthenticators) {
        ArrayList<Set<Authenticator>> combos = new ArrayList<Set<Authenticator>>();
        if (acceptedPrimary == null) {
            return combos;
        }

        // Each accepted set is handled on its own: per criterion the matching remaining
        // authenticators are collected, and a set with any unmatched criterion contributes
        // nothing.
        for (List<MatchCriteria> matchCriteriaList : acceptedPrimary) {
            List<List<Authenticator>> authenticatorList = new ArrayList<List<Authenticator>>();
            boolean matchFound = true;
            for (MatchCriteria mc : matchCriteriaList) {
                Set<Authenticator> auths = new HashSet<Authenticator>();
                for (Authenticator auth : filteredAuthenticators) {
                    if (CriteriaMatcher.matches(mc, auth.getMetadata())) {
                        auths.add(auth);
                    }
                }

                if (auths.isEmpty()) {
                    // We could not find an authenticators that matches the
                    // MatchCriteria. So we discard this set of MatchCriteria
                    matchFound = false;
                    break;
                }
                // Copied to a list so buildCombinations can index the candidates of each
                // criterion.
                authenticatorList.add(new ArrayList<Authenticator>(auths));
            }

            if(matchFound) {
                buildCombinations(authenticatorList, combos, 0, null);
            }
        }
        return combos;
    }

    /**
     * Order-independent set comparison by size and membership; an empty combos list gives false.
     */
    private static boolean containsSet(List<Set<Authenticator>> combos, Set<Authenticator> combo) {
        boolean isPresent = false;
        for(Set<Authenticator> authSet : combos) {
            isPresent = false;
            if(authSet.size() == combo.size()) {
                isPresent = true;
                for(Authenticator auth : combo) {
                    if(!authSet.contains(auth)) {
                        isPresent = false;
                        break;
                    }
                }
            }

            if(isPresent) {
                return true;
            }
        }

        return isPresent;
    }

    /**
     * Recursively picks one candidate per criterion, copying the partial set at each level so
     * branches share no state. Example: criterion A matches {a1, a2} and B matches {a1}; the picks
     * yield {a1} and {a2, a1}, and only the second is kept.
     */
    private static void buildCombinations(List<List<Authenticator>> authenticatorList, List<Set<Authenticator>> combos, int index, Set<Authenticator> subset) {
        if (index == authenticatorList.size()) {
            // A size below the number of criteria means one authenticator was picked for two
            // criteria, so that combination is dropped; sets already in combos are skipped too. A
            // set with no criteria leaves subset null and adds nothing.
            if(subset != null && (subset.size() >= authenticatorList.size()) && !containsSet(combos, subset)) {
                combos.add(subset);
            }
            return;
        }

        for (int i = 0; i < authenticatorList.get(index).size(); i++) {
            Set<Authenticator> newSubset = new HashSet<Authenticator>();
            if(subset!=null){
             newSubset.addAll(subset);
            }
            newSubset.add(authenticatorList.get(index).get(i));
            buildCombinations(authenticatorList, combos, index + 1, newSubset);
        }
    }

    /**
     * Find authenticators from the list of registered authenticators that matches disallowed match-criteria.
     *
     * @return the matching authenticators
     */
    private static Set<Authenticator> findMatchingAuthenticators(List<MatchCriteria> disallowed, Set<Authenticator> authenticators) {
        // Union over all disallowed criteria: an authenticator matching any one of them appears
        // once.
        Set<Authenticator> set = new HashSet<Authenticator>();
        if (disallowed != null) {
            for (MatchCriteria mc : disallowed) {
                for (Authenticator auth : authenticators) {
                    if (CriteriaMatcher.matches(mc, auth.getMetadata())) {
                        set.add(auth);
                    }
                }
            }
        }
        return set;
    }

    /**
     * Always throws, so callers need no return after it.
     */
    private static void failWith(String message) {
        logger.error(message);
        throw new UAFRuntimeException(message);
    }
}
