/*
 * Holds server settings in a Guice singleton. Fixed values arrive once through @Named setter
 * injection and are read back by getters. Per-tenant values (exact match, UVS match, application
 * ID) are looked up on each call by loadConfigValue, which tries the challenge store first and, on
 * a miss, reads the database and caches the result there. Facet IDs are the exception: they live
 * in a ThreadLocal, so getFacetIds returns null on any thread where setFacetIDs has not run.
 */
package com.ixdario.uaf.server;

import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceProvider;
import com.ixdario.util.support.JdbcCloser;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Server configuration injected from the system properties; per-tenant values
 * are read from the challenge store and fall back to the database.
 */

@Singleton
public class ServerConfig {

    private static final Logger LOG = LogManager.getLogger(ServerConfig.class);
    /** Per thread: each request loads its own tenant's facet IDs before checking against them. */
    private final ThreadLocal<HashSet<String>> facetIds = new ThreadLocal<HashSet<String>>();
    /**
     * Five minutes in seconds (300), replaced when the uaf.challenge.validity.seconds value is
     * injected.
     */
    private int challengeValiditySeconds = 5 * 60;
    private boolean licenseAccepted = false;
    private String challengeStoreClassName = null;
    private boolean pluginPersistent = false;
    private int maxRegAuthenticatorsCount;
    private int logQueueMaxsize = 1000;
    private int logBatchMaxsize = 10;
    private int logWatchMillis = 500;
    private boolean whiteListSwitch = false;
    private String encryptionKey;
    private long addUviTimeOut;
    private boolean securityEnabled = false;
    private int pendingCount = 0;
    /**
     * Fixed at 300 seconds here; no setter in this class changes it.
     */
    private int cacheTtlSeconds = 300;

    /**
     * Arrays.asList returns a fixed-size list, so callers cannot add keys to it or remove keys
     * from it.
     */
    public static Collection<? extends String> getConfigKeys() {

        return Arrays.asList("uaf.application.id",
                "uaf.facet.id",
                "uaf.challenge.validity.seconds",
                "uaf.license.accept",
                "uaf.exact.match",
                "uaf.challenge.store.class.name",
                "uaf.challenge.store.redis.server.should.encrypt.data",
                "uaf.challenge.store.redis.sentinel.servers",
                "uaf.challenge.store.redis.server.master.name",
                "uaf.challenge.store.redis.server.encrypted.password",
                "uaf.challenge.store.redis.server.database.number",
                "uaf.challenge.store.redis.client.request.timeout",
                "uaf.policy.max.match.criterias.allowed",
                "uaf.reg.user.max.authenticators",
                "uaf.log.queue.maxsize",
                "uaf.log.batch.maxsize",
                "uaf.log.watch.ms",
                "uaf.whitelist.switch",
                "uaf.plugin.persistent",
                "uaf.add.uvi.time.out",
                "uaf.username.issecurity",
                "uaf.perform.model",
                "scancode.auth.cache.expire");

    }

    public HashSet<String> getFacetIds() {
        return this.facetIds.get();
    }

    public int getChallengeValiditySeconds() {
        return this.challengeValiditySeconds;
    }

    public boolean isLicenseAccepted() {
        return this.licenseAccepted;
    }

