/*
 * Stand-in for the outside plugin API interface AuthServicePlugin (remote authentication service
 * plugins), which no package registry serves. Only the members the server calls.
 */
package com.ixdario.uas.plugin.authservice;

import com.ixdario.uas.plugin.provider.ServiceProvider;

import java.util.List;
import java.util.Map;

/**
 * A remote authentication service. The String argument of the data methods is the plugin user
 * key (null in the ID authentication flow). Failures are PluginException (unchecked).
 */
public interface AuthServicePlugin {

    String getPluginId();

    void setServiceProvider(ServiceProvider provider);

    Map<String, AuthServiceConfigSpec> getAllConfigSpec();

    Map<String, AuthServiceDataSpec> getAllDataSpec();

    Map<String, String> getAllConfig();

    /** May throw InvalidConfigException. */
    void setAllConfig(Map<String, String> allConfig);

    List<AuthServiceData> pregregister(String userKey);

    void register(String userKey, List<AuthServiceData> dataList);

    void unregister(String userKey);

    List<AuthServiceData> preauthenticate(String userKey);

    void authenticate(String userKey, List<AuthServiceData> dataList);
}
