/*
 * Holds the loaded policies under the keys PolicyLoader looks up; getPolicy returns null for an
 * unknown key.
 */
package com.ixdario.uaf.policy.store;

import com.ixdario.uaf.protocol.v1.schema.Policy;

import java.util.HashMap;

public class PolicyMap
{
    private HashMap<String, Policy> policies = new HashMap<String, Policy>();

    public Policy getPolicy(String policyName)
    {
        return policies.get(policyName);
    }

    HashMap<String, Policy> getPolicies()
    {
        return policies;
    }
}
