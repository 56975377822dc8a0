/*
 * Stores one PluginDataRecord per call as a new t_plugin_data row, on the Connection given at
 * construction. The pd_id comes from IdGenerator and createts is the current time. The row is not
 * committed here, and any SQLException is logged with the SQL text and rethrown as
 * DbProcessorException.
 */
package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.remote.plugin.PluginDataRecord;
import com.ixdario.util.IdGenerator;
import com.ixdario.util.support.JdbcCloser;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PluginDataDao implements PluginDataStore {
    private static final Logger logger = LogManager.getLogger(PluginDataDao.class);
    private Connection connection;

    @AssistedInject
    public PluginDataDao(@Assisted Connection connection) {
        this.connection = connection;
    }

    public PluginDataDao() {

    }

    @Override
    @SneakyThrows
    public void savePluginData(PluginDataRecord pluginDataRecord) {
        String sql = "insert into t_plugin_data(pd_id,aaid,auth_type,oper_type,data1,data2,data3,data4,data5,createts) " +
                "values(?,?,?,?,?,?,?,?,?,?)";
        PreparedStatement ps = null;
        try {
            int index = 1;
            ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            ps.setString(index++, IdGenerator.generateId());
            ps.setString(index++, pluginDataRecord.getAaid());
            ps.setString(index++, pluginDataRecord.getAuthType());
            ps.setInt(index++, pluginDataRecord.getOperType());
            // The record's getters count from zero while the columns count from one: getData0
            // fills data1, and so on up to getData4 filling data5.
            ps.setString(index++, pluginDataRecord.getData0());
            ps.setString(index++, pluginDataRecord.getData1());
            ps.setString(index++, pluginDataRecord.getData2());
            ps.setString(index++, pluginDataRecord.getData3());
            ps.setString(index++, pluginDataRecord.getData4());

            // The creation time comes from the JVM clock at call time, not from the database
            // server.
            Calendar cal = Calendar.getInstance();
            Timestamp ts = new Timestamp(cal.getTime().getTime());
            ps.setTimestamp(index++, ts);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Only the SQL text is logged here; the SQLException itself is handed to the
            // DbProcessorException with the plugin-data insert error code.
            logger.error("The following SQL statement failed to execute:\n {}", sql);
            throw new DbProcessorException(UAFErrorCode.DB_INSERT_PLUGIN_DATA_FAILED, e);
        } finally {
            JdbcCloser.closeStatement(ps);
        }
    }
}
