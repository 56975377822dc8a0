package com.ixdario.testsupport;

import com.google.inject.Injector;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.server.UAFServletContextListener;

/**
 * The processor injector as the server builds it: a fresh test database, then the startup of
 * UAFServletContextListener (properties from t_uas_config, crypto engine, licence check, challenge
 * store, log manager, policy check). One per JVM, like GuiceUtil's injector.
 */
public class ProcessorInjector {

    public static Injector start(String... extraSql) throws Exception {
        TestDatabase.reset(extraSql);
        new UAFServletContextListener().contextInitialized(null);
        return GuiceUtil.getProcessorInjector();
    }
}
