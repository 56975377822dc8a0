/*
 * Stand-in for the outside plugin API interface ServiceProvider, which no package registry serves.
 * It holds only the members the plugin stand-ins call through it; the server's implementation is
 * com.ixdario.uaf.remote.plugin.UasServiceProvider.
 */
package com.ixdario.uas.plugin.provider;

/**
 * Services the server hands to its plugins: ids and the shared key/value store (Redis or the
 * in-process cache).
 */
public interface ServiceProvider {

    String generateID();

    String getRedisValue(String key);

    void setRedisValue(String key, int second, String data);

    void deleteRedisValue(String key);
}
