/*
 * Serves the registration side of the protocol: looks up a user's devices for an app and builds a
 * UAF registration request. The request uses a fresh 32-byte challenge and the policy found for
 * the given auth type, app and trans type, and it fails when no policy matches. The challenge,
 * policy name and user name are written into the header's server data as well as the request body.
 * The header then receives the configured application ID.
 */
package com.ixdario.uaf.protocol.v1.processor;

import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.protocol.v1.processor.exception.PolicyNotFoundException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.DeviceDetails;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.RegistrationRequest;
import com.ixdario.util.support.JdbcCloser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyRegistrationProcessor extends ProtocolProcessorBase {
	
	private static final Logger logger = LogManager
			.getLogger(PolicyRegistrationProcessor.class);

	/**
	 * Looks up the user's devices for the given app in a read-only auto-commit connection.
	 * A database failure is rethrown as DbProcessorException.
	 */
	@SneakyThrows
	public List<DeviceDetails> queryDevices(String userName, String appId){
        List<DeviceDetails> devices = null;
        Connection connection = null;
		try {
			// Autocommit is on since the lookup only reads.
			connection = DbConnections.getConnectionWithAutoCommit(true);
			devices = ProcessorProvider.createDeviceDetailsDao(connection).queryDevices(userName, appId);
		} catch (SQLException ex) {
			logger.error("Failed to access T_DEVICES data, ", ex);
            // The SQL failure is wrapped with a database error code, so callers see
            // DbProcessorException and not SQLException.
            throw new DbProcessorException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, ex);
		} finally {
            JdbcCloser.closeConnection(connection);
        }
		return devices;
	}

	/**
	 * Generate UAF Policy Registration Request.
	 * 
	 * @param userName
	 *            User name.
	 * @param authType
	 *            Authenticator type of the requested policy.
	 * @param appId
	 *            Application identifier.
	 * @param transType
	 *            Transaction type.
	 * @return Registration request.
	 */

	@SneakyThrows
	public List<RegistrationRequest> createRegistrationRequests(
			String userName, String authType, String appId,
			String transType) {
		// Each call takes a new request instance from the processor injector.
		RegistrationRequest registrationRequest = GuiceUtil.getProcessorInjector().getInstance(RegistrationRequest.class);
		// The same 32-byte array fills both the server data challenge and the request's challenge
		// field, so the two always agree.
		byte[] randomBytes = generateRandomBytes(32);

		Policy policy = policyManager.findPolicy(authType, appId, transType);
		logger.debug("getNamedPolicy authType:" 
				+ authType + ",appID:" + appId 
				+ ",transType:" + transType
				+ ",policy:" + policy);
		// A missing policy ends the call with BIZ_POLICY_NOT_FOUND before the request is filled
		// in.
		if (policy == null) {
			logger.error(
                    "Requested policy {} is not available on server",
					authType);
			throw new PolicyNotFoundException(UAFErrorCode.BIZ_POLICY_NOT_FOUND);
		}

		registrationRequest.getHeader().getServerData()
				.withChallenge(randomBytes).withPolicyName(policy.getPolicyName()).withUserName(userName);
		
		registrationRequest.getHeader().setApplicationID(this.getServerConfig().getApplicationId(appId));
		registrationRequest.getChallenge().setChallenge(randomBytes);
		registrationRequest.setPolicy(policy);
		registrationRequest.setUsername(userName);
		
		// Runs after the application ID is set, so the replacement sees the configured value.
		if (serverConfig.hasAppIdPlaceholder(appId)) {
			replaceAppId(registrationRequest, appId);
		}

		// The list always holds exactly one request.
		List<RegistrationRequest> requests = new ArrayList<RegistrationRequest>();
		requests.add(registrationRequest);

		return requests;
	}

	
}
