package com.ixdario.uaf.policy;

import com.ixdario.uaf.protocol.v1.schema.Policy;

/**
 * Source of the loaded policies used for lookup and validation.
 */
public interface PolicyProvider{
	/**
	 * Validates every loaded policy object.
	 */
	void validate();
	/**
	 * Looks up one loaded policy by its name, scope and version.
	 */
	Policy findPolicy(String policyName, String scope, String version);
}
