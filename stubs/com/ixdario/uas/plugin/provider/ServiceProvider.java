/*
 * Stand-in for the outside plugin API interface ServiceProvider, which no package registry serves.
 * The members are the public methods of the server's implementation
 * com.ixdario.uaf.remote.plugin.UasServiceProvider.
 */
package com.ixdario.uas.plugin.provider;

import java.sql.Connection;

/**
 * Services the server hands to its plugins: database connections, ids, Base64 and the shared
 * key/value store (Redis or the in-process cache).
 */
public interface ServiceProvider {

    Connection getUasConnection(boolean autocommit);

    Connection getUasLogConnection(boolean autocommit);

    String generateID();

    String toBase64String(byte[] data);

    String getRedisValue(String key);

    void setRedisValue(String key, int second, String data);

    void setrangeRedisValue(String key, String data);

    void deleteRedisValue(String key);
}
