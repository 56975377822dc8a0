package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.remote.plugin.PluginDataRecord;

/**
 * Each call registers the data of one plugin.
 */
public interface PluginRegistrar{

	void registerPlugin(PluginDataRecord pluginData);
}
