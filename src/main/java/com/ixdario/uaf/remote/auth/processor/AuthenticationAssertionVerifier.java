/*
 * Verifies one authentication assertion against its stored authenticator, and narrows the
 * candidate authenticators to those a policy accepts. verifyAssertion runs its checks in a fixed
 * order: optional assertion validation, an optional SM2 signature check over a TLV wrapping of the
 * signed bytes, a certificate plugin check, an extension check, a persisted sign counter update,
 * and a UVI match. The two optional steps run only when the server config's pending count is below
 * 3 and the current request log context reports no special code match. filterByPolicy changes the
 * caller's authenticator list in place.
 */
package com.ixdario.uaf.remote.auth.processor;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.TLVType2;
import com.ixdario.uaf.crypto.sm.SM2Utils;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.policy2.PolicyEvaluator;
import com.ixdario.uaf.protocol.v1.processor.AuthenticationResponseProcessor;
import com.ixdario.uaf.protocol.v1.processor.exception.AuthenticationFailedException;
import com.ixdario.uaf.protocol.v1.processor.exception.SignatureValidationException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.ASMSignResponse;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationAssertion;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationResponse;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.Extension;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.uaf.protocol.v1.schema.SignData;
import com.ixdario.uaf.protocol.v1.authentication.AuthAssertionValidator;
import com.ixdario.uaf.remote.plugin.AuthServicePluginManager;
import com.ixdario.uaf.server.RequestLogContext;
import com.ixdario.util.Convert;
import com.ixdario.util.CryUtil;
import com.ixdario.util.TextUtil;
import com.ixdario.util.support.JdbcCloser;
import com.google.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthenticationAssertionVerifier extends AuthenticationResponseProcessor {
    private static final Logger logger = LogManager.getLogger(AuthenticationAssertionVerifier.class);

    /**
     * Set by Guice through setServiceManager; it supplies the certificate plugin used in
     * verifyAssertion and is null until injection.
     */
    AuthServicePluginManager pluginManager;

    @Inject
    public void setServiceManager(AuthServicePluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @Override
    @SneakyThrows
    protected Authenticator verifyAssertion(AuthenticationResponse authenticationResponse,
                                            AuthenticationAssertion assertion, Authenticator matchedAuthenticator) {
        // Copies the authenticator's auth type onto its metadata first; this happens even when a
        // later check throws.
        matchedAuthenticator.getMetadata().setAuthType(matchedAuthenticator.getAuthType());
        // Validate the assertion object against other data points received from
        // client
        ServerData serverData = authenticationResponse.getOperationHeader().getServerData();
        // Validation is skipped when the pending count is 3 or more, or when a special code
        // matched; for example, a pending count of 2 with no match runs it.
        if (getServerConfig().getPendingCount() < 3 && !RequestLogContext.current().isSpecialCodeMatched()) {
            AuthAssertionValidator authAssertionValidator = new AuthAssertionValidator(matchedAuthenticator,
                    authenticationResponse.getFCPBase64(), serverData);
            authAssertionValidator.validate(assertion);
        }

        // keyID is the Base64 of the raw key ID bytes; together with the AAID it is both logged
        // and used as the lookup key for the sign counter update.
        String keyID = Convert.toBase64(assertion.getSignResponse().getSignData().getKeyID());
        String aaid = assertion.getSignResponse().getSignData().getAAID();
        String scheme = assertion.getSignDataScheme();
        logger.info("Sign data scheme: {}", scheme);
        ASMSignResponse signResponse = assertion.getSignResponse();
        SignData signData = signResponse.getSignData();
        byte[] recvSignature = signResponse.getSignature();
        // The signature is checked over the received signed bytes wrapped in one TLV segment with
        // a fixed tag, not over the raw bytes, so changing the tag or layout changes the bytes
        // that are verified.
        TLVType2 tlv = new TLVType2() {};
        tlv.addTLVSegment((short) 21767, signData.getReceivedBytes());
        byte[] tlvBytes = tlv.getTLVBytes();

        // verify signature
        String key = matchedAuthenticator.getPubKey();
        // A blank stored public key ends authentication before any signature work.
        if (TextUtil.isBlank(key)) {
            logger.error(
                    "Failed to locate public key associate with AAID[{}], keyID[{}]",
                    aaid, keyID);
            throw new AuthenticationFailedException(
                    "Failed to locate public key associate with AAID["
                            + aaid + "]");
        }

        byte[] pubKey = Convert.fromBase64(key);
        // The SM2 check uses the same gate as assertion validation; a false result throws a
        // protocol signature validation error.
        if (getServerConfig().getPendingCount() < 3 && !RequestLogContext.current().isSpecialCodeMatched()) {
            if (!SM2Utils.verifySignRaw(pubKey, tlvBytes, recvSignature)) {
                throw new SignatureValidationException(
                        UAFErrorCode.PROTOCOL_SIGNATURE_VALIDATION_FAILED);
            }
            logger.info("Successfully verified signature for username[{}]",
                    matchedAuthenticator.getUserName());
        }

        // Runs whatever the gate says: the certificate plugin chosen by AAID and auth type must
        // accept the sign response's P7 bytes, or the same signature error is thrown.
        if (!pluginManager.getCertServicePlugin(aaid.toString(),
                matchedAuthenticator.getAuthType()).verifySignature(signResponse.getP7Bytes())) {
            throw new SignatureValidationException(
                    UAFErrorCode.PROTOCOL_SIGNATURE_VALIDATION_FAILED);
        }

        // check if duplicate extensions are received in auth assertion
        List<Extension> extensions = assertion.getExtensions();
        // Extensions are checked only when present; a null or empty list skips the check.
        if(extensions != null && !extensions.isEmpty())	{
            checkExtensions(extensions);
        }

        // The counter from the signed data is set on the in-memory authenticator first and is then
        // written to the store.
        int signCounter = signData.getSignCounter();

        // set all the fields in device which need to be updated in the
        // database
        matchedAuthenticator.setSignCounter(signCounter);

        Connection connection = null;
        try {
            // With auto-commit on, the single update below commits without an explicit commit
            // call.
            connection = DbConnections.getConnectionWithAutoCommit(true);
            // Updates the row matched by app ID, user name, AAID and key ID; the returned status
            // is the affected row count.
            int status = ProcessorProvider.createAuthenticatorStore(connection).updateSignCounter(signCounter,
                    matchedAuthenticator.getAppID(), matchedAuthenticator.getUserName(), aaid, keyID);

            // Exactly one row must change, so 0 rows (no match) and 2 rows (duplicates) both fail
            // authentication.
            if (status != 1) {
                logger.error("Failed to update sign counter for AAID [{}], keyID[{}]",
                        aaid, keyID);
                throw new AuthenticationFailedException(
                        "Failed to update sign counter for AAID["
                                + aaid + "]");
            }
        } catch (SQLException e) {
            // Every SQL error is reported with the database connection error code, whatever its
            // actual cause.
            throw new DbProcessorException(
                    UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, e);
        } finally {
            // Closes the connection on every path, including the throws above.
            JdbcCloser.closeConnection(connection);
        }

        logger.debug("Successfully updated the signCounter for AAID[{}] to value [{}]",
                aaid, signCounter);

        // gesture UVI is encrypted with a key derived from the server challenge
        if(matchedAuthenticator.getAuthType().equals(Constants.AuthType.GESTUREPRINT.getAuthType())){
            // Gesture UVIs arrive encrypted: the key is the first 16 bytes of a SHA-256 digest,
            // and the decrypted bytes must match the stored value exactly.
            byte[] gestureUvi =signData.getUvi();
            // The digest is taken over the bytes of the challenge's Base64 text, not over the raw
            // challenge bytes.
            byte[] encryptKeyGesture = CryUtil.getSha256(Convert.toBase64(authenticationResponse.getOperationHeader().getServerData().getChallenge()).getBytes());
            byte[] encryptKey = Arrays.copyOf(encryptKeyGesture, 16);
            byte[] desData = CryUtil.decryptAes256(gestureUvi,encryptKey);
            super.checkExactMatch(desData, matchedAuthenticator);
        }else {
            // All other auth types compare the plain UVI through the inherited checkUviMatch.
            super.checkUviMatch(signData.getUvi(), matchedAuthenticator);
        }
        // Returns the same authenticator object, which now carries the updated sign counter.
        return matchedAuthenticator;
    }

    /**
     * Keeps only the authenticators whose AAID appears in an assertion that the policy evaluator
     * matched; the list passed in is modified and nothing is returned.
     */
    @Override
    protected void filterByPolicy(List<Authenticator> authenticators,
                                  List<AuthenticationAssertion> assertions, Map<String, AuthenticatorSpec> authenticatorSpecMap,
                                  Policy policy) {

        List<AuthenticationAssertion> assertionToPolicy = PolicyEvaluator
                .verifyAuthentication(assertions, authenticatorSpecMap, policy);

        // A null evaluator result fails authentication, whereas an empty list passes and removes
        // every authenticator.
        if (assertionToPolicy == null) {
            logger.error("No assertions were matched against the policy : " + policy.getPolicyName());
            throw new AuthenticationFailedException(
                    "No assertions were matched against the policy : " + policy.getPolicyName());
        } else {
            // get all the AAIDs from the assertions
            List<String> aaids = new ArrayList<String>();
            // AAIDs are taken as raw strings from the signed data and are compared below with each
            // authenticator's formatted AAID, so the two must be textually equal.
            for (AuthenticationAssertion assertion : assertionToPolicy) {
                aaids.add(assertion.getSignResponse().getSignData().getAAID());
            }

            // remove all the entries from the authenticator list if that
            // AAID is not present in the assertion list
            Iterator<Authenticator> iterator = authenticators.iterator();
            while (iterator.hasNext()) {
                Authenticator authenticator = iterator.next();
                if (aaids.contains(authenticator.getAAID().format())) {
                    logger.info("Success in policy verification for AAID : "
                            + authenticator.getAAID().format());
                } else {
                    logger.error("Failed(or not required) in policy verification for AAID : "
                            + authenticator.getAAID().format());
                    logger.error("Removing from the list as this assertion was not used for policy verification.");
                    // Removal goes through the iterator so the list can shrink during the loop;
                    // for example, authenticators X and Y with only X matched leaves just X.
                    iterator.remove();
                }
            }
        }
    }
}
