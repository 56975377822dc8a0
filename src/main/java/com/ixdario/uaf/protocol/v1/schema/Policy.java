/*
 * Holds a policy as two lists of match criteria, accepted and disallowed, plus a name that never
 * reaches JSON. Each entry of accepted is itself a list of criteria, while disallowed is flat.
 * Setters and with-methods replace a list outright, and the append methods merge into the list
 * already held.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;

import java.util.List;

/*
    PolicyName is transient, so it is not part of the serialized policy.
 */
public class Policy {
    private transient String policyName;
    @Expose
    private List<List< MatchCriteria >> accepted;
    @Expose
    private List<MatchCriteria> disallowed;

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public Policy withPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }

    public List<List<MatchCriteria>> getAccepted() {
        return accepted;
    }

    public void setAccepted(List<List<MatchCriteria>> accepted) {
        this.accepted = accepted;
    }

    public Policy withAccepted(List<List<MatchCriteria>> accepted) {
        this.accepted = accepted;
        return this;
    }

    /**
     * Merges with addAll on the held list, so a list handed in earlier is changed in place and
     * must be mutable. When nothing is held yet, the argument list itself is adopted by reference.
     * A null argument against a held list makes addAll throw NullPointerException.
     */
    public void appendAccepted(List<List<MatchCriteria>> accepted) {
        if (this.accepted != null) {
            this.accepted.addAll(accepted);
        } else {
            this.accepted = accepted;
        }
    }

    public List<MatchCriteria> getDisallowed() {
        return disallowed;
    }

    public void setDisallowed(List<MatchCriteria> disallowed) {
        this.disallowed = disallowed;
    }

    public Policy withDisallowed(List<MatchCriteria> disallowed) {
        this.disallowed = disallowed;
        return this;
    }

    /**
     * Same rule as appendAccepted: the held list grows in place, or the argument is adopted when
     * none is held.
     */
    public void appendDisallowed(List<MatchCriteria> disallowed) {
        if (this.disallowed != null) {
            this.disallowed.addAll(disallowed);
        } else {
            this.disallowed = disallowed;
        }
    }
}
