/*
 * Reads the configuration name and value pairs of the service plugin tied to an AAID. It joins
 * t_plugin_argument to t_service_plugin on sp_id, using the Connection supplied at construction.
 * SQL failures are logged with the statement and rethrown as DbProcessorException.
 */
package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.util.support.JdbcCloser;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PluginArgumentDao implements PluginConfigReader{
    private static final Logger logger = LogManager.getLogger(PluginArgumentDao.class);
    private Connection connection;

    @AssistedInject
    public PluginArgumentDao(@Assisted Connection connection) {
        this.connection = connection;
    }

    public PluginArgumentDao() {

    }

    @Override
    @SneakyThrows
    public Map<String, String> getPluginConfig(String aaid) {
        String sql = "SELECT t_plugin_argument.config_cname, t_plugin_argument.config_value from t_plugin_argument , " +
                "t_service_plugin  " +
                " WHERE t_plugin_argument.sp_id = t_service_plugin.sp_id and t_service_plugin.aaid = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, aaid);
            rs = ps.executeQuery();
            Map<String, String> pluginConfig = new HashMap<String, String>();
            while (rs.next()) {
                pluginConfig.put(rs.getString("config_cname"), rs.getString("config_value"));
            }
            return pluginConfig;
        } catch (SQLException e) {
            // The exception follows the value for the single placeholder, so Log4j treats it as
            // the throwable and prints its stack trace with the message.
            logger.error("The following SQL statement failed to execute:\n {}", sql, e);
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }

    }
}
