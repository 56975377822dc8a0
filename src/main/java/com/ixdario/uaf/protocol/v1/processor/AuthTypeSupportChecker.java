package com.ixdario.uaf.protocol.v1.processor;

import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.dao.authenticator.AuthenticatorStore;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.util.support.JdbcCloser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthTypeSupportChecker extends ProtocolProcessorBase {
    private static final Logger logger = LogManager.getLogger(AuthTypeSupportChecker.class);

    /**
     * For each token and each transaction id, check whether the user has a
     * registered authenticator with that auth type and trans type, and mark
     * it with "1", otherwise with "0".
     *
     * @param custNo          customer number
     * @param appID           App ID
     * @param deviceId        device Id
     * @param matchedTokens   matched tokens
     * @param matchedTransIds matched transaction ids
     * @return transaction support matrix
     */
    @SneakyThrows
    public List<List<String>> buildTransactionSupportMatrix(
            String custNo, String appID, String deviceId, List<String> matchedTokens,
            List<String> matchedTransIds) {
        Connection connection = null;
        try {

             // get the authenticators specific to device id and also non device-specific authtype registered info
             connection = DbConnections.getConnectionWithAutoCommit(true);
             AuthenticatorStore authenticatorStore = ProcessorProvider.createAuthenticatorStore(connection);

             List<List<String>> result = new ArrayList<List<String>>();
             List<Authenticator> authenticators = authenticatorStore.getAuthenticatorsByUser(custNo, appID, deviceId);

             final List<Authenticator> authenticatorsByAuthType = authenticatorStore.getRemoteAuthenticatorsByUser(custNo, appID);
             authenticators.addAll(authenticatorsByAuthType);

             boolean isRegistered = false;
             
             for (String matchedToken : matchedTokens) {
                 List<String> sublist = new ArrayList<String>();
                 for (String matchedTransId : matchedTransIds) {
                     // find if there is a registered transactions with matched
                     // matchedTransId and matchedToken
                     if (authenticators != null && !authenticators.isEmpty()) {
                         for (Authenticator authenticator : authenticators) {
                             if (matchedTransId.equals(authenticator.getTransType())
                                     && matchedToken.equals(authenticator.getAuthType())) {
                                 isRegistered = true;
                             }
                         }
                     }
                     String option = "0";
                     if (isRegistered) {
                         option = "1";
                     }
                     sublist.add(option);
                     isRegistered = false;
                 }
                 result.add(sublist);
             }

            return result;
        } catch (SQLException e) {
            logger.error("Failed to access T_DEVICES data, ", e);
            throw new DbProcessorException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, e);
        } finally {
            JdbcCloser.closeConnection(connection);
        }
    }
}
