/*
 * Opens JDBC connections from two static DataSources, one for main data and one for logs. Each is
 * built by a factory class whose name is read from configuration and loaded by reflection. The
 * first construction creates them. A failure is logged and leaves that source null, so the open
 * methods return null rather than throw, and a later construction tries again.
 */
package com.ixdario.uaf.db;

import com.ixdario.uap.common.db.DataSourceShardingConst;
import com.ixdario.uap.common.db.DataSourceShardingFactory;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataSourceConnectionSource implements ConnectionSource {

    private static final Logger LOGGER = LogManager.getLogger(DataSourceConnectionSource.class);
    /**
     * Static, so every instance shares the same DataSource objects.
     */
    private static DataSource dataSource = null;
    private static DataSource logDataSource = null;

    public DataSourceConnectionSource() {
        if (dataSource == null) {
            dataSource = createDataSource();
        }
        if (logDataSource == null) {
            logDataSource = createLogDataSource();
        }
    }

    @Override
    @SneakyThrows
    public Connection openConnection() throws SQLException {
        Connection connection = null;
        if (dataSource != null) {
            connection = dataSource.getConnection();
        }

        return connection;
    }

    @Override
    public Connection openLogConnection() throws SQLException {
        Connection connection = null;

        if (logDataSource != null) {
            connection = logDataSource.getConnection();
        }

        return connection;
    }

    private DataSource createDataSource() {
        try {
            // The class named by datasource.impl.class must be a DataSourceShardingFactory with an
            // accessible no-argument constructor; otherwise the failure lands in the catch and
            // null is returned.
            DataSourceShardingFactory dataSourceShardingFactory = (DataSourceShardingFactory) Class.forName(DataSourceShardingConst.getConfigInfo("datasource.impl.class")).newInstance();
            return dataSourceShardingFactory.getInstance();
        } catch (Exception ex) {
            LOGGER.error(ex);
        }
        return null;
    }

    private DataSource createLogDataSource() {
        try {
            // Same mechanism as the main source, keyed by datasource.log.impl.class.
            DataSourceShardingFactory dataSourceShardingFactory = (DataSourceShardingFactory) Class.forName(DataSourceShardingConst.getConfigInfo("datasource.log.impl.class")).newInstance();
            return dataSourceShardingFactory.getInstance();
        } catch (Exception ex) {
            LOGGER.error(ex);
        }
        return null;
    }
}
