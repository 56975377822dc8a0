/*
 * Resolves an aaid or auth type to a plugin class name, has the Guice processor injector build
 * that plugin, gives it a UasServiceProvider and its configuration, and returns it. Configuration
 * is read first from the challenge store under "uaf.<aaid>.plugin.json". When that entry is absent
 * it is read from the database and written back to the store, so later loads skip the database.
 * When a plugin rejects its configuration with InvalidConfigException, the cached entry is deleted
 * so the next load reads the database again. Authenticator plugins are returned wrapped in
 * PersistingAuthServicePlugin, while certificate plugins are returned unwrapped.
 */
package com.ixdario.uaf.remote.plugin;

import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.challenge.store.ChallengeStoreException;
import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uas.plugin.authservice.AuthServicePlugin;
import com.ixdario.uas.plugin.authservice.exception.InvalidConfigException;
import com.ixdario.uas.plugin.caservice.CertServicePlugin;
import com.ixdario.uas.plugin.exception.PluginException;
import com.ixdario.util.support.JdbcCloser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * service plugin manager , to manage there service plugins
 */
public class AuthServicePluginManager {

    /**
     * logger
     */
    private static final Logger LOG = LogManager.getLogger(AuthServicePluginManager.class);

    /**
     * Shared cache for plugin config JSON. Guice sets it by method injection after construction,
     * so it is null until the setter below has run.
     */
    private ChallengeStore muafChallengeStoreService = null;

    @Inject
    AuthServicePluginManager() {
        LOG.debug("load authentication service config");
    }

    @Inject
    public void setMuafChallengeStoreService(ChallengeStore muafChallengeStoreService) {
        this.muafChallengeStoreService = muafChallengeStoreService;
    }

    /**
     * get plugin class name by auth type.
     *
     * @param authType
     * @return
     */
    protected String getPluginClassNameByAuthType(String authType) {
        // This is a lexicographic comparison, not an equality test. Any auth type that sorts at or
        // after the CERT_FINGERPRINT value maps to the default certificate plugin. Anything that
        // sorts before it yields null, which makes Class.forName in getCertServicePlugin throw;
        // that surfaces as a PluginException.
        if (authType.compareTo(Constants.AuthType.CERT_FINGERPRINT.getAuthType()) >= 0) {
            return "com.ixdario.uas.plugin.cert.DefaultCertService";
        } else
            return null;
    }

    /**
     * get plugin class name by aaid.
     *
     * @param aaid
     * @return
     */
    protected String getPluginClassName(String aaid) {
        // Only these four exact ids are mapped. Any other id, including null, throws
        // UAFRuntimeException, which getServicePlugin turns into a PluginException.
        if ("004A#01B1".equals(aaid)) {
            return "com.ixdario.uas.plugin.dear.DearAuthService";
        }
        else if("004A#01B2".equals(aaid)) {
            return "com.ixdario.uas.plugin.idauth.IDAuthService";
        }
        else if("004A#01B0".equals(aaid)) {
        	return "com.ixdario.uas.plugin.faceprint.DefaultFaceprintAuthService";
        }
        else if("004A#01B3".equals(aaid)) {
        	return "com.ixdario.uas.plugin.idauth.IDFaceAuthService";
        }
        else {
            throw new UAFRuntimeException("Failed to load service plugin by " + aaid);
        }
    }

