/*
 * Runnable that saves a batch of FIDO log records to the log database in one manual-commit
 * transaction and then releases the batch. SQL and other failures are logged and not rethrown, so
 * a failed batch is not retried here. The connection is closed whatever the outcome.
 */
package com.ixdario.fido.log;

import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.protocol.v1.schema.FidoLog;
import com.ixdario.util.support.JdbcCloser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FidoLogSaver implements Runnable {

   private static final Logger LOGGER = LogManager.getLogger(FidoLogSaver.class);

   private List<FidoLog> fidoLogs;

   public FidoLogSaver(List<FidoLog> fidoLogs) {
      this.fidoLogs = fidoLogs;
   }

   @Override
   public void run() {

      saveFidoLogs();

      // Dropping the reference frees the batch after the save, even if this Runnable object stays
      // reachable.
      fidoLogs = null;

   }

   private void saveFidoLogs() {
      Connection con = null;
      try {
         // Auto-commit off groups all records, so commit writes them together.
         con = DbConnections.getLogConnectionWithAutoCommit(false);
         ProcessorProvider.createFidoLogDao(con).saveLogs(fidoLogs);
         // Reached only if saveLogs returned without throwing; otherwise no commit is issued here.
         con.commit();
      } catch (SQLException e) {
         LOGGER.error("DataBase connection error while saving FIDO Log", e);
      } catch (Exception ex) {
         LOGGER.error("Unknown error while saving FIDO Log", ex);
      } finally {
         // Runs on success and failure alike.
         JdbcCloser.closeConnection(con);
      }

   }
}
