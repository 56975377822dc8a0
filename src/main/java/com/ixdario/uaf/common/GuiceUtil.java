/*
 * Lazily builds one Guice injector from the crypto, database and protocol modules, each
 * constructed with the same Properties, and hands it to every caller. The properties are read only
 * at that moment, so setUafProperties must run before the first getProcessorInjector call.
 * Creation uses double-checked locking: the field is read without a lock, and the synchronized
 * creator checks again so racing first callers build it once.
 */
package com.ixdario.uaf.common;

import com.ixdario.uaf.crypto.CryptoModule;
import com.ixdario.uaf.db.DbProcessorModule;
import com.ixdario.uaf.protocol.v1.processor.UafGuiceModule;
import com.google.inject.Binding;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Guice Utility Class - Provides Singleton instances for calling classes.
 * 
 */
public class GuiceUtil
{
    private static final Logger LOG = LogManager.getLogger(GuiceUtil.class);

    /**
     * Built once, lazily, from whatever uafProperties holds at that moment. Volatile, so the
     * unlocked read in getProcessorInjector sees the injector only once it is fully built.
     */
    private static volatile Injector injector = null;

    /**
     * Starts as an empty Properties, so an injector built before setUafProperties is called gets
     * modules with no entries.
     */
    private static Properties uafProperties = new Properties();

    /**
     * Shares the class lock with createProcessorInjector, so it cannot run during a build; once
     * the injector exists, new properties are not applied to it.
     */
    public static synchronized void setUafProperties(Properties uafProperties)
    {
        GuiceUtil.uafProperties = uafProperties;
    }

    public static Injector getProcessorInjector()
    {
        if (injector == null)
        {
            createProcessorInjector();
        }

        return injector;
    }

    private static synchronized void createProcessorInjector()
    {
        if (injector == null)
        {
            CryptoModule cryptoModule = new CryptoModule(uafProperties);

            DbProcessorModule dbProcessorModule = new DbProcessorModule(uafProperties);

            UafGuiceModule uafGuiceModule = new UafGuiceModule(uafProperties);

            injector = Guice.createInjector(cryptoModule, dbProcessorModule, uafGuiceModule);
            
            LOG.debug("Logging binding configurations - ");
            logBindings(injector);
        }
    }
    
    /**
     * Runs once, right after creation, writing one debug line per binding key.
     */
    private static void logBindings(Injector injector)
    {
        Map<Key<?>, Binding<?>> bindings = injector.getBindings();
        List<Key<?>> keys = new ArrayList<Key<?>>(bindings.keySet());

        for (Key<?> key : keys)
        {
            LOG.debug(key.toString() + ": " + bindings.get(key));
        }
    }
}
