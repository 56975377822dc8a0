package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.common.PoliceJson;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public interface ConfigDao {

	public Properties getSystemConfig();

	List getFacetsByTenant(String tenantId);

	/**
	 * Tenants with no authorized facet are absent from JdbcConfigReader's map.
	 */
	HashMap<String, String> getTenantFacets();

	HashMap<String, PoliceJson> getPolicies();

	String getTenantConfig(String configName,String tenantId);

	List<String> getDictTexts(String dictId);
}
