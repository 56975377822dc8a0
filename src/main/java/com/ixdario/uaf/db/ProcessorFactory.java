/*
 * Each method returns a new instance of its interface, built by the class DbProcessorModule pairs
 * with it and holding the connection passed in. The caller keeps ownership of that connection and
 * is responsible for committing and closing it.
 */
package com.ixdario.uaf.db;

import com.ixdario.uaf.dao.authenticator.AccessListDao;
import com.ixdario.uaf.dao.authenticator.AuthenticatorSpecStore;
import com.ixdario.uaf.dao.authenticator.AuthenticatorStore;
import com.ixdario.uaf.dao.authenticator.ConfigDao;
import com.ixdario.uaf.dao.authenticator.DeviceDetailsDao;
import com.ixdario.uaf.dao.authenticator.FidoLogWriter;
import com.ixdario.uaf.dao.authenticator.PluginConfigReader;
import com.ixdario.uaf.dao.authenticator.PluginDataStore;

import java.sql.Connection;

/**
 * Guice assisted-inject factory that builds DAOs bound to a caller-supplied connection.
 */
public interface ProcessorFactory {
    AuthenticatorStore createAuthenticatorStore(Connection con);

    AuthenticatorSpecStore createAuthenticatorSpecStore(Connection con);

    DeviceDetailsDao createDeviceDetailsDao(Connection con);

    ConfigDao createConfigDao(Connection con);

    AccessListDao createAccessListDao(Connection con);

    /**
     * The return type is the FidoLogWriter interface; DbProcessorModule backs it with FidoLogDao.
     */
    FidoLogWriter createFidoLogDao(Connection con);

    PluginConfigReader createPluginConfigReader(Connection con);

    PluginDataStore createPluginDataStore(Connection con);
}
