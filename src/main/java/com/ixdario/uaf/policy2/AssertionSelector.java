package com.ixdario.uaf.policy2;

import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.Policy;

import java.util.List;
import java.util.Map;

/**
 * filterDisallowed returns nothing, so it works by removing from the given list, which must allow
 * removal.
 */
public interface AssertionSelector<T> {

	/**
	 * Filter assertions based on 'disallowed' match criteria of a policy.
	 */
	void filterDisallowed(List<T> assertions, Map<String, AuthenticatorSpec> aaidToAuthenticatorMap, Policy policy);
	
	
	/**
	 * Filter assertions based on 'accepted' match criteria of a policy.
	 */
	List<T> selectAccepted(List<T> assertions, Map<String, AuthenticatorSpec> aaidToAuthenticatorMap, Policy policy);
}
