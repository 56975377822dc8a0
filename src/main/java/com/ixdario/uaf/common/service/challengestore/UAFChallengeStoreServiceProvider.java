/*
 * Supplies one challenge store, built lazily on the first get. The implementation class named in
 * the server configuration is loaded by reflection, initialised and cached from the UAF
 * properties, and given the database white list. The instance reaches the volatile field only
 * after every step succeeds, so callers either wait on the lock or see a ready store. Failures
 * shut the half-built store down and surface as UAFChallengeStoreServiceException.
 */
package com.ixdario.uaf.common.service.challengestore;

import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.challenge.store.ChallengeStoreException;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.WhiteList;
import com.ixdario.uaf.server.ServerConfig;
import com.ixdario.util.support.JdbcCloser;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class UAFChallengeStoreServiceProvider implements Provider<ChallengeStore> {
  private static final Logger LOG = LogManager
      .getLogger(UAFChallengeStoreServiceProvider.class);

  // Set only once the store is fully initialized; volatile so the unlocked read in get sees it
  // whole.
  private volatile ChallengeStore mChallengeStoreService = null;
  private Properties mUafProperties = null;
  private ServerConfig mServerConfig = null;

  @Inject
  public UAFChallengeStoreServiceProvider(@Named("uaf.properties") java.util.Properties uafProperties,
      ServerConfig serverConfig) {
    LOG.info("Creating instance of UAFChallengeStoreServiceProvider");
    this.mUafProperties = uafProperties;
    this.mServerConfig = serverConfig;
  }

  @Override
  public ChallengeStore get() {
    if (mChallengeStoreService == null) {// initializing singleton instance.
      // The lock is the class object, shared by every instance, so two providers cannot initialise
      // at once; the second check skips init for threads that waited.
      synchronized (UAFChallengeStoreServiceProvider.class) {
        if (mChallengeStoreService == null) {
          // If the mChallengeStoreService is still null, then it's necessary to load and
          // initialize challengestore service
          LOG.info("Load and init the challengeStoreService");
          init();
        }
      }
    }
    // If init threw, the exception has already left get and the field stays null.
    return mChallengeStoreService;
  }

  /**
   * init the challengestore; the field is set only after every step succeeded, so a failed init
   * runs again on the next get.
   */
  @SneakyThrows
  private void init() {
    // The class is loaded before the properties are checked, so a bad class name is reported
    // first.
    ChallengeStore store = loadChallengeStoreService(mServerConfig);
    if (mUafProperties == null) {
      LOG.error("Failed to Initialize the challengeStoreService, uafProperties is NULL");
      throw new UAFChallengeStoreServiceException(
          "Failed to Initialize the challengeStoreService, uafProperties is NULL");
    }
    if (store == null) {
      LOG.error("Unable to initialize NULL challengeStoreService");
      throw new UAFChallengeStoreServiceException(
          "Unable to initialize NULL challengeStoreService");
    }
    try {
      // init and initCache both receive the same properties, in that order, before the white list
      // query.
      store.init(mUafProperties);
      store.initCache(mUafProperties);
      List<WhiteList> whiteList = queryWhiteList();
      // A missing white list is not an error: a warning is logged and the store is still
      // published.
      if(whiteList == null || whiteList.isEmpty()) {
        LOG.warn("There is no any white list configuration in database");
      } else {
        store.setWhiteList("uaf.whiteList", whiteList);
      }
      mChallengeStoreService = store;
    } catch (ChallengeStoreException e) {
      LOG.error("Error in initializing the challenge store service", e);
      // The failed store's connections are released; the next get builds a new one.
      store.shutdown();
      throw new UAFChallengeStoreServiceException(e);
    } catch (Exception e) {
      LOG.error("Unexpected Error in initializing the challenge store service", e);
      store.shutdown();
      throw new UAFChallengeStoreServiceException(
          "Unexpected Error in initializing the challenge store service", e);
    }
  }

  @SuppressWarnings("unchecked")
  private ChallengeStore loadChallengeStoreService(ServerConfig serverConfig) {
    String challengeStoreClassName = serverConfig.getChallengeStoreClassName();
    // A blank name returns null quietly. init then throws because the store is null.
    if (challengeStoreClassName == null || challengeStoreClassName.trim().isEmpty()) {
      return null;
    }
    try {
      // The class needs a public no-argument constructor; a class that is not a ChallengeStore
      // fails with a ClassCastException on assignment, which the catch below wraps.
      Class<ChallengeStore> challengeStoreServiceClazz =
          (Class<ChallengeStore>) Class.forName(challengeStoreClassName.trim());
      ChallengeStore store = challengeStoreServiceClazz.getConstructor().newInstance();
      LOG.info("Using challengeStoreService implementation : {} ",
          store.getClass().getName());
      return store;
    } catch (Exception e) {
      // Only the message is logged here; the full exception travels as the cause.
      LOG.error("Failed to load the challengeStoreService class - {}, Error : {}",
          challengeStoreClassName, e.getMessage());
      throw new UAFChallengeStoreServiceException(e);
    }
  }

  @SneakyThrows
  private List<WhiteList> queryWhiteList() {
    Connection conn = null;
    try {
      // Each statement commits on its own; this connection only reads the white list.
      conn = DbConnections.getConnectionWithAutoCommit(true);
      return ProcessorProvider.createAccessListDao(conn).getWhiteList();
    } catch (SQLException ex) {
      LOG.error(ex);
      // SQL failures become a DbProcessorException with the database-connection error code.
      throw new DbProcessorException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, ex);
    } finally {
      // Runs on every path, including with conn still null if getting the connection failed.
      JdbcCloser.closeConnection(conn);
    }
  }

}
