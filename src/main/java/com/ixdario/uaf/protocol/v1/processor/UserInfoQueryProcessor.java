/*
 * Looks up user info for a user name, app id, device and lists of authenticator and transaction
 * types. It opens its own database connection, builds an authenticator store on it, runs the
 * query, and then overwrites each returned bean's app id with the server config's lookup for the
 * given appID. Every exception is logged with the method name and then rethrown unchanged.
 */
package com.ixdario.uaf.protocol.v1.processor;

import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.protocol.v1.schema.UserInfoBean;
import com.ixdario.util.support.JdbcCloser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserInfoQueryProcessor extends ProtocolProcessorBase {

    private static final Logger logger = LogManager.getLogger(UserInfoQueryProcessor.class);

    @SneakyThrows
    public List<UserInfoBean> getUserInfo(String userName, String appID, String deviceId, List<String> authTypes, List<String> transTypes)
    {

        final String METHOD_NAME = "getUserInfo ";

        Connection connection = null;

        try {
            connection = DbConnections.getConnection();

            List<UserInfoBean> result = ProcessorProvider.createAuthenticatorStore(connection).queryUserInfo(userName, appID, deviceId, authTypes,transTypes);

            // A null or empty result skips the app id lookup and is returned as it is.
            if (null != result && !result.isEmpty()) {
                for (UserInfoBean bean : result) {
                    // The app id is looked up from appID once per bean, so every bean gets the
                    // same value.
                    bean.setAppId(getServerConfig().getApplicationId(appID));
                }
            }

            return result;
        } catch (SQLException e) {
            logger.error(METHOD_NAME + "error", e);
            throw e;
        }catch(DbProcessorException dbException){
            logger.error(METHOD_NAME + "error", dbException);
            throw dbException;
        }
        catch (Exception e) {
            logger.error(METHOD_NAME + "error", e);
            throw e;
        }
        finally {
            // This runs after the result is returned or an exception is rethrown, so the
            // connection opened above is handed back to JdbcCloser on both paths.
            JdbcCloser.closeConnection(connection);
        }
    }
}
