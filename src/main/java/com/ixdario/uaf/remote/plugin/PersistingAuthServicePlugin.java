/*
 * Wraps an authenticator plugin and forwards every call to it. After register or authenticate, it
 * stores the plugin's persistable data items when the server config enables plugin persistence.
 * The wrapper keeps the aaid and auth type it was built with and writes them, with the operation
 * type, into a PluginDataRecord saved through the log database connection. Saving runs in a
 * finally block, so it happens whether or not the wrapped call threw, and its own exceptions are
 * only logged.
 */
package com.ixdario.uaf.remote.plugin;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.server.ServerConfig;
import com.ixdario.uas.plugin.authservice.AuthServiceConfigSpec;
import com.ixdario.uas.plugin.authservice.AuthServiceData;
import com.ixdario.uas.plugin.authservice.AuthServiceDataSpec;
import com.ixdario.uas.plugin.authservice.AuthServicePlugin;
import com.ixdario.uas.plugin.provider.ServiceProvider;
import com.ixdario.util.Convert;
import com.ixdario.util.support.JdbcCloser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PersistingAuthServicePlugin implements AuthServicePlugin {

    private static final Logger LOG = LogManager.getLogger(PersistingAuthServicePlugin.class);

    /**
     * The configured plugin that receives every forwarded interface call.
     */
    private AuthServicePlugin delegate = null;

    private String aaid = null;

    private String authType = null;

    PersistingAuthServicePlugin(String aaid, String authType, AuthServicePlugin delegate) {
        this.aaid = aaid;
        this.authType = authType;
        this.delegate = delegate;
    }

    /**
     * Keeps only items whose id appears in the plugin's data spec with persistence enabled,
     * Base64-encodes their content and packs them into consecutive slots. For ids A (persistent),
     * B (not persistent) and C (persistent), A goes to slot 0 and C to slot 1, giving a count of
     * 2. A null or empty spec saves nothing.
     */
    protected void saveData(List<AuthServiceData> dataList, int operType) {
        Connection connection = null;
        try {
            LOG.debug("begin to saveData ");
            Map<String, AuthServiceDataSpec> dataSpec = delegate.getAllDataSpec();
            if (dataSpec != null && dataSpec.size() != 0) {
                int i = 0;
                PluginDataRecord data = new PluginDataRecord();
                data.setAaid(aaid);
                data.setAuthType(authType);
                data.setOperType(operType);

                for (AuthServiceData authServiceData : dataList) {
                    if (dataSpec.containsKey(authServiceData.getId())) {
                        if (dataSpec.get(authServiceData.getId()).isSupportPersistent()) {
                            LOG.debug(authServiceData.getId() + "will to save to database");
                            // i advances only for kept items, so the slots stay contiguous.
                            // setData ignores indexes past 4, so only the first five kept items
                            // are recorded.
                            data.setData(i++, Convert.toBase64String(authServiceData.getContent()));
                        }
                    }
                }

                // No row is written when no item qualified.
                if (data.getDataCount() > 0) {
                    LOG.debug("insert plugin data to database");
                    // Autocommit is off and the commit follows the insert, so the row is committed
                    // only if savePluginData returns normally. The finally block closes the
                    // connection in either case.
                    connection = DbConnections.getLogConnectionWithAutoCommit(false);
                    ProcessorProvider.createPluginDataStore(connection).savePluginData(data);
                    connection.commit();
                }
            }

        } catch (SQLException e) {
            // just log it
            LOG.error(e);
            LOG.error("DataBase connection error while saving plugin data", e);

        } catch (Exception e) {
            e.printStackTrace();
            LOG.error(e);
            LOG.error("Unknown error while saving FIDO plugin data", e);
        } finally {
            JdbcCloser.closeConnection(connection);
        }
        LOG.info("end to savedata");
    }

    @Override
    public String getPluginId() {
        return delegate.getPluginId();
    }

    @Override
    public void setServiceProvider(ServiceProvider provider) {
        delegate.setServiceProvider(provider);
    }

    @Override
    public Map<String, AuthServiceConfigSpec> getAllConfigSpec() {
        return delegate.getAllConfigSpec();
    }

    @Override
    public Map<String, AuthServiceDataSpec> getAllDataSpec() {
        return delegate.getAllDataSpec();
    }

    @Override
    public Map<String, String> getAllConfig() {
        return delegate.getAllConfig();
    }

    @Override
    public void setAllConfig(Map<String, String> allConfig) {
        delegate.setAllConfig(allConfig);
    }

    @Override
    public List<AuthServiceData> pregregister(String userKey) {
        return delegate.pregregister(userKey);
    }

    @Override
    public void register(String userKey, List<AuthServiceData> dataList) {
        // The finally block records data even when the delegate throws, and the delegate's
        // exception still propagates after the save. The server config is fetched from the
        // injector on each call.
        try {
            delegate.register(userKey, dataList);
        } finally {
            // save data
            ServerConfig serverConfig = GuiceUtil.getProcessorInjector().getInstance(ServerConfig.class);

            if (serverConfig.isPluginPersistent()) {

                saveData(dataList, Constants.Method.REG_FINISH.getOperType());
            }
        }
    }

    @Override
    public void unregister(String userKey) {
        delegate.unregister(userKey);
    }

    @Override
    public List<AuthServiceData> preauthenticate(String userKey) {
        return delegate.preauthenticate(userKey);
    }

    @Override
    public void authenticate(String userKey, List<AuthServiceData> dataList) {
        try {
            delegate.authenticate(userKey, dataList);
        } finally {
            // save data
            ServerConfig serverConfig = GuiceUtil.getProcessorInjector().getInstance(ServerConfig.class);

            if (serverConfig.isPluginPersistent()) {
                // AUTH_FINISH marks these rows apart from the REG_FINISH rows that register
                // writes.
                saveData(dataList, Constants.Method.AUTH_FINISH.getOperType());
            }
        }
    }
}
