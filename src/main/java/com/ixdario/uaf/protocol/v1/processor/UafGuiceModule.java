/*
 * Guice module that wires the UAF server components and takes its settings from a required
 * Properties object. The constructor rejects null properties, though the base constructor has
 * already received them. It also adds ServerConfig's keys to the inherited configuration list.
 * configure binds the named properties, several eager singletons, the policy and challenge store
 * sources, four named OperationHeader providers and one shared SecureRandom.
 */
package com.ixdario.uaf.protocol.v1.processor;

import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.fido.log.FidoLogService;
import com.ixdario.uaf.common.UAFBaseModule;
import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceProvider;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreUtil;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.policy.PolicyProvider;
import com.ixdario.uaf.policy.store.PolicyLoader;
import com.ixdario.uaf.protocol.v1.schema.OperationHeader;
import com.ixdario.uaf.server.ServerConfig;
import com.google.inject.name.Names;

import java.security.SecureRandom;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The UAF Guice module class that binds UAF components for injection.
 */
public class UafGuiceModule extends UAFBaseModule {

    private static final Logger logger = LogManager
            .getLogger(UafGuiceModule.class);
    
    /**
     * Constructor to set properties.
     * 
     * @param properties
     *            UAF Server module properties.
     */
    public UafGuiceModule(Properties properties) {
        super(properties);
        if (properties == null) {
            String msg = "Module properties object cannot be null.";
            logger.error(msg);
            throw new UAFRuntimeException(msg);
        }
        
        // ServerConfig's keys are appended to the inherited moduleConfigurations after the base
        // constructor has run.
        this.moduleConfigurations.addAll(ServerConfig.getConfigKeys());
    }
 
    /**
     * Bind generic UAF implementation classes to corresponding interfaces for Guice injection.
     * Constructor dependent values are given through provider methods.
     */
	@Override
	protected void configure() {
        super.configure();

        // Injection points marked @Named("uaf.properties") receive this exact Properties instance.
        bind(Properties.class).annotatedWith(Names.named("uaf.properties")).toInstance(moduleProperties);
        // Eager singletons are built when the injector is created, so their construction errors
        // appear at startup and not on first use.
        bind(DbConnections.class).asEagerSingleton();
        bind(FidoLogService.class).asEagerSingleton();
        // No scope is given here, so each injection gets a PolicyLoader unless that class declares
        // a scope of its own.
        bind(PolicyProvider.class).to(PolicyLoader.class);
        bind(ServerConfig.class).asEagerSingleton();
        bind(UAFChallengeStoreUtil.class).asEagerSingleton();
        // Each ChallengeStore injection is obtained from UAFChallengeStoreServiceProvider.
        bind(ChallengeStore.class).toProvider(UAFChallengeStoreServiceProvider.class);
        // The four OperationHeader bindings differ only by name, so an injection point must carry
        // the matching @Named value to choose its provider.
        bind(OperationHeader.class).annotatedWith(Names.named("registration")).toProvider(RegisterOperationHeaderProvider.class);
        bind(OperationHeader.class).annotatedWith(Names.named("authentication")).toProvider(AuthOperationHeaderProvider.class);
        bind(OperationHeader.class).annotatedWith(Names.named("delete")).toProvider(DeregisterOperationHeaderProvider.class);
        bind(OperationHeader.class).annotatedWith(Names.named("update")).toProvider(OperationHeaderProvider.class);
        try {
			// One SecureRandom instance is shared by every injection point; the no-arg constructor
			// uses the platform's default algorithm.
			bind(SecureRandom.class).toInstance(new SecureRandom());
		} catch (Exception e) {
			throw new RuntimeException("Error initializing secure random for SHA1PRNG", e);
		}
    }
}
