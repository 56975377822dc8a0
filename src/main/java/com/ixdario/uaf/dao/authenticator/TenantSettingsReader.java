package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.db.DbProcessorException;

import java.util.Map;

/**
 * Returns the tenant's settings as a name-to-value map, keyed by app ID.
 */
public interface TenantSettingsReader {
	/**
	 * 获取租户配置信息
	 */
	Map<String, String> getTenantSettings(String appId) throws DbProcessorException;
}
