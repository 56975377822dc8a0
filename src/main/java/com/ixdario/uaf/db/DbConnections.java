/*
 * Static entry point for JDBC connections. The first call creates one shared
 * DataSourceConnectionSource and checks that both the main and the log database answer; later
 * calls reuse it. The plain getters return whatever the source opens, which may be null. The
 * WithAutoCommit variants also set the commit mode, or log an error when no connection came back.
 * A failed check surfaces as an unchecked UAFRuntimeException from whichever getter first
 * triggered creation.
 */
package com.ixdario.uaf.db;

import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.util.support.JdbcCloser;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbConnections {
    private static final Logger LOGGER = LogManager.getLogger(DbConnections.class);

    /**
     * volatile makes the double-checked creation hand a fully built source to threads that skip
     * the synchronized block.
     */
    private static volatile ConnectionSource connectionSource = null;

    public static Connection getConnection() throws SQLException {

        // Creation tests both the main and log databases. On failure it throws and leaves the
        // field null, so the next call tries again. Only one thread at a time creates it.
        if (connectionSource == null) {
            synchronized (DbConnections.class) {
                if (connectionSource == null) {
                    connectionSource = createConnectionSource();
                }
            }
        }

        return connectionSource.openConnection();
    }

    @SneakyThrows
    public static Connection getConnectionWithAutoCommit(boolean autoCommit) throws SQLException {
        Connection con = getConnection();
        if (con != null) {
            con.setAutoCommit(autoCommit);
        } else {
            LOGGER.error("Failed to connect to database " );
        }

        return con;
    }

    public static Connection getLogConnection() throws SQLException {
        // Same lazy creation as in getConnection, so whichever getter runs first pays for the
        // database check.
        if (connectionSource == null) {
            synchronized (DbConnections.class) {
                if (connectionSource == null) {
                    connectionSource = createConnectionSource();
                }
            }
        }

        return connectionSource.openLogConnection();
    }

    @SneakyThrows
    public static Connection getLogConnectionWithAutoCommit(boolean autoCommit) throws SQLException {
        Connection con = getLogConnection();

        if (con != null) {
            // With false the caller owns the transaction and must commit and close, as
            // FidoLogSaver does.
            con.setAutoCommit(autoCommit);
        } else {
            LOGGER.error("Failed to connect to database " );
        }

        return con;
    }

    private static ConnectionSource createConnectionSource() {
        ConnectionSource connectionSource = new DataSourceConnectionSource();
        if (!testConnections(connectionSource)) {
            LOGGER.error("Failed to connect to database for datasource [{}]", new Object[] {"jdbc/fidods"});
            // Unchecked, so it passes through callers that only declare SQLException.
            throw new UAFRuntimeException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR.toString());
        }

        return connectionSource;
    }

    private static boolean testConnections(ConnectionSource dataSourceConnectionSource) {
        Connection con = null;
        try {
            con = dataSourceConnectionSource.openConnection();
            if (con != null) {
                // Reading the metadata also proves the connection works, not only that one was
                // handed out.
                LOGGER.info("Successfully connected to database [{}].", new Object[]{con.getMetaData().getDatabaseProductName()});
            } else {
                LOGGER.error("Failed to connect to database jdbc/fidods");
                return false;
            }

            // The main connection is closed before the variable is reused, because the finally
            // block closes only what con holds at the end.
            JdbcCloser.closeConnection(con);
            con = dataSourceConnectionSource.openLogConnection();
            if (con != null) {
                return true;
            } else {
                LOGGER.info("Failed to connect to log database jdbc/fidologds");
                return false;
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to connect to database, ", e);
            return false;
        } finally {
            // Closes the log connection, or the main one if an error came before con was replaced.
            JdbcCloser.closeConnection(con);
        }

    }
}
