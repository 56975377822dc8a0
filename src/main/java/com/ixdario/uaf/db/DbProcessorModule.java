/*
 * Guice module that binds a single assisted-inject ProcessorFactory, mapping each data-access
 * interface to the class that implements it. Through that factory, callers obtain DAOs bound to a
 * JDBC connection of their choosing, as ProcessorProvider does. The module properties go to
 * UAFBaseModule and must not be null.
 */
package com.ixdario.uaf.db;

import com.ixdario.uaf.common.UAFBaseModule;
import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.dao.authenticator.AccessListDao;
import com.ixdario.uaf.dao.authenticator.AuthenticatorSpecStore;
import com.ixdario.uaf.dao.authenticator.AuthenticatorStore;
import com.ixdario.uaf.dao.authenticator.CachedAuthenticatorSpecStore;
import com.ixdario.uaf.dao.authenticator.ConfigDao;
import com.ixdario.uaf.dao.authenticator.DeviceDao;
import com.ixdario.uaf.dao.authenticator.DeviceDetailsDao;
import com.ixdario.uaf.dao.authenticator.FidoLogDao;
import com.ixdario.uaf.dao.authenticator.FidoLogWriter;
import com.ixdario.uaf.dao.authenticator.JdbcAccessListReader;
import com.ixdario.uaf.dao.authenticator.JdbcAuthenticatorDao;
import com.ixdario.uaf.dao.authenticator.JdbcConfigReader;
import com.ixdario.uaf.dao.authenticator.PluginArgumentDao;
import com.ixdario.uaf.dao.authenticator.PluginConfigReader;
import com.ixdario.uaf.dao.authenticator.PluginDataDao;
import com.ixdario.uaf.dao.authenticator.PluginDataStore;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbProcessorModule extends UAFBaseModule {

    private static final Logger LOGGER = LogManager.getLogger(DbProcessorModule.class);

    public DbProcessorModule(Properties moduleProperties) {
        super(moduleProperties);
        // By this point the base constructor has already received the properties. The check only
        // keeps a module built on null from being returned.
        if (moduleProperties == null) {
            String errorMessage = "Module properties object cannot be null.";

            LOGGER.error(errorMessage);
            throw new UAFRuntimeException(errorMessage);
        }
    }

    @Override
    protected void configure() {
        // Keeps whatever bindings UAFBaseModule sets up alongside the factory.
        super.configure();

        // Each implement pairs the return type of a ProcessorFactory method with the class built
        // for it. That class needs an injectable constructor whose Connection parameter is marked
        // @Assisted. Adding a DAO takes a line here and a matching method in ProcessorFactory.
        install(new FactoryModuleBuilder()
                .implement(AuthenticatorStore.class, JdbcAuthenticatorDao.class)
                .implement(AuthenticatorSpecStore.class, CachedAuthenticatorSpecStore.class)
                .implement(DeviceDetailsDao.class, DeviceDao.class)
                .implement(ConfigDao.class, JdbcConfigReader.class)
                .implement(AccessListDao.class, JdbcAccessListReader.class)
                .implement(FidoLogWriter.class, FidoLogDao.class)
                .implement(PluginConfigReader.class,PluginArgumentDao.class)
                .implement(PluginDataStore.class,PluginDataDao.class)
                .build(ProcessorFactory.class));
    }
}