    public String getChallengeStoreClassName() {
        return this.challengeStoreClassName;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so a null from a failed
     * lookup and the "" cached for a missing row both read as false.
     */
    public boolean isExactMatch(String tenantid) {
        return Boolean.parseBoolean(this.loadConfigValue("uaf.exact.match", tenantid));
    }

    public int getMaxRegAuthenticatorsCount() {
        return maxRegAuthenticatorsCount;
    }

    public boolean isUvsMatch(String tenantid) {
        return Boolean.parseBoolean(this.loadConfigValue("uaf.uvs.match", tenantid));
    }

    public boolean isPluginPersistent() {
        return pluginPersistent;
    }

    public boolean hasAppIdPlaceholder(String tenantid) {
        String applicationId = this.getApplicationId(tenantid);
        if (null != applicationId && applicationId.contains("{APPID}")) {
            return true;
        } else {
            return false;
        }
    }

    @Inject
    public void setPluginPersistent(@Named("uaf.plugin.persistent") boolean pluginPersistent) {
        this.pluginPersistent = pluginPersistent;
    }

    @Inject
    public void setFacetIDs(@Named("uaf.facet.id") String value) {
        // Splits on commas with no trimming: "a,b" gives {"a","b"}, "a, b" gives {"a"," b"},
        // duplicates collapse, and a null value leaves the set empty.
        HashSet<String> facetIdSet = new HashSet<String>();
        if (value != null) {
            String[] token = value.split(",");
            if (token != null) {
                for (String facetId : token) {
                    facetIdSet.add(facetId);
                }
            } else {
                facetIdSet.add(value);
            }
        }
        LOG.debug("FacetID Set=[" + facetIdSet + "]");
        // Stores the set only in the slot of the thread running this setter; other threads still
        // see null until they set their own.
        this.facetIds.set(facetIdSet);
    }

    public String getApplicationId(String tenantid) {
        return this.loadConfigValue("uaf.application.id", tenantid);
    }

    @Inject
    private void setChallengeValiditySeconds(@Named("uaf.challenge.validity.seconds") String challengeValiditySeconds) {
        // Integer.parseInt throws NumberFormatException for null or non-numeric text, so a bad
        // value fails injection of this singleton.
        this.challengeValiditySeconds = Integer.parseInt(challengeValiditySeconds);
    }

    @Inject
    private void setLicenseAccept(@Named("uaf.license.accept") boolean licenseAccept) {
        this.licenseAccepted = licenseAccept;
    }

    @Inject
    private void setChallengeStoreClassName(@Named("uaf.challenge.store.class.name") String className) {
        this.challengeStoreClassName = className;
    }

    @Inject
    private void setMaxRegAuthenticatorsCount(@Named("uaf.reg.user.max.authenticators") String maxRegAuthenticatorsCount) {
        this.maxRegAuthenticatorsCount = Integer.parseInt(maxRegAuthenticatorsCount);
    }

    public int getLogQueueMaxsize() {
        return logQueueMaxsize;
    }

    @Inject
    public void setLogQueueMaxsize(@Named("uaf.log.queue.maxsize") String logQueueMaxsize) {
        this.logQueueMaxsize = Integer.parseInt(logQueueMaxsize);
    }

    public int getLogBatchMaxsize() {
        return logBatchMaxsize;
    }

    @Inject
    public void setLogBatchMaxsize(@Named("uaf.log.batch.maxsize") String logBatchMaxsize) {
        this.logBatchMaxsize = Integer.parseInt(logBatchMaxsize);
    }

    public int getLogWatchMillis() {
        return logWatchMillis;
    }

    @Inject
    public void setLogWatchMillis(@Named("uaf.log.watch.ms") String logWatchMillis) {
        this.logWatchMillis = Integer.parseInt(logWatchMillis);
    }

    public boolean isWhiteListSwitch() {
        return whiteListSwitch;
    }

    @Inject
    public void setWhiteListSwitch(@Named("uaf.whitelist.switch") boolean whiteListSwitch) {
        this.whiteListSwitch = whiteListSwitch;
    }

    @Inject
    public void setEncryptionKey(@Named("uaf.default.external.encryption.key") String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public String getEncryptionKey() {
        return this.encryptionKey;
    }

    @Inject
    public void setAddUviTimeOut(@Named("uaf.add.uvi.time.out") long addUviTimeOut) {
        this.addUviTimeOut = addUviTimeOut;
    }

    public long getAddUviTimeOut() {
        return this.addUviTimeOut;
    }

    public boolean isSecurity() {
        return securityEnabled;
    }

    @Inject
    public void setSecurity(@Named("uaf.username.issecurity") boolean securityEnabled) {
        this.securityEnabled = securityEnabled;
    }

    /**
     * Looks up a key for one tenant in the challenge store, under the key followed directly by the
     * tenant ID; e.g. "uaf.exact.match" and "t1" give "uaf.exact.matcht1". On a miss it reads the
     * tenant's row from the database and writes it back to the store, so later calls skip the
     * database. Any exception is logged and yields null, including one thrown while caching the
     * database value.
     */
    private String loadConfigValue(String key, String tenantid) {

        String value = null;
        // The store is fetched from the injector on every call rather than kept in a field.
        ChallengeStore challengeStore = GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class).get();
        String redisValue = null;
        Connection conn = null;
        try {
            String redisKey = key + tenantid;
            // A null here means there is no cached entry; an empty string is a cached miss and is
            // returned as is.
            redisValue = challengeStore.getRedisValue(redisKey);

            if (null == redisValue) {
                //从DB读取，并放入缓存
                conn = DbConnections.getConnection();
                String dbValue = ProcessorProvider.createConfigDao(conn).getTenantConfig(key, tenantid);
                LOG.warn("getConfigByTenantId from db key:" + redisKey + ",value:" + dbValue);
                if (null == dbValue) {
                    // A missing row is cached as "" instead of null, so the next lookup finds a
                    // cached value and does not query the database again.
                    dbValue = "";
                }
                challengeStore.putString(redisKey, dbValue);
                value = dbValue;
            } else {
                value = redisValue;
            }


        } catch (Exception e) {
            LOG.error("getConfigByTenantId error", e);
        } finally {
            // The connection is null on a cache hit, because it is opened only on the database
            // path.
            JdbcCloser.closeConnection(conn);
        }
        return value;

    }

    public int getPendingCount() {
        return pendingCount;
    }

    public int getCacheTtlSeconds() {
        return cacheTtlSeconds;
    }

}
