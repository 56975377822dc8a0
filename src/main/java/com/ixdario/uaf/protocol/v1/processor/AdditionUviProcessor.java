/*
 * Appends one user verification index to a stored authenticator's list of at most five entries,
 * after rejecting requests older than the configured timeout. The app, user, AAID and key ID in
 * the request locate the authenticator. The updated list is written back as a JSON array, together
 * with the new index, in one store call. A connection is opened for each call and closed in every
 * outcome.
 */
package com.ixdario.uaf.protocol.v1.processor;

import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.dao.authenticator.AuthenticatorStore;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.exception.AdditionUviException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AdditionUvi;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.util.support.JdbcCloser;
import com.google.common.reflect.TypeToken;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdditionUviProcessor extends ProtocolProcessorBase {
    private static final Logger logger = LogManager.getLogger(AdditionUviProcessor.class);

	@SneakyThrows
	public void addUvi (AdditionUvi addUvi) {
		long time = addUvi.getTime();
		// Age is measured from the request's own millisecond timestamp: a request stamped 8000 ms
		// ago with a 5000 ms timeout is rejected before any database work.
		if (System.currentTimeMillis() - time > serverConfig.getAddUviTimeOut()) {
			throw new AdditionUviException(UAFErrorCode.PROTOCOL_ADD_UVI_TIME_OUT);
		}

		Connection connection = DbConnections.getConnection();
        try {
			AuthenticatorStore dao = ProcessorProvider.createAuthenticatorStore(connection);

			String appId = addUvi.getAppID();
			String userId = addUvi.getUserName();
			String aaid = addUvi.getAaid();
			String keyId = addUvi.getKeyID();
			String uvi = addUvi.getUvi();

			Authenticator authenticator = dao.findAuthenticator(appId, userId, aaid, keyId);
			// When no authenticator matches, the method returns without error and writes nothing.
			if (null != authenticator) {
				List<String> uvis = authenticator.getUvs();
				if (null != uvis) {
				    // A list that already holds five or more entries is refused, so this path
				    // never adds a sixth.
				    if (uvis.size() >= 5) {
                        logger.info("Addition uvi :"+uvi+",user :"+authenticator.getUserName()+", exceed max num");
                        throw new AdditionUviException(UAFErrorCode.PROTOCOL_ADD_UVI_MAX_LENGTH);
                    }
                    uvis.add(uvi);
                } else {
				    uvis = new ArrayList<String>();
				    uvis.add(uvi);
                }
                // The TypeToken fixes the serialized type as List<String>, so the stored value is
                // a JSON array of strings.
                String uvsJson = UAFSchemaBuilder.getGson().toJson(uvis, new TypeToken<List<String>>(){}.getType());
                dao.updateUvsAndUvi(appId, userId, aaid, keyId,
                        uvsJson, uvi);
			}
		} catch (DbProcessorException ex) {
		    logger.error("addUvi error", ex);
		    throw ex;
		} finally {
			JdbcCloser.closeConnection(connection);
		}
	}
}
