/*
 * Stand-in for the outside plugin API interface RestExtendPlugin (REST extension), which no
 * package registry serves. Only the members the server calls.
 */
package com.ixdario.uas.plugin.uasextend;

import com.ixdario.uas.plugin.provider.ServiceProvider;

/**
 * Answers the JSON posted to the extension path. Failures are PluginException (unchecked).
 */
public interface RestExtendPlugin {

    void setServiceProvider(ServiceProvider provider);

    String processPost(String json);
}
