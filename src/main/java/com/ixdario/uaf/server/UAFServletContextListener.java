/*
 * Starts and stops the server's core services together with the web application. On start it loads
 * the merged configuration into GuiceUtil, then initializes the crypto engine, reads ServerConfig
 * from the injector, checks the license, creates the challenge store, starts the log manager and
 * validates policies, in that order. The first failure triggers cleanup and is rethrown as
 * UAFRuntimeException. On shutdown, the same cleanup shuts down the challenge store and stops the
 * log manager, each only if it was created.
 */
package com.ixdario.uaf.server;

import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.challenge.store.ChallengeStoreException;
import com.ixdario.core.log.FidoLogManager;
import com.ixdario.uaf.crypto.spi.support.AlgorithmNames;
import com.ixdario.uaf.dao.authenticator.ConfigDao;
import com.ixdario.uaf.dao.authenticator.JdbcConfigReader;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceProvider;
import com.ixdario.uaf.crypto.CryptoEngine;
import com.ixdario.uaf.policy.PolicyProvider;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.util.support.JdbcCloser;
import com.google.inject.Injector;

import java.io.InputStream;
import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UAFServletContextListener implements ServletContextListener {

    private static final Logger logger = LogManager.getLogger(UAFServletContextListener.class);

    /**
     * Set during startup and read by checkLicense; it stays null if loading the properties or the
     * crypto engine fails.
     */
    private ServerConfig serverConfig = null;

    /**
     * Null until initChallengeStore succeeds; cleanup uses null to skip the shutdown.
     */
    private ChallengeStore challengeStore = null;

    private FidoLogManager fidoLogManager = null;

    private ServletContextEvent contextEvent = null;

    @Override
    public void contextDestroyed(ServletContextEvent event) {

        // Shares cleanup with failed startup, so components that were never created are skipped.
        cleanup();
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        contextEvent = event;
        initCoreComponents();
    }

    private void initCoreComponents() {
        logger.info("Initializing core server components...");

        try {
            // Load configuration.
            GuiceUtil.setUafProperties(loadProperties());

            // Initialize crypto engine.
            initCryptoEngine();
            Injector injector = GuiceUtil.getProcessorInjector();
            // ServerConfig is taken from the injector only after the properties have been handed
            // to GuiceUtil. checkLicense reads this instance, so this step must come before that
            // check.
            serverConfig = injector.getInstance(ServerConfig.class);

            // Check for license.
            checkLicense();
            logger.info("License check done.");

            // Initialize challenge store.
            initChallengeStore(injector);

            // Initialize log manager.
            initLogManager(injector);

            // Validate available polices.
            validatePolicies(injector);
        } catch (Exception e) {
            // Components created before the failure are released first. If the challenge store
            // shutdown throws ChallengeStoreException, cleanup's own UAFRuntimeException
            // propagates instead of the one below.
            logger.error("UAF Server initialization failed due to - ", e);
            cleanup();
            throw new UAFRuntimeException(e);
        }
    }

    /**
     * Builds the property set from the database system config, then overlays the tenant facets and
     * the redis.properties classpath file. Any exception, including file errors, comes out as
     * DbProcessorException with the database connection error code, and the connection is closed
     * either way.
     */
    private Properties loadProperties() throws DbProcessorException {
        Connection conn = null;
        Properties redisproperties = new Properties();
        try {
            conn = DbConnections.getConnectionWithAutoCommit(true);
            ConfigDao dbConfig = new JdbcConfigReader(conn);
            // 加载配置到对象里面
            Properties properties = dbConfig.getSystemConfig();

            Map<String, String> tenantFacets = dbConfig.getTenantFacets();

            if (tenantFacets != null && !tenantFacets.isEmpty()) {
                // When any tenant facets exist, uaf.facet.id becomes the map's string form,
                // replacing the system config value; ServerConfig.setFacetIDs later splits that
                // string on commas.
                properties.put("uaf.facet.id", tenantFacets.toString());
            }
            InputStream is = UAFServletContextListener.class.getClassLoader().getResourceAsStream("redis.properties");

            logger.info("redis config file ");
            if (null != is) {
                logger.info("redis config file start...");
                try {
                    redisproperties.load(is);
                } finally {
                    // Closes the stream even if load throws.
                    is.close();
                }
                // Properties rejects null values with NullPointerException, so when
                // redis.properties is present, each of these six keys must be in it; a missing one
                // ends in the DbProcessorException below.
                properties.setProperty("uaf.challenge.store.redis.client.request.timeout.seconds"
                        , redisproperties.getProperty("uaf.challenge.store.redis.client.request.timeout.seconds"));
                properties.setProperty("uaf.challenge.store.redis.server.database.number"
                        , redisproperties.getProperty("uaf.challenge.store.redis.server.database.number"));
                properties.setProperty("uaf.challenge.store.redis.server.should.encrypt.data"
                        , redisproperties.getProperty("uaf.challenge.store.redis.server.should.encrypt.data"));
                properties.setProperty("uaf.challenge.store.redis.server.master.name"
                        , redisproperties.getProperty("uaf.challenge.store.redis.server.master.name"));
                properties.setProperty("uaf.challenge.store.redis.server.encrypted.password"
                        , redisproperties.getProperty("uaf.challenge.store.redis.server.encrypted.password"));
                properties.setProperty("uaf.challenge.store.redis.sentinel.servers"
                        , redisproperties.getProperty("uaf.challenge.store.redis.sentinel.servers"));
                logger.debug("redis config file uaf.challenge.store.redis.client.request.timeout.seconds:" +
                        redisproperties.getProperty("uaf.challenge.store.redis.client.request.timeout.seconds"));
                logger.debug("redis config file uaf.challenge.store.redis.server.database.number:" +
                        redisproperties.getProperty("uaf.challenge.store.redis.server.database.number"));
                logger.debug("redis config file uaf.challenge.store.redis.server.should.encrypt.data:" +
                        redisproperties.getProperty("uaf.challenge.store.redis.server.should.encrypt.data"));
                logger.debug("redis config file uaf.challenge.store.redis.server.master.name:" +
                        redisproperties.getProperty("uaf.challenge.store.redis.server.master.name"));
                // the password value itself is masked in the log
                logger.debug("redis config file uaf.challenge.store.redis.server.encrypted.password:" +
                        (redisproperties.getProperty("uaf.challenge.store.redis.server.encrypted.password") == null
                                ? null : "******"));
                logger.debug("redis config file uaf.challenge.store.redis.sentinel.servers:" +
                        redisproperties.getProperty("uaf.challenge.store.redis.sentinel.servers"));
                logger.debug("redis config file end...");
            }

            if (StringUtils.isEmpty(properties.getProperty("uaf.application.id"))) {
                // isEmpty covers both null and "", so the key is always present afterwards, as an
                // empty string when it is not configured.
                properties.setProperty("uaf.application.id", "");
            }
            return properties;
        } catch (Exception e) {
            throw new DbProcessorException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, e);
        } finally {
            JdbcCloser.closeConnection(conn);
        }
    }

    private void initCryptoEngine() {
        logger.info("Initializing CryptoEngine ...");

        CryptoEngine cryptoEngine = GuiceUtil.getProcessorInjector().getInstance(CryptoEngine.class);
        if (cryptoEngine == null)
            throw new UAFRuntimeException("Failed to initialize the crypto layer.");

        // Initialized with the full list from AlgorithmNames.getNames(); a null engine from the
        // injector stops startup before this point.
        cryptoEngine.initialize(AlgorithmNames.getNames());
        logger.info("CryptoEngine initialization done.");
    }

    private void initLogManager(Injector injector) {
        logger.info("Initialized LogManager ...");

        fidoLogManager = injector.getInstance(FidoLogManager.class);
        if (fidoLogManager == null) {
            throw new UAFRuntimeException("Failed to initialize LogPoolManager");
        }

        // Started here and stopped in cleanup; the field is assigned before start, so cleanup
        // still calls stop if start throws.
        fidoLogManager.start();
        logger.info("LogPoolManager initialization done.");
    }

    private void checkLicense() {
        // Startup continues only when the injected uaf.license.accept value is true; otherwise the
        // thrown exception reaches the catch in initCoreComponents.
        if (!serverConfig.isLicenseAccepted()) {
            String msg = "Server failed to start up. To fix this error, accept license by setting: "
                    + "uaf.license.accept"
                    + " to true in the t_uas_config configuration table.";
            logger.fatal(msg);
            throw new UAFRuntimeException(msg);
        }
    }

    private void initChallengeStore(Injector injector) {
        // Guarded so that a second call keeps the existing store instead of creating another.
        if (this.challengeStore == null) {
            UAFChallengeStoreServiceProvider challengeStoreServiceProvider = injector
                    .getInstance(UAFChallengeStoreServiceProvider.class);
            this.challengeStore = challengeStoreServiceProvider.get();

            if (this.challengeStore == null) {
                throw new UAFRuntimeException("Unable to initialize the challenge store service");
            }

            logger.info("UAFChallengeStoreService initialized.");
        } else {
            logger.info("UAFChallengeStoreService is already initialized.");
        }
    }

    private void validatePolicies(Injector injector) {
        logger.info("Validating policies in policy store");
        PolicyProvider policyProvider = injector.getInstance(PolicyProvider.class);
        // Any exception from validate reaches the catch in initCoreComponents and aborts startup.
        policyProvider.validate();
        logger.info("Policy validation completed.");
    }

    private void cleanup() {
        logger.info("Cleaning up core server components.");

        try {
            // The challenge store is shut down before the log manager is stopped. A
            // ChallengeStoreException skips the log manager stop and is rethrown, while any other
            // exception is only logged.
            if (this.challengeStore != null) {
                this.challengeStore.shutdown();
            }
            if (fidoLogManager != null) {
                fidoLogManager.stop();
            }
        } catch (ChallengeStoreException ex) {
            logger.error(ex);
            throw new UAFRuntimeException(ex);
        } catch (Exception e) {
            logger.error(e);
        }
    }
}
