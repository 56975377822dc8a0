/*
 * Verifies a UAF authentication response in several stages: it checks the operation header,
 * replays, extensions and TLS data, then resolves each assertion to a registered authenticator.
 * For each assertion it verifies the signature, stores the new sign counter and checks the user
 * verification index. validateAuthenticationResponse drives the flow and calls verifyAssertion for
 * each assertion. It then requires all verified authenticators to share one user name and
 * evaluates them against the policy found for the first one's auth type, keeping only those the
 * policy used. Header and signature checks are skipped when the server config's pending count
 * reaches a threshold or the request log context reports a matched special code.
 */
package com.ixdario.uaf.protocol.v1.processor;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.TLVType2;
import com.ixdario.uaf.common.UAFException;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.dao.authenticator.AuthenticatorStore;
import com.ixdario.uaf.policy2.PolicyEvaluator;
import com.ixdario.uaf.protocol.v1.authentication.AuthAssertionException;
import com.ixdario.uaf.protocol.v1.authentication.AuthAssertionValidator;
import com.ixdario.uaf.protocol.v1.authentication.AuthResponseValidator;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.exception.AdditionUviException;
import com.ixdario.uaf.protocol.v1.processor.exception.AuthenticationFailedException;
import com.ixdario.uaf.protocol.v1.processor.exception.AuthenticatorNotRegisteredException;
import com.ixdario.uaf.protocol.v1.processor.exception.ExactMatchNotFoundException;
import com.ixdario.uaf.protocol.v1.processor.exception.MetadataNotFoundException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.ASMSignResponse;
import com.ixdario.uaf.protocol.v1.schema.AdditionUvi;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationAssertion;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationResponse;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.uaf.protocol.v1.schema.SignData;
import com.ixdario.uaf.protocol.v1.validation.Validator;
import com.ixdario.uaf.server.RequestLogContext;
import com.ixdario.util.Convert;
import com.ixdario.util.CryUtil;
import com.ixdario.util.TextUtil;
import com.ixdario.util.support.JdbcCloser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the authentication response: operation header validation, assertion verification
 * and policy evaluation.
 */
public class AuthenticationResponseProcessor extends ProtocolProcessorBase {

    private static final Logger logger = LogManager.getLogger(AuthenticationResponseProcessor.class);

    /**
     * The method to execute to process the authentication response
     *
     * @param uafMsg       {@link AuthenticationResponse}
     * @param appID        appID
     * @param custNo       customer number
     * @param authType     auth type
     * @param transType    trans type
     */
    @SneakyThrows
    public void validateAuthenticationResponse(AuthenticationResponse uafMsg, String appID, String custNo, String authType, String transType)

