/*
 * Builds one UAF authentication request for a user's device by walking the requested policy names
 * in order, looking up each policy and the authenticators registered under it, and settling on the
 * first name that has registrations. The chosen policy is normalized against those authenticators,
 * and a fresh challenge goes into both the server data and the server challenge. Optional
 * transaction content is attached before any app ID placeholder is replaced. A missing policy,
 * missing registrations and a failed transaction build each end in a different exception.
 */
package com.ixdario.uaf.protocol.v1.processor;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.UAFException;
import com.ixdario.uaf.dao.authenticator.AuthenticatorStore;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.policy2.PolicyNormalizer;
import com.ixdario.uaf.protocol.v1.processor.exception.AuthenticatorNotRegisteredException;
import com.ixdario.uaf.protocol.v1.processor.exception.PolicyNotFoundException;
import com.ixdario.uaf.protocol.v1.processor.exception.TxnContentCreationException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationRequest;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.ServerChallenge;
import com.ixdario.util.support.JdbcCloser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthenticationRequestBuilder extends ProtocolProcessorBase {

    private static final Logger logger = LogManager.getLogger(AuthenticationRequestBuilder.class);

    @SneakyThrows
    public List<AuthenticationRequest> createRequests(String userName, String custNo, String appID, String deviceId, List<String> policyNames, String transType, String txt, byte[] appMetadata) {
        AuthenticationRequest authRequest = GuiceUtil.getProcessorInjector().getInstance(AuthenticationRequest.class);

        // The challenge is 32 random bytes followed by the app metadata, so 10 bytes of metadata
        // give a 42-byte challenge. A null metadata array is treated as empty by
        // ArrayUtils.addAll, which leaves the 32 random bytes alone.
        byte[] challenge = ArrayUtils.addAll(generateRandomBytes(32), appMetadata);

        Policy policy = null;
        Set<Authenticator> registeredAuthenticators = null;
        String existedPolicyName = null;
        // The first name that resolves to a policy becomes the fallback, and a name with
        // registrations replaces it and ends the loop. Example: for names [A, B], where A exists
        // with no registrations and B has registrations, policy B is used. If neither has
        // registrations, A stays and the registration check below throws.
        for (String policyName : policyNames) {
            Policy typePolicy = policyManager.findPolicy(policyName, appID, transType);
            if (typePolicy == null) continue;
            if (policy == null) policy = typePolicy;

            Set<Authenticator> typeAuthenticators = findRegisteredAuthenticators(custNo, appID, deviceId, policyName, transType);
            if (typeAuthenticators != null && !typeAuthenticators.isEmpty()) {
                // policy and registrations come from the same authType, the first one listed
                policy = typePolicy;
                registeredAuthenticators = typeAuthenticators;
                existedPolicyName = policyName;
                break;
            }
        }

        if (policy == null) {
            // Reached only when no name resolved to a policy. The logged id embeds the list's
            // toString, for example POLICY_app1_[A, B].
            String uniquePolicyId = "POLICY" + "_" + appID + "_" + policyNames;
            logger.error("Requested policy {} is not available on server", uniquePolicyId);
            throw new PolicyNotFoundException(UAFErrorCode.BIZ_POLICY_NOT_FOUND);
        }

        if (registeredAuthenticators == null || registeredAuthenticators.isEmpty()) {
            throw new AuthenticatorNotRegisteredException(UAFErrorCode.BIZ_AUTHENTICATOR_NOT_FOUND);
        }

        // The comparison is lexicographic, so certificates load for any chosen name that sorts at
        // or after the CERT_FINGERPRINT auth type string, not only for that exact value.
        // existedPolicyName is non-null here because it is set together with the registrations
        // checked above.
        if (existedPolicyName.compareTo(Constants.AuthType.CERT_FINGERPRINT.getAuthType()) >= 0) {
            loadCertificates(registeredAuthenticators);
        }

        // Normalization runs after the certificates are attached, so it sees the loaded
        // certificate beans.
        PolicyNormalizer.normalizePolicy(policy, registeredAuthenticators);

        authRequest.getOperationHeader().getServerData().withChallenge(challenge).withPolicyName(policy.getPolicyName()).withUserName(userName);
        authRequest.getOperationHeader().setApplicationID(getServerConfig().getApplicationId(appID));

        ServerChallenge serverChallenge = new ServerChallenge().withChallenge(challenge);
        authRequest.setServerChallenge(serverChallenge);

        authRequest.setPolicy(policy);

        if (txt != null) {
            try {
                // The server data passed in already holds the challenge, policy name and user
                // name. A UAFException keeps its error code in the wrapping
                // TxnContentCreationException, and any other failure gets the generic
                // create-failed code.
                authRequest.setTransactions(TransactionBuilder.createTransactions(custNo, tempDBUtil, txt, authRequest.getOperationHeader().getServerData(), cryptoEngine, appID, deviceId, existedPolicyName, transType));
            } catch (Exception e) {
                logger.error("Failed to create the transaction from given transaction text[{}]", txt, e);
                if (e instanceof UAFException) {
                    UAFException s = (UAFException) e;
                    throw new TxnContentCreationException(s.getErrorCode());
                } else {
                    throw new TxnContentCreationException(UAFErrorCode.PROTOCOL_TXN_CONTENT_CREATE_FAILED);
                }
            }
        }

        // The replacement runs last, so it sees the fully populated request, transactions
        // included.
        if (serverConfig.hasAppIdPlaceholder(appID)) {
            replaceAppId(authRequest, appID);
        }

        List<AuthenticationRequest> requestList = new ArrayList<>();

        requestList.add(authRequest);

        return requestList;
    }


    /**
     * Opens its own connection and sets a certificate on each authenticator, looked up by its ID,
     * modifying the passed beans in place. A SQLException becomes a database connection error, and
     * the finally block closes the connection on every path.
     */
    @SneakyThrows
    private void loadCertificates(Set<Authenticator> authenticators) {
        Connection connection = null;
        try {
            connection = DbConnections.getConnection();
            AuthenticatorStore authenticatorStore = ProcessorProvider.createAuthenticatorStore(connection);

            for (Authenticator authenticator : authenticators) {
                authenticator.setCertificateBean(authenticatorStore.getCertificate(authenticator.getID()));
            }
        } catch (SQLException e) {
            logger.error("Failed to get cert", e);
            throw new DbProcessorException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR);
        } finally {
            JdbcCloser.closeConnection(connection);
        }
    }

}