    /**
     * get plugin config, from cache or database.
     * 
     * @param aaid
     * @return
     */
    protected Map<String, String> getPluginConfig(String aaid) {
        String json = null;
        Connection con = null;
        try {
            // A cache failure is only logged. It leaves json null, so the database path below is
            // tried instead.
            json = muafChallengeStoreService.getvalue("uaf." + aaid + ".plugin.json");
            LOG.info("pluginJson={}",json);
        } catch (Exception e) {
            // log only
            LOG.error(e);
        }
        if (json != null) {
            // On a cache hit, the stored JSON object is parsed back into a string map and the
            // database is not touched.
            return new GsonBuilder().create().fromJson(json, new TypeToken<Map<String, String>>() {
            }.getType());
        } else {
            LOG.info("load plugin config from db");
        }
        try {
            // Autocommit is on because the read needs no transaction. The finally block closes the
            // connection on every path.
            con = DbConnections.getConnectionWithAutoCommit(true);
            Map<String, String> map = ProcessorProvider.createPluginConfigReader(con).getPluginConfig(aaid);
            // An empty result is treated as missing config. It fails the load instead of returning
            // an empty map, so an empty config is never cached.
            if (map.size() > 0) {
                json = new Gson().toJson(map);
                String key = aaid + ".plugin.json";
                // Stores the config under the same key read above, so the next call for this aaid
                // hits the cache. A failure to write it aborts the load through the
                // ChallengeStoreException handler, even though the database read succeeded.
                muafChallengeStoreService.putString("uaf." + key, json);
                return map;
            } else {
                throw new UAFRuntimeException("Failed to load service plugin config by " + aaid);
            }
        } catch (SQLException e) {
            LOG.error("Failed to access the service plugin config from db ", e);
            throw new UAFRuntimeException("Failed to load service plugin config", e);
        } catch (ChallengeStoreException et) {
            LOG.error("Failed to write the plugins.json data into cache.", et);
            throw new UAFRuntimeException("Failed to load service plugin", et);
        } catch (DbProcessorException e) {
            LOG.error(e);
            throw new UAFRuntimeException("Failed to load service plugin config", e);
        } catch (Exception e) {
            LOG.error(e);
            throw new UAFRuntimeException("Failed to load service plugin config", e);
        } finally {
            JdbcCloser.closeConnection(con);
        }
    }

    /**
     * get plugin by aaid .
     * 
     * @param aaid
     * @return
     */
    public AuthServicePlugin getServicePlugin(String aaid, String authType) {
        AuthServicePlugin plugin = null;
        try {
            LOG.info("AuthenticationServiceManager get servcie by aaid" + aaid);
            // The injector builds the class, which then gets its provider and config before it is
            // wrapped. The returned wrapper therefore always delegates to a plugin that already
            // holds its configuration.
            plugin = (AuthServicePlugin) GuiceUtil.getProcessorInjector().getInstance(Class.forName(getPluginClassName(aaid)));
            plugin.setServiceProvider(GuiceUtil.getProcessorInjector().getInstance(UasServiceProvider.class));
            plugin.setAllConfig(getPluginConfig(aaid));
            return new PersistingAuthServicePlugin(aaid, authType, plugin);
        } catch (InvalidConfigException e) {
            try {
                String key = aaid + ".plugin.json";
                // Drops the cached config for this aaid so the next request reloads it from the
                // database instead of reusing the rejected values. A failure here is only logged.
                muafChallengeStoreService.deleteRedisValue("uaf." + key);
                LOG.error(e);
            } catch (Exception et) {
                LOG.error(et);
            }
            throw new PluginException("authservice plugin paramter is invalid");

        } catch (Exception e) {
            LOG.error(e);
            throw new PluginException("Faild to load authservice plugin by [" + aaid + "]");
        }
    }

    public CertServicePlugin getCertServicePlugin(String aaid, String authType) {

        CertServicePlugin plugin = null;
        try {
            // The passed aaid is replaced, so config always comes from the "certifica" entry. The
            // cache key and the error messages also use that id.
            aaid = "certifica";
            LOG.info("AuthenticationServiceManager get servcie by aaid" + aaid);
            plugin = (CertServicePlugin) GuiceUtil.getProcessorInjector().getInstance(
                    Class.forName(getPluginClassNameByAuthType(authType)));
            plugin.setServiceProvider(GuiceUtil.getProcessorInjector().getInstance(UasServiceProvider.class));
            plugin.setAllConfig(getPluginConfig(aaid));

            return plugin;
        } catch (InvalidConfigException e) {
            try {
                String key = aaid + ".plugin.json";
                muafChallengeStoreService.deleteRedisValue("uaf." + key);
                LOG.error(e);
            } catch (Exception et) {
                LOG.error(et);
            }
            throw new PluginException("authservice plugin paramter is invalid");

        } catch (Exception e) {
            LOG.error(e);
            throw new PluginException("Faild to load authservice plugin by [" + aaid + "]");
        }
    }
}