    {
        List<Authenticator> authenticators;

        logger.info("Validating authentication response");

        // Facet IDs for the app are loaded before the header validator runs.
        loadFacetIds(appID);

        // Step 1- operation header and context validation
        Validator validator = new AuthResponseValidator(serverConfig, Constants.Operation.AUTH, appID);
        ServerData serverData = uafMsg.getOperationHeader().getServerData();

        // Skip validation when the pending count is 2 or higher or the special code matched
        if (getServerConfig().getPendingCount() < 2 && !RequestLogContext.current().isSpecialCodeMatched()) {
            validator.validate(uafMsg);

            logger.info("Validation completed authentication response");

            // Step 1.2 Check the replayed responses
            checkReplayAttack(serverData);

            // Step 1.3 Check the Extensions
            checkExtensions(uafMsg.getOperationHeader().getExtensions());
        }

        // Step 1.4 Check the TLS data if found any
        checkTlsData(uafMsg.getFinalChallengeParams().getTLSData());

        String userName = serverData.getUserName();
        String policyName = serverData.getPolicyName();

        logger.info("Auth Response userAliasName[{}], policyname[{}]", userName, policyName);

        List<AuthenticationAssertion> authenticatorAssertions = uafMsg.getAuthenticatorAssertions();
        // failAuthentication always throws, so the loop below never sees a null or empty list.
        if (authenticatorAssertions == null || authenticatorAssertions.isEmpty()) {
            failAuthentication("No assertion found in the registration response for user[" + userName + "], policy[" + policyName + "].");
        }

        // Step 2- Verification
        Map<String, AuthenticatorSpec> specs = new HashMap<>();
        authenticators = new ArrayList<>();

        // For each assertion signed by an authenticator in the list
        for (AuthenticationAssertion assertion : authenticatorAssertions) {
            Authenticator authenticator = null;
            AuthenticatorSpec spec = null;

            String keyIdBase64 = Convert.toBase64(assertion.getSignResponse().getSignData().getKeyID());
            String aaidString = assertion.getSignResponse().getSignData().getAAID(); // AAID is returned in the signature

            if (TextUtil.isBlank(aaidString)) {
                // A blank AAID is replaced by a fixed value and written back into the sign data.
                // Lookups, specs and policy filtering then all see the same AAID.
                aaidString = "004A#FFF3";
                assertion.getSignResponse().getSignData().withAAID(aaidString);

            }

            logger.debug("KeyID: {}, AAID:{}, UserName:{}", keyIdBase64, aaidString, userName);

            // Because of the default above, this check can only trip on a blank key ID.
            if (TextUtil.isBlank(keyIdBase64) || TextUtil.isBlank(aaidString)) {
                logger.error("keyID and AAID must be present in authenticator signed data.");
                throw new AuthAssertionException(UAFErrorCode.PROTOCOL_INVALID_AUTH_ASSERTION);
            }

            // Find an already register authenticator on the server
            try {
                // The registered authenticator is matched by app, customer number, AAID and Base64
                // key ID.
                Authenticator foundAuthenticator = findAuthenticator(appID, custNo, aaidString, keyIdBase64);

                if (foundAuthenticator == null) {
                    logger.error("Couldn't find registered authenticator for the given keyID[{}]", keyIdBase64);
                    throw new AuthenticatorNotRegisteredException(UAFErrorCode.BIZ_AUTHENTICATOR_NOT_FOUND);
                }

                // Read the meta data for the authenticator
                spec = foundAuthenticator.getMetadata();
                if (spec == null) {
                    logger.error("Couldn't find metadata for authenticator for user[" + foundAuthenticator.getUserName() + "]");
                    throw new MetadataNotFoundException(UAFErrorCode.DB_QUERY_METADATA_FAILED);
                }

                // verifyAssertion either returns the found authenticator after the signature,
                // sign-counter and UVI steps or throws.
                authenticator = verifyAssertion(uafMsg, assertion, foundAuthenticator);
            } catch (Exception e) {
                // An AdditionUviException is rethrown untouched so the caller receives its
                // encrypted payload. Other UAFExceptions are rethrown with the same error code and
                // message, and any other exception becomes a generic authentication failure.
                // Processing therefore stops at the first assertion that fails.
                if (e instanceof AdditionUviException) {
                    throw (AdditionUviException) e;
                } else {
                    logger.error("Authentication assertion failed for AAID[{}]", aaidString, e);
                }

                if (e instanceof UAFException) {
                    UAFException s = (UAFException) e;
                    IErrorCode errorCode = s.getErrorCode();
                    throw new UAFException(errorCode, e.getMessage());
                }
                failAuthentication("Failed to validate [" + authenticatorAssertions.size() + "] authentication assertion(s).");
            }

            if (authenticator == null) {
                continue;
            }

            authenticators.add(authenticator);
            // Specs are keyed by formatted AAID. A second assertion with the same AAID overwrites
            // the earlier spec, while both authenticators stay in the list.
            specs.put(spec.getAAID().format(), spec);
        }

        if (authenticators != null && !authenticators.isEmpty()) {
            // All assertions must belong to the same user
            this.getCommonUserName(authenticators);

            Authenticator authenticator = authenticators.get(0);
            // The policy is looked up by the first authenticator's auth type and the given trans
            // type, not by the policy name carried in the server data.
            Policy policy = policyManager.findPolicy(authenticator.getAuthType(), appID, transType);
            this.filterByPolicy(authenticators, authenticatorAssertions, specs, policy);
        } else {
            failAuthentication("Failed to validate [" + authenticatorAssertions.size() + "] authentication assertion(s).");
        }
    }

