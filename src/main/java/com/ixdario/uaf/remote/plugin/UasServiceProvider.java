/*
 * Gives plugins access to the host's database connections, id generation, Base64 encoding and
 * challenge store. Each store method fetches the challenge store from the injector's provider on
 * every call. It turns a ChallengeStoreException into a PluginException whose message carries the
 * key, so plugins see a single exception type.
 */
package com.ixdario.uaf.remote.plugin;

import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.challenge.store.ChallengeStoreException;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceProvider;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uas.plugin.exception.PluginException;
import com.ixdario.uas.plugin.provider.ServiceProvider;
import com.ixdario.util.Convert;
import com.ixdario.util.IdGenerator;

import java.sql.Connection;

import lombok.SneakyThrows;

public class UasServiceProvider implements ServiceProvider {
    public UasServiceProvider() {

    }

    @SneakyThrows
    public Connection getUasConnection(boolean autocommit) {
        return DbConnections.getConnectionWithAutoCommit(autocommit);
    }

    /**
     * The log database counterpart of getUasConnection, with the same undeclared-exception
     * behaviour.
     */
    @SneakyThrows
    public Connection getUasLogConnection(boolean autocommit) {
        return DbConnections.getLogConnectionWithAutoCommit(autocommit);
    }

    public String generateID() {
        return IdGenerator.generateId();
    }

    public String toBase64String(byte[] data) {
        return Convert.toBase64String(data);
    }

    /**
     * The challenge store is looked up from the injector on every call rather than kept in a
     * field. A store failure throws a PluginException; an absent key returns null.
     */
    public String getRedisValue(String key) {
        UAFChallengeStoreServiceProvider muafChallengeStoreServiceProvider = GuiceUtil.getProcessorInjector().getInstance(
                UAFChallengeStoreServiceProvider.class);
        ChallengeStore challengeStore = muafChallengeStoreServiceProvider.get();
        try {
            return challengeStore.getRedisValue(key);
        } catch (ChallengeStoreException e) {
            throw new PluginException("getRedisValue error key:" + key);
        }
    }

    /**
     * The seconds value and data are passed to the store unchanged. On failure, the message
     * includes the key, the seconds and the value.
     */
    public void setRedisValue(String key, int second, String data) {
        UAFChallengeStoreServiceProvider muafChallengeStoreServiceProvider = GuiceUtil.getProcessorInjector().getInstance(
                UAFChallengeStoreServiceProvider.class);
        ChallengeStore muafChallengeStoreService = muafChallengeStoreServiceProvider.get();

        try {
            muafChallengeStoreService.setRedisValue(key, second, data);
        } catch (ChallengeStoreException e) {
            throw new PluginException("setRedisValue error key:" + key + ",seconds:" + second
                    + ",value:" + data);
        }

    }

    /**
     * Passes the key and data straight to the store's setrange operation. A failure is reported
     * with the same message prefix as setRedisValue.
     */
    public void setrangeRedisValue(String key, String data) {
        UAFChallengeStoreServiceProvider muafChallengeStoreServiceProvider = GuiceUtil.getProcessorInjector().getInstance(
                UAFChallengeStoreServiceProvider.class);
        ChallengeStore muafChallengeStoreService = muafChallengeStoreServiceProvider.get();

        try {
            muafChallengeStoreService.setrangeRedisValue(key, data);
        } catch (ChallengeStoreException e) {
            throw new PluginException("setRedisValue error key:" + key + ",value:" + data);
        }

    }

    /**
     * A store failure becomes a PluginException whose message carries only the key, and the
     * original exception is not attached as its cause.
     */
    public void deleteRedisValue(String key) {
        UAFChallengeStoreServiceProvider muafChallengeStoreServiceProvider = GuiceUtil.getProcessorInjector().getInstance(
                UAFChallengeStoreServiceProvider.class);
        ChallengeStore muafChallengeStoreService = muafChallengeStoreServiceProvider.get();
        try {
            muafChallengeStoreService.deleteRedisValue(key);
        } catch (ChallengeStoreException e) {
            throw new PluginException("deleteRedisValue error key:" + key);
        }

    }

}
