/*
 * Static shortcuts to ProcessorFactory for code that does not receive injected dependencies. Each
 * method fetches the factory from GuiceUtil's processor injector and forwards the connection to
 * the matching create method. Nothing is cached here, so every call repeats the injector lookup
 * and yields a new DAO tied to the given connection. The injector must already hold the factory
 * binding that DbProcessorModule installs.
 */
package com.ixdario.uaf.db;

import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.dao.authenticator.AccessListDao;
import com.ixdario.uaf.dao.authenticator.AuthenticatorSpecStore;
import com.ixdario.uaf.dao.authenticator.AuthenticatorStore;
import com.ixdario.uaf.dao.authenticator.ConfigDao;
import com.ixdario.uaf.dao.authenticator.DeviceDetailsDao;
import com.ixdario.uaf.dao.authenticator.FidoLogWriter;
import com.ixdario.uaf.dao.authenticator.PluginConfigReader;
import com.ixdario.uaf.dao.authenticator.PluginDataStore;

import java.sql.Connection;

public class ProcessorProvider {

    public static AuthenticatorStore createAuthenticatorStore(Connection con) {
        // Looking the factory up on each call keeps this class stateless; Guice's getInstance
        // throws if the injector lacks the binding.
        ProcessorFactory processorFactory = GuiceUtil.getProcessorInjector().getInstance(ProcessorFactory.class);
        return processorFactory.createAuthenticatorStore(con);
    }

    public static AuthenticatorSpecStore createAuthenticatorSpecStore(Connection con) {
        ProcessorFactory processorFactory = GuiceUtil.getProcessorInjector().getInstance(ProcessorFactory.class);
        return processorFactory.createAuthenticatorSpecStore(con);
    }

    public static DeviceDetailsDao createDeviceDetailsDao(Connection con) {
        ProcessorFactory processorFactory = GuiceUtil.getProcessorInjector().getInstance(ProcessorFactory.class);
        return processorFactory.createDeviceDetailsDao(con);
    }

    public static ConfigDao createConfigDao(Connection con) {
        ProcessorFactory processorFactory = GuiceUtil.getProcessorInjector().getInstance(ProcessorFactory.class);
        return processorFactory.createConfigDao(con);
    }

    public static AccessListDao createAccessListDao(Connection con) {
        ProcessorFactory processorFactory = GuiceUtil.getProcessorInjector().getInstance(ProcessorFactory.class);
        return processorFactory.createAccessListDao(con);
    }

    public static FidoLogWriter createFidoLogDao(Connection con) {
        // FidoLogSaver calls this with a manual-commit log connection and commits after saveLogs
        // returns.
        ProcessorFactory processorFactory = GuiceUtil.getProcessorInjector().getInstance(ProcessorFactory.class);
        return processorFactory.createFidoLogDao(con);
    }


    public static PluginConfigReader createPluginConfigReader(Connection con) {
        ProcessorFactory processorFactory = GuiceUtil.getProcessorInjector().getInstance(ProcessorFactory.class);
        return processorFactory.createPluginConfigReader(con);
    }

    public static PluginDataStore createPluginDataStore(Connection con) {
        ProcessorFactory processorFactory = GuiceUtil.getProcessorInjector().getInstance(ProcessorFactory.class);
        return processorFactory.createPluginDataStore(con);
    }
}