    /**
     * Verify the assertion for the authenticator
     */
    @SneakyThrows
    protected Authenticator verifyAssertion(AuthenticationResponse uafMsg, AuthenticationAssertion assertion, Authenticator authenticator) {
        ServerData serverData = uafMsg.getOperationHeader().getServerData();

        // Get the fields required to validate the assertion signed by authenticator
        if (getServerConfig().getPendingCount() < 3 && !RequestLogContext.current().isSpecialCodeMatched()) {
            AuthAssertionValidator authAssertionValidator = new AuthAssertionValidator(authenticator, uafMsg.getFCPBase64(), serverData);
            authAssertionValidator.validate(assertion);
        }

        String keyIdBase64 = Convert.toBase64(assertion.getSignResponse().getSignData().getKeyID());
        String aaidString = assertion.getSignResponse().getSignData().getAAID(); // AAID is returned in the signature

        String signDataScheme = assertion.getSignDataScheme();

        logger.info("Sign data scheme: {}", signDataScheme);

        ASMSignResponse signResponse = assertion.getSignResponse();

        SignData signData = signResponse.getSignData();
        byte[] signature = signResponse.getSignature();

        // The signed data is verified in its TLV form
        TLVType2 type2 = new TLVType2() {
        };
        // The signature is checked over the received signed-data bytes wrapped in a single
        // signed-data TLV segment, not over the bare bytes.
        type2.addTLVSegment(Constants.UAFV1AssertionTag.TAG_UAFV1_SIGNED_DATA.getTagValue(), signData.getReceivedBytes());

        byte[] dataToVerify = type2.getTLVBytes();

        // Get the public key associated with the given key/AAID
        if (TextUtil.isBlank(authenticator.getPubKey())) {
            logger.error("Failed to locate public key associate with AAID[{}], keyID[{}]", aaidString, keyIdBase64);
            throw new AuthenticationFailedException("Failed to locate public key associate with AAID[" + aaidString + "]");
        }
        byte[] publicKey = Convert.fromBase64(authenticator.getPubKey());

        // Verify the signature associated with the authentication assertion
        int keyFormat = authenticator.getKeyFormat();

        if (getServerConfig().getPendingCount() < 3 && !RequestLogContext.current().isSpecialCodeMatched()) {
            validateKeySignature(keyFormat, publicKey, signData.getSignAlgorithm(), dataToVerify, signature);
            logger.info("Successfully verified signature for username[{}]", authenticator.getUserName());
        }

        List extensions = assertion.getExtensions();
        if (extensions != null && !extensions.isEmpty()) {
            checkExtensions(extensions);
        }

        // Get the sign counter
        int signCounter = signData.getSignCounter();

        // Overwrite the existing sign counter with new value
        authenticator.setSignCounter(signCounter);
        // Step : Update the signCounter to server
        Connection connection = null;
        try {
            // With auto-commit on, the new counter is stored even if the UVI check below later
            // throws.
            connection = DbConnections.getConnectionWithAutoCommit(true);
            AuthenticatorStore authenticatorStore = ProcessorProvider.createAuthenticatorStore(connection);
            int count = authenticatorStore.updateSignCounter(signCounter, authenticator.getAppID(), authenticator.getUserName(), aaidString, keyIdBase64);
            if (count != 1) {
                logger.error("Failed to update sign counter for AAID [{}], keyID[{}]", aaidString, keyIdBase64);
                throw new AuthenticationFailedException("Failed to update sign counter for AAID[" + aaidString + "]");
            }
        } catch (SQLException e) {
            throw new DbProcessorException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, e);
        } finally {
            JdbcCloser.closeConnection(connection);
        }
        logger.debug("Successfully updated the signCounter for AAID[{}] to value [{}]", aaidString, signCounter);

        // Step 4 Exact Match Check UVI
        if (authenticator.getAuthType().equals(Constants.AuthType.GESTUREPRINT.getAuthType())) {
            String encodedChallenge = Convert.toBase64(uafMsg.getOperationHeader().getServerData().getChallenge());
            byte[] aesKey = CryUtil.getSha256(encodedChallenge.getBytes());
            aesKey = Arrays.copyOf(aesKey, 16);
            byte[] uviRaw = signData.getUvi();
            byte[] uvi = CryUtil.decryptAes256(uviRaw, aesKey);
            checkExactMatch(uvi, authenticator);
        } else {
            checkUviMatch(signData.getUvi(), authenticator);
        }

