/*
 * Static helpers close JDBC resources or roll back a connection without throwing. A finally block
 * can therefore release every resource even when one step fails.
 */
package com.ixdario.util.support;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Quiet JDBC clean-up for finally blocks: each method accepts null and an already closed
 * object, and logs and swallows SQLException.
 */
public class JdbcCloser {
    private static final Logger LOG = LogManager.getLogger(JdbcCloser.class);

    public static void closeConnection(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            // isClosed is checked first, so a connection its owner already closed is not closed a
            // second time.
            if (!connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            // The failure is only logged, so the caller's own exception, if any, is the one that
            // propagates.
            LOG.error("Failed to close connection", e);
        }
    }

    public static void closeStatement(Statement statement) {
        if (statement == null) {
            return;
        }
        try {
            // Under JDBC, closing a Statement that is already closed does nothing, so no isClosed
            // check is needed here.
            statement.close();
        } catch (SQLException e) {
            LOG.error("Failed to close statement", e);
        }
    }

    public static void closeResultSet(ResultSet resultSet) {
        if (resultSet == null) {
            return;
        }
        try {
            resultSet.close();
        } catch (SQLException e) {
            LOG.error("Failed to close result set", e);
        }
    }

    public static void rollback(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            // Rollback runs only on an open connection in manual-commit mode. JDBC rejects
            // rollback under auto-commit, so such a connection is left as it is.
            if (!connection.isClosed() && !connection.getAutoCommit()) {
                connection.rollback();
            }
        } catch (SQLException e) {
            LOG.error("Failed to roll back connection", e);
        }
    }
}
