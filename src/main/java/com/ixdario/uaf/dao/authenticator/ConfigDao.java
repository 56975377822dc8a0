/*
 * Declares the configuration reads a server needs: system properties, tenant facets, policies
 * keyed by a composite string, single tenant settings and dictionary texts.
 */
package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.common.PolicyJson;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public interface ConfigDao {

	public Properties getSystemConfig();

	List getFacetsByTenant(String tenantId) throws DbProcessorException;

	HashMap<String, String> getTenantFacets();

	HashMap<String, PolicyJson> getPolicies() throws DbProcessorException;

	String getTenantConfig(String configName,String tenantId);

	List<String> getDictTexts(String dictId);
}