        return authenticator;
    }

    /**
     * Compares the Base64 form of the given UVI with the stored UVI string. A null or empty UVI
     * passes only when the authenticator has no stored UVI. Any other mismatch throws with
     * FAIL_TO_AUTHENTICATOR.
     */
    @SneakyThrows
    protected void checkExactMatch(byte[] raw, Authenticator authenticator) {
        String rawString = null;

        if (raw != null && raw.length > 0) {
            rawString = Convert.toBase64(raw);
        }

        if (rawString == null) {
            if (authenticator.getUvi() != null) {
                logger.error("Exact match cannot be done, UVI data is missing in auth response for AAID[{}].", authenticator.getAAID());
                throw new ExactMatchNotFoundException(UAFErrorCode.FAIL_TO_AUTHENTICATOR);
            }
        } else {
            if (!rawString.equals(authenticator.getUvi())) {
                logger.error("Exact match failed for AAID[{}], uvi[{}] user is [{}].", authenticator.getAAID(), rawString, authenticator.getUserName());
                throw new ExactMatchNotFoundException(UAFErrorCode.FAIL_TO_AUTHENTICATOR);
            }
            logger.info("UVI validated successfully for exact match for user [{}].", authenticator.getUserName());
        }
    }

    /**
     * Does nothing unless exact match is enabled for the authenticator's app. A missing UVI
     * follows the same rule as checkExactMatch but with PROTOCOL_EXACT_MATCH_NOT_FOUND. On a
     * mismatch it either fails outright, accepts a UVI listed in the stored UVS, or reports the
     * unknown UVI as an addition.
     */
    @SneakyThrows
    protected void checkUviMatch(byte[] raw, Authenticator authenticator) {
        String rawString = null;
        if (!serverConfig.isExactMatch(authenticator.getAppID())) {
            return;
        }

        if (raw != null && raw.length > 0) {
            rawString = Convert.toBase64(raw);
        }

        if (rawString == null) {
            if (authenticator.getUvi() != null) {
                logger.error("Exact match cannot be done, UVI data is missing in auth response for AAID[{}].", authenticator.getAAID());
                throw new ExactMatchNotFoundException(UAFErrorCode.PROTOCOL_EXACT_MATCH_NOT_FOUND);
            }
        } else {
            if (!rawString.equals(authenticator.getUvi())) {
                // Without UVS matching for the app, any difference from the stored UVI fails the
                // authentication.
                if (!getServerConfig().isUvsMatch(authenticator.getAppID())) {
                    logger.error("Exact match failed for AAID[{}], uvi[{}] user is [{}].", authenticator.getAAID(), rawString, authenticator.getUserName());
                    throw new ExactMatchNotFoundException(UAFErrorCode.PROTOCOL_EXACT_MATCH_NOT_FOUND);
                }
                if (null != authenticator.getUvs() && authenticator.getUvs().contains(rawString)) {
                    logger.info("UVI validated successfully for uvs match for user [{}].", authenticator.getUserName());
                } else {
                    // Unknown UVI: hand the encrypted candidate back to the caller
                    AdditionUvi aui = new AdditionUvi();
                    aui.setAaid(authenticator.getAAID().toString());
                    aui.setAppID(authenticator.getAppID());
                    aui.setKeyID(Convert.toBase64(authenticator.getKeyID().getId()));
                    aui.setUserName(authenticator.getUserName());
                    aui.setTime(System.currentTimeMillis());
                    aui.setUvi(rawString);
                    String json = UAFSchemaBuilder.getGson().toJson(aui);
                    logger.info("Addition uvi :" + rawString + ",user :" + authenticator.getUserName() + ",json:" + json);
                    byte[] bAui = CryUtil.encryptAes128(json.getBytes(), serverConfig.getEncryptionKey());
                    String encryptedAui = Convert.toBase64(bAui);
                    throw new AdditionUviException(UAFErrorCode.PROTOCOL_ADD_UVI, "", encryptedAui);
                }
            } else {
                logger.info("UVI validated successfully for exact match for user [{}].", authenticator.getUserName());
            }
        }
    }

    /**
     * Compares each authenticator's user name, ignoring case, with the previous one's and throws
     * on the first difference. It returns the last user name, or null for an empty list.
     */
    private String getCommonUserName(List<Authenticator> authenticators) {
        String userName = null;

        for (Authenticator authenticator : authenticators) {
            if (userName != null) {
                String authenticatorUserName = authenticator.getUserName();

                if (!userName.equalsIgnoreCase(authenticatorUserName)) {
                    throw new AuthenticationFailedException("All Authenticator Assestions should be for same user, found different[" + userName + "][" + authenticatorUserName + "]");
                }
            }

            userName = authenticator.getUserName();
        }

        return userName;
    }

    /**
     * Evaluate the authentication assertions signed by registered authenticators against the given policy and keep
     * only the authenticators whose assertions were used for the policy match.
     */
    protected void filterByPolicy(List<Authenticator> authenticators, List<AuthenticationAssertion> assertions, Map<String, AuthenticatorSpec> specs, Policy policy) {
        List<AuthenticationAssertion> selectedAssertions = PolicyEvaluator.verifyAuthentication(assertions, specs, policy);

        if (selectedAssertions == null) {
            logger.error("No assertions were matched against the policy : " + policy.getPolicyName());
            throw new AuthenticationFailedException("No assertions were matched against the policy : " + policy.getPolicyName());
        }

        List<String> aaidList = new ArrayList<>();

        for (AuthenticationAssertion selectedAssertion : selectedAssertions) {
            aaidList.add(selectedAssertion.getSignResponse().getSignData().getAAID());
        }

        // Removal goes through the iterator so the list can shrink while it is being traversed.
        Iterator<Authenticator> iterator = authenticators.iterator();

        while (iterator.hasNext()) {
            Authenticator authenticator = iterator.next();

            if (aaidList.contains(authenticator.getAAID().format())) {
                logger.info("Success in policy verification for AAID : " + authenticator.getAAID().format());
                continue;
            } else {
                logger.error("Failed(or not required) in policy verification for AAID : " + authenticator.getAAID().format());
                logger.error("Removing from the list as this assertion was not used for policy verification.");
                iterator.remove();
            }
        }
    }

    /**
     * Logs the message and fails the authentication
     *
     * @param message
     * @throws AuthenticationFailedException
     */
    protected void failAuthentication(String message) throws AuthenticationFailedException {
        logger.error(message);
        throw new AuthenticationFailedException(message);
    }
}
