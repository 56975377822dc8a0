package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.remote.plugin.PluginDataRecord;

/**
 * Each call saves one plugin data record.
 */
public interface PluginDataStore{

	void savePluginData(PluginDataRecord pluginData);
}
