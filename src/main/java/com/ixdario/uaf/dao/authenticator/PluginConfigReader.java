package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.db.DbProcessorException;

import java.util.Map;

/**
 * Returns a plugin's configuration as a name-to-value map, keyed by AAID.
 */
public interface PluginConfigReader {
	/**
	 * 获取插件配置信息
	 */
	Map<String, String> getPluginConfig(String aaid) throws DbProcessorException;
}
