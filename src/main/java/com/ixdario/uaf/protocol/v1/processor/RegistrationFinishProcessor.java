/*
 * Completes a UAF registration in stages. It validates the client's registration response and
 * builds one Authenticator per assertion, verifying attestation and decoding the UVI for each. It
 * then drops the authenticators the policy rejects and checks the per-user registration limit. The
 * remaining authenticators and their device details are saved on one non-auto-commit connection.
 * In that same transaction, one previously disabled authenticator on the device is marked deleted
 * and returned to the caller inside a deregistration request. Most protocol checks run only when
 * the server config's pending count is below a threshold and the request log context reports no
 * special-code match.
 */
package com.ixdario.uaf.protocol.v1.processor;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.TLVType2;
import com.ixdario.uaf.crypto.CryptoConstants;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.dao.authenticator.AuthenticatorStore;
import com.ixdario.uaf.dao.authenticator.DeviceDetailsDao;
import com.ixdario.uaf.policy2.PolicyEvaluator;
import com.ixdario.uaf.policy2.PolicyNormalizer;
import com.ixdario.uaf.policy2.PolicyVerificationException;
import com.ixdario.uaf.protocol.v1.processor.exception.MetadataNotFoundException;
import com.ixdario.uaf.protocol.v1.processor.exception.RegistrationFailedException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AAID;
import com.ixdario.uaf.protocol.v1.schema.ASMRegResponse;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.DeregisterAuthenticator;
import com.ixdario.uaf.protocol.v1.schema.DeregisterationRequest;
import com.ixdario.uaf.protocol.v1.schema.DeviceDetails;
import com.ixdario.uaf.protocol.v1.schema.KeyID;
import com.ixdario.uaf.protocol.v1.schema.KeyRegistrationData;
import com.ixdario.uaf.protocol.v1.schema.MatchCriteria;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.RegistrationAssertion;
import com.ixdario.uaf.protocol.v1.schema.RegistrationResponse;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.uaf.protocol.v1.schema.UAFRegFinishResultBean;
import com.ixdario.uaf.protocol.v1.validation.Validator;
import com.ixdario.uaf.protocol.v1.registration.RegistrationAssertionValidator;
import com.ixdario.uaf.protocol.v1.registration.RegistrationException;
import com.ixdario.uaf.protocol.v1.registration.RegistrationResponseValidator;
import com.ixdario.uaf.server.RequestLogContext;
import com.ixdario.uaf.server.registration.AuthenticatorLimitChecker;
import com.ixdario.util.Convert;
import com.ixdario.util.CryUtil;
import com.ixdario.util.IdGenerator;
import com.ixdario.util.support.JdbcCloser;
import com.google.common.base.Strings;

import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Facade class to coordinate process for uaf registration
 */
public class RegistrationFinishProcessor extends ProtocolProcessorBase {
    private static final Logger logger = LogManager.getLogger(RegistrationFinishProcessor.class);

    /**
     * Finds the authenticators on this device whose status is DISABLED and builds a deregistration
     * request. Because of the break below, that request holds at most one of them, the first in
     * the set's iteration order. For example, with two disabled authenticators A and B iterated in
     * that order, only A is listed and only A is set to DELETED. With none, the list is never set
     * and no status is changed.
     */
    protected DeregisterationRequest buildDeregistrationRequest(String userName, String appID, String deviceId, String authType, String transType, Connection connection) {
        logger.debug("toDelete:update last registration info's status from disabled(3) to deleted(2) by userName[{}],appID[{}],deviceID[{}],authType[{}],transType[{}]", userName, appID, deviceId, authType, transType);
        Set<Authenticator> allAuthenticators = findAuthenticatorsOnOneDevice(userName, appID, deviceId, authType,
                transType, Constants.AuthenticatorStatus.DISABLED.getStatus());

        // The request comes from the Guice injector, so its operation header exists before the
        // application id is written into it.
        DeregisterationRequest deregisterationRequest = GuiceUtil.getProcessorInjector().getInstance(DeregisterationRequest.class);
        deregisterationRequest.getOperationHeader().setApplicationID(getServerConfig().getApplicationId(appID));
        List<DeregisterAuthenticator> deregisterAuthenticators = new ArrayList<DeregisterAuthenticator>();
        Authenticator lastAuthenticator = null;
        for (Authenticator authenticator : allAuthenticators) {
            lastAuthenticator = authenticator;
            DeregisterAuthenticator deregisterAuthenticator = new DeregisterAuthenticator();
            deregisterAuthenticator.setAaid(authenticator.getAAID());
            deregisterAuthenticator.setKeyID(authenticator.getKeyID());
            deregisterAuthenticators.add(deregisterAuthenticator);
            // This is the only place the list is attached, so an empty set leaves the request with
            // whatever authenticator list the injected instance already had.
            deregisterationRequest.setDeregisterAuthenticators(deregisterAuthenticators);
            break;
        }
        if (lastAuthenticator != null) {
            // The store uses the caller's connection, so this DELETED status is committed or lost
            // together with the registration writes in finishRegistration.
            AuthenticatorStore authenticatorStore = ProcessorProvider.createAuthenticatorStore(connection);
            authenticatorStore.setAuthenticatorStatus(lastAuthenticator, Constants.AuthenticatorStatus.DELETED.getStatus());
        }
        if (serverConfig.hasAppIdPlaceholder(appID)) {
            replaceAppId(deregisterationRequest, appID);
        }
        return deregisterationRequest;
    }

    /**
     * Validate the registration response, and then construct an
     * <tt>Authenticator</tt> object, and pass it to the persistence layer to
     * save it.
     *
     * @param registrationResponse registration response from UAF Client
     * @param userName             user name
     * @param appId                App ID
     * @param authType             auth type
     * @param transType            trans type
     * @param opType               operation type
     * @param deviceDetails        device information of this authentication
     * @param mobile               mobile
     * @param rf1                  RF1
     * @param rf2                  RF2
     * @return uaf registration finish restlet result bean instance
     */
    @SneakyThrows
    public UAFRegFinishResultBean finishRegistration(RegistrationResponse registrationResponse,
                                                     String userName, String appId, String authType, String transType,
                                                     String opType, DeviceDetails deviceDetails, String mobile, String rf1, String rf2) {
        // This stays null unless persistence succeeds. Every path that skips persistence ends by
        // throwing, so the result built at the end always carries a request.
        DeregisterationRequest deregisterationRequest = null;

        ///
        // validate the reg response before storing the details
        ///
        logger.info("Validating registration response.");
        // A RegistrationResponseValidator for the REG operation. The facet ids loaded on the next
        // line must be in place before validate runs.
        Validator registrationResponseValidator = new RegistrationResponseValidator(
                serverConfig, Constants.Operation.REG, appId);

        // load the facet ids from config before the validation
        loadFacetIds(appId);
        // Response validation is skipped when the pending count is 2 or more, or when the current
        // request matched a special code. The replay and extension checks below use the same gate.
        if (getServerConfig().getPendingCount() < 2 &&
                !RequestLogContext.current().isSpecialCodeMatched()) {
            registrationResponseValidator.validate(registrationResponse);
        }
        logger.info("Validation completed for registration response.");

        ServerData operationServerData = registrationResponse.getOperationHeader().getServerData();

        if (getServerConfig().getPendingCount() < 2
                && !RequestLogContext.current().isSpecialCodeMatched()) {
            // This replay check is applied to the server data that the server sent in the request
            // and the client echoed back.
            checkReplayAttack(operationServerData);
        }
        List registrationResponseExtensionList = registrationResponse.getOperationHeader().getExtensions();
        if (getServerConfig().getPendingCount() < 2 && !RequestLogContext.current().isSpecialCodeMatched()) {
            checkExtensions(registrationResponseExtensionList);
        }
        // The TLS data check runs whatever the pending count or special-code state.
        checkTlsData(registrationResponse.getFinalChallengeParams().getTLSData());

        //get policy name
        String policyName = operationServerData.getPolicyName();
        String custNo = operationServerData.getUserName();

        List<RegistrationAssertion> registrationAssertions = registrationResponse.getAssertions();
        // failRegistration always throws, so the loop below never sees a null or empty assertion
        // list.
        if (registrationAssertions == null || registrationAssertions.isEmpty()) {
            failRegistration("No assertion found in the registration response for user[" + custNo + "], policy[" + policyName + "].");
        }

        // The connection is opened only after the policy check passes. It stays null on earlier
        // failures, and closing happens in finally either way.
        Connection connection = null;
        List<Authenticator> authenticatorList;
        try {
            Map<String, AuthenticatorSpec> authenticatorSpecs = new HashMap<String, AuthenticatorSpec>();
            authenticatorList = new ArrayList<Authenticator>();
            // Each assertion is handled on its own. A failure inside the inner try is logged and
            // that assertion is skipped, so the others can still register.
            for (RegistrationAssertion assertion : registrationAssertions) {
                // uvi
                String uvi = Convert.toBase64(assertion.getAuthenticatorResponse().getKRD().getUvi());
                // This decode runs outside the inner try. A missing authenticator response or KRD
                // here therefore aborts the whole registration through the outer catch instead of
                // skipping one assertion.
                logger.debug("uvi:" + uvi);
                // use try catch block for each authenticator instead of
                // whole block

                AuthenticatorSpec authenticatorSpec = null;
                Authenticator authenticator = null;
                String aaid = null;
                try {
                    aaid = assertion.getAuthenticatorResponse().getKRD().getAAID();
                    // A null AAID gives a null spec, which raises MetadataNotFoundException. The
                    // catch below logs it and skips the assertion.
                    authenticatorSpec = aaid == null ? null : getAuthenticatorSpec(aaid);
                    if (authenticatorSpec == null) {
                        logger.error("Could not locate metadata for AAID[{}]", aaid);
                        throw new MetadataNotFoundException(UAFErrorCode.DB_QUERY_METADATA_FAILED, "Could not locate metadata for AAID[" + aaid + "]");
                    }
                    authenticator = createAuthenticator(registrationResponse,
                            assertion, authenticatorSpec, userName, custNo,
                            appId, deviceDetails.getDeviceID(), authType,
                            transType);
                    // setting mobile,rf1,rf2 to authenticatorobj's info
                    authenticator.setMobile(mobile);
                    authenticator.setRf1(rf1);
                    authenticator.setRf2(rf2);
                } catch (Exception ex) {
                    logger.error("Registration assertion failed for AAID[{}]",
                            aaid, ex);
                    // A skipped assertion adds nothing to either collection, so the list and the
                    // spec map stay consistent.
                    continue;
                }
                if (authenticator != null) {
                    authenticatorList.add(authenticator);
                    // The map is keyed by the AAID string from the KRD. At save time it is read
                    // back with the spec's formatted AAID, so a lookup finds the entry only when
                    // the two strings are equal.
                    authenticatorSpecs.put(aaid, authenticatorSpec);
                }
            }

            if (authenticatorList != null && !authenticatorList.isEmpty()) {
                // This call removes from authenticatorList, in place, every authenticator the
                // policy does not match. It throws when the evaluator returns no matches at all.
                // The policy is looked up by authType, appId and transType.
                verifyAssertionsAgainstPolicy(authenticatorList,
                        registrationAssertions, authenticatorSpecs,
                        policyManager.findPolicy(authType, appId, transType), userName,
                        appId, deviceDetails.getDeviceID(), authType, transType);

                ///
                // Persist the registered authenticators
                ///
                connection = DbConnections.getConnectionWithAutoCommit(false);
                try {
                    // each username，appID，authType，transType count's limit check
                    recordRegistrationCount(authenticatorList.size(), userName, appId, connection);
                } catch (RegistrationFailedException e) {
                    throw e;
                }
                // Each authenticator is saved with its spec. The device row is written once per
                // authenticator.
                for (Authenticator authenticator : authenticatorList) {
                    logger.info(
                            "Saving successfully policy verified authenticator with AAID : {}",
                            authenticator.getAAID());
                    saveAuthenticator(authenticator,
                            authenticatorSpecs.get(authenticator.getAAID().format()), opType, connection);

                    // reset the deviceDetails info
                    deviceDetails.setAppID(appId);
                    deviceDetails.setUserName(userName);
                    deviceDetails.setAuthType(authType);
                    deviceDetails.setTransType(transType);
                    deviceDetails.setStatus(Constants.AuthenticatorStatus.ACTIVE.getStatus());
                    saveDeviceDetails(deviceDetails, opType, connection);
                }
                // This runs after the saves, on the same connection. For the single-registration
                // op type, saveAuthenticator has first called disableAuthenticators for the same
                // user, app, auth type and trans type.
                deregisterationRequest = buildDeregistrationRequest(userName, appId, deviceDetails.getDeviceID(), authType, transType, connection);

                // The commit makes every write above visible at once.
                connection.commit();
                // replace uaf app-id
                if (serverConfig.hasAppIdPlaceholder(appId) && null != deregisterationRequest) {
                    replaceAppId(deregisterationRequest, appId);
                }
            } else {
                // Reached when every assertion was skipped. The message counts all the assertions
                // received.
                failRegistration("Failed to validate [" + registrationAssertions.size() + "] registration assertion(s).");
            }
            return buildRegistrationResult(deregisterationRequest, authenticatorList);
        }catch (SQLException e) {
            logger.error("Failed to  connect to database, ", e);
            throw new DbProcessorException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, "Failed to connect to database", e);
        } catch (Exception e) {
            logger.error(e);
            throw new RegistrationFailedException(e);
        } finally {
            // Runs on success and on failure. The connection may still be null here.
            JdbcCloser.closeConnection(connection);
        }
    }

    /**
     * The result holds only the deregistration request. The authenticator list parameter is not
     * read.
     */
    protected UAFRegFinishResultBean buildRegistrationResult(DeregisterationRequest deregisterationRequest, List<Authenticator> authenticatorList) {
        UAFRegFinishResultBean result = new UAFRegFinishResultBean();
        result.setDeregisterationRequest(deregisterationRequest);
        return result;
    }

    /**
     * Create a new <tt>Authenticator</tt> object that is blank. This will be
     * populated inside this method, and after the assertion is validated, the
     * object is returned.
     *
     * @param registrationResponse registration response from UAF Client
     * @param assertionObject      assertion object
     * @param authenticatorSpec    metadata
     * @param userName             user name
     * @param custNo               customer number
     * @param appId                App ID
     * @param deviceId             device Id
     * @param authType             auth type
     * @param transType            trans type
     * @return an Authenticator created for the registration
     */
    @SneakyThrows
    protected Authenticator createAuthenticator(
            RegistrationResponse registrationResponse,
            RegistrationAssertion assertionObject,
            AuthenticatorSpec authenticatorSpec, String userName,
            String custNo, String appId, String deviceId,
            String authType, String transType) {
        ///
        // Load validators from config and validate the register assertion
        logger.info("Validating Registration Assertion.");
        // The validator checks the assertion using the metadata spec and the Base64 final
        // challenge params of the response.
        RegistrationAssertionValidator registrationAssertionValidator = new RegistrationAssertionValidator(
                authenticatorSpec, registrationResponse.getFCPBase64());
        // This gate uses a threshold of 3, unlike the threshold of 2 in finishRegistration. With a
        // pending count of exactly 2, the response checks are skipped but the assertion and
        // attestation checks here still run.
        if (getServerConfig().getPendingCount() < 3 && !RequestLogContext.current().isSpecialCodeMatched()) {
            registrationAssertionValidator.validate(assertionObject);
        }
        logger.info("Validation completed for Registration Assertion.");

        ///
        // Extract the data from the assertion.
        AAID aaid = authenticatorSpec.getAAID();
        logger.info("AAID[{}]", aaid);

        String assertScheme = assertionObject.getKeyRegistrationDataScheme();
        logger.info("Assertion Scheme[{}]", assertScheme);

        ASMRegResponse asmResponse = assertionObject
                .getAuthenticatorResponse();
        KeyRegistrationData krd = asmResponse.getKRD();
        List<Certificate> certs = asmResponse.getAttestationCerts();
        byte[] signature = asmResponse.getSignature();
        byte[] krdBytes = krd.getReceivedKRDBytes();

        // An empty anonymous subclass supplies the TLV builder. The signed data is the received
        // KRD bytes wrapped in a single segment tagged as UAFV1 KRD.
        TLVType2 tlvType2 = new TLVType2() {
        };
        tlvType2.addTLVSegment(Constants.UAFV1AssertionTag.TAG_UAFV1_KRD
                .getTagValue(), krdBytes);
        byte[] assertionBytes = tlvType2.getTLVBytes();

        ///
        // validate the attestation when the attestation type is basic full
        if (getServerConfig().getPendingCount() < 3 && !RequestLogContext.current().isSpecialCodeMatched()) {
            // Basic full attestation requires root certificates in the metadata. The certificate
            // chain is validated first, and then the signature is checked against the first
            // attestation certificate.
            if (asmResponse.getAttestationType().equals(Constants.AttestationType.ATTESTATION_BASIC_FULL)) {
                if (authenticatorSpec.getRootCertificates() != null
                        && !authenticatorSpec.getRootCertificates().isEmpty()
                        ) {

                    validateCertificate(certs, authenticatorSpec,
                            aaid.format());

                    logger.info("Successfully validated the attestation certificate for AAID["
                            + aaid + "]");

                    // sign algorithm 7 is verified as sign algorithm 1
                    int signAlg = krd.getSignAlgorithm();
                    logger.info("Reg signalg value" + signAlg);
                    // Only the algorithm value passed to validateSignature is remapped. An SM2 KRD
                    // is checked as SECP256R1 ECDSA SHA256 raw, and the KRD itself is not changed.
                    if (krd.getSignAlgorithm() == CryptoConstants.UAFAlgSign.UAF_ALG_SIGN_SM2.getSuite()) {
                        signAlg = CryptoConstants.UAFAlgSign.UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW.getSuite();
                    }
                    validateSignature(signAlg, certs.get(0), assertionBytes,
                            signature);
                    logger.info("Successfully validated the attestation signature for AAID["
                            + aaid + "]");
                } else {
                    failRegistration("Attestation verification failed, root certificate not found in metadata for ["
                            + asmResponse.getAttestationType().getName() + "]");
                }
            } else if (asmResponse.getAttestationType().equals(Constants.AttestationType.ATTESTATION_BASIC_SURROGATE)) {
                if (authenticatorSpec.getRootCertificates() != null
                        && !authenticatorSpec.getRootCertificates().isEmpty()
                        ) {
                    failRegistration("Surrogate Basic Attestation is not supported when metadata has root certificate for AAID["
                            + authenticatorSpec.getAAID() + "]");
                } else {
                    byte[] wPublicKey = krd.getPubKey();
                    validateKeySignature(krd.getKeyFormat(), wPublicKey,
                            krd.getSignAlgorithm(), assertionBytes, signature);
                    logger.info("Successfully validated the attestation signature for AAID["
                            + aaid + "]");
                }
            } else {
                // Any attestation type other than basic full or basic surrogate ends the
                // registration.
                failRegistration("AttestationType["
                        + asmResponse.getAttestationType()
                        + "] not supported");

            }

            logger.info(
                    "Attestation Signature validated successfully for AAID[{}], and username[{}]",
                    aaid, custNo);
        }
        // Assertion extensions are checked even when the gate above skips attestation.
        List extensions = assertionObject.getExtensions();
        if (extensions != null && !extensions.isEmpty()) {
            checkExtensions(extensions);
        }
        Authenticator authenticator = new Authenticator()
                .withAAID(aaid).withKeyID(new KeyID().withId(krd.getKeyID()))
                .withKeyFormat(krd.getKeyFormat())
                .withAuthenticatorVersion(krd.getAuthenticatorVersion());

        // Each registration gets a freshly generated id. The status is taken from the response's
        // registration status and not set to a constant.
        authenticator.setID(IdGenerator.generateId());
        authenticator.setAppID(appId);
        authenticator.setDeviceID(deviceId);
        authenticator.setAuthType(authType);
        authenticator.setTransType(transType);
        authenticator.setPubKey(Convert.toBase64(krd.getPubKey()));
        authenticator.setStatus(registrationResponse.getRegistrationStatus()
                .getStatus());
        authenticator.setCustNo(custNo);
        authenticator.setUserName(userName);
        authenticator.setMetadata(authenticatorSpec);
        authenticator.setRegCounter(krd.getRegisterCounter());
        // At most one PNG characteristic is kept, the first one. When the assertion has none, an
        // empty list is stored.
        List tcDisplayPNGCharacteristicsDescriptorList = new ArrayList();
        List tcDisplayPNGCharacteristics = assertionObject
                .getTcDisplayPNGCharacteristics();
        if (null != tcDisplayPNGCharacteristics
                && tcDisplayPNGCharacteristics.size() > 0) {
            tcDisplayPNGCharacteristicsDescriptorList
                    .add(tcDisplayPNGCharacteristics.get(0));
        }
        authenticator
                .setPngCharacteristics(tcDisplayPNGCharacteristicsDescriptorList);
        // UVI存放于KRD
        byte[] uviByteArray = krd.getUvi();
        // 如果是GesturePrint
        if (authType.equals(Constants.AuthType.GESTUREPRINT.getAuthType())
                && null == uviByteArray) {
            // "PROTOCOL_UVI_NOT_NONE":"当Authenticator为GesturePrint时，UVI另存于KRD；若不存入，则注册流程报错"
            throw new RegistrationException(
                    UAFErrorCode.PROTOCOL_UVI_NOT_NONE);
        }
        // The UVI is stored only when it is present and non-empty. A GesturePrint KRD with an
        // empty array passes the null check above but leaves uvi and uvs unset.
        if (uviByteArray != null && uviByteArray.length > 0) {
            // uvi
            if (authType.equals(Constants.AuthType.GESTUREPRINT
                    .getAuthType())) {
                // The AES key is derived from the server challenge. The challenge is
                // Base64-encoded, its string bytes are hashed with SHA-256, and the first 16 of
                // the 32 digest bytes become the key passed to decryptAes256.
                byte[] encodedChallenge = Convert.toBase64(
                        registrationResponse.getOperationHeader()
                                .getServerData().getChallenge())
                        .getBytes();
                byte[] aesKey = CryUtil.getSha256(encodedChallenge);
                byte[] decryptUvi = CryUtil
                        .decryptAes256(uviByteArray,
                                Arrays.copyOf(aesKey, 16));
                // For GesturePrint, uvi holds the decrypted value. Other auth types store the raw
                // bytes in Base64.
                authenticator.setUvi(Convert.toBase64(decryptUvi));
            } else {
                authenticator.setUvi(Convert.toBase64(uviByteArray));
            }
            // uvs always holds the raw KRD bytes in Base64, so for GesturePrint it holds the
            // still-encrypted form and differs from uvi.
            List<String> uvs = new ArrayList<String>();
            uvs.add(Convert.toBase64(uviByteArray));
            authenticator.setUvs(uvs);
        }
        return authenticator;
    }

    /**
     * Writes one authenticator through the caller's connection. It rejects a missing spec, or a
     * spec whose AAID differs from the authenticator's when compared ignoring case.
     */
    protected Authenticator saveAuthenticator(Authenticator authenticator, AuthenticatorSpec authenticatorSpec, String opType, Connection connection) {
        if (authenticatorSpec == null) {
            logger.error("Authenticator Spec cannot be NULL for AAID[{}]", authenticator.getAAID());
            throw new RegistrationFailedException(
                    "Authenticator Spec cannot be NULL for AAID[" + authenticator.getAAID() + "]");
        }
        if (!authenticator.getAAID().format().equalsIgnoreCase(
                authenticatorSpec.getAAID().format())) {
            throw new RegistrationFailedException(
                    "Illegal state, AAID mismatch. Cannot save the assertion with AAID: "
                            + authenticator.getAAID().format());
        }
        authenticator.setMetadata(authenticatorSpec);
        AuthenticatorStore authenticatorStore = ProcessorProvider.createAuthenticatorStore(connection);

        // For the single-registration op type, the user's authenticators for this app, auth type
        // and trans type are disabled before the add, so the new row is not among them.
        if (Constants.OPType.REGIST_SIGNLE.getOpType().equals(opType)) {
            authenticatorStore.disableAuthenticators(authenticator.getUserName(), authenticator.getAppID(), authenticator.getAuthType(), authenticator.getTransType());
        }

        authenticatorStore.addAuthenticator(authenticator);
        return authenticator;
    }

    /**
     * Saves the device row in three steps. For the single-registration op type, matching rows for
     * the user, app, auth type and trans type are removed first. Then a lookup by app, user,
     * device, auth type and trans type decides between reactivating an existing row and inserting
     * a new one.
     */
    protected void saveDeviceDetails(DeviceDetails deviceDetails, String opType, Connection connection) {
        DeviceDetailsDao deviceDetailsDao = ProcessorProvider.createDeviceDetailsDao(connection);
        if (Constants.OPType.REGIST_SIGNLE.getOpType().equals(opType)) {
            deviceDetailsDao.removeDevice(deviceDetails.getUserName(), deviceDetails.getAppID(), deviceDetails.getAuthType(), deviceDetails.getTransType());
        }

        DeviceDetails deviceDetails2 = deviceDetailsDao.findDevice(deviceDetails.getAppID(),
                deviceDetails.getUserName(), deviceDetails.getDeviceID(), deviceDetails.getAuthType(),
                deviceDetails.getTransType());
        // An existing row only gets its status set to ACTIVE and updated. Its other stored fields
        // are not replaced by the incoming details.
        if (deviceDetails2 != null) {
            deviceDetails2.setStatus(Constants.AuthenticatorStatus.ACTIVE.getStatus());
            deviceDetailsDao.updateDeviceStatus(deviceDetails2);
        } else {
            deviceDetailsDao.insertDevice(deviceDetails);
        }
    }

    /**
     * Given a list of registration assertions, and a corresponding map of
     * AAID's to authenticator specs, and a policy, remove the authenticators
     * whose assertions are not matched against the policy.
     *
     * @param authenticatorList        authenticator list
     * @param registrationAssertions   registration assertions
     * @param authenticatorSpecMap     authenticator specifications map
     * @param policy                   policy which will be used for verification
     * @param userName                 user name
     * @param appId                    App ID
     * @param deviceId                 device Id
     * @param authType                 auth type
     * @param transType                trans type
     */
    @SneakyThrows
    protected void verifyAssertionsAgainstPolicy(List<Authenticator> authenticatorList,
                                                 List<RegistrationAssertion> registrationAssertions,
                                                 Map<String, AuthenticatorSpec> authenticatorSpecMap,
                                                 Policy policy, String userName, String appId, String deviceId, String authType, String transType) {
        // The user's existing registrations are appended to the policy as disallowed criteria.
        // This mutates the Policy object that was passed in.
        List<MatchCriteria> matchCriterias = getExistingMatchCriteria(
                userName, appId, deviceId, authType, transType);
        if (matchCriterias != null) {
            logger.info("There are existing registration for the user : {}",
                    userName);
            policy.appendDisallowed(matchCriterias);
        }
        // The evaluator returns the assertions that satisfy the policy. A null result means none
        // did and raises a policy validation failure.
        List<RegistrationAssertion> registrationAssertionList = PolicyEvaluator
                .verifyRegistration(registrationAssertions,
                        authenticatorSpecMap, policy);
        List<String> aaidList = null;
        if (registrationAssertionList == null){
            logger.error("No assertions were matched against the policy[{}]",
                    policy.getPolicyName());
            throw new PolicyVerificationException(UAFErrorCode.PROTOCOL_POLICY_VALIDATION_FAILED);
        } else {
            aaidList = new ArrayList<String>();
            for (RegistrationAssertion ra : registrationAssertionList) {
                aaidList.add(ra.getAuthenticatorResponse().getKRD().getAAID());
            }
        }
        // Authenticators are kept by formatted AAID. For example, if the matched KRD AAIDs are [A]
        // and the list holds A and B, B is removed and logged.
        Iterator<Authenticator> authenticatorIterator = authenticatorList.iterator();
        while (authenticatorIterator.hasNext()) {
            Authenticator authenticator = authenticatorIterator.next();
            if (aaidList.contains(authenticator.getAAID().format())) {
                logger.info("Success in policy verification for AAID : {}",
                        authenticator.getAAID().format());
            } else {
                authenticatorIterator.remove();
                logger.error("Failed in policy verification for AAID : {}."
                        + "Removing from the list.",
                        authenticator.getAAID().format());

            }
        }
    }

    /**
     * Logs the failure message and fails the registration.
     *
     * @param message
     *            failure message
     */
    protected void failRegistration(String message) {
        // This always throws, so no code after a call to it runs.
        logger.error(message);
        throw new RegistrationFailedException(message);
    }

    /**
     * Retrieve the list of currently registered authenticators for a user, and
     * then return the information as <tt>MatchCriteria</tt> elements. This is
     * used by the policy verification process.
     *
     * @param userName  user name
     * @param appId     App ID
     * @param deviceId  device Id
     * @param authType  auth type
     * @param transType trans type
     *
     * @return List<MatchCriteria> the information of authenticator
     */
    protected List<MatchCriteria> getExistingMatchCriteria(String userName,
                                                         String appId, String deviceId, String authType,
                                                         String transType) {
        logger.info("getMCListForAlreadyRegistered [username=" + userName);
        // The registered authenticators are looked up by user, app, device, auth type and trans
        // type, then converted to match criteria for the policy.
        Set<Authenticator> registeredAuthenticators = findRegisteredAuthenticators(
                userName, appId, deviceId, authType, transType);

        return PolicyNormalizer.toMatchCriteria(registeredAuthenticators);
    }

    /**
     * @param usernameValue 用户名
     * @param appID         appID
     * @param assertionCnt  认证器注册数量
     */
    private void recordRegistrationCount(int assertionCnt, String usernameValue, String appID, Connection connection) {
        // Rejects a null or empty user name before any database read.
        if (Strings.isNullOrEmpty(usernameValue)) {
            logger.error("username can not be empty for registration operation.");
            throw new RegistrationFailedException(
                    "username can not be empty for registration operation.");
        }
        AuthenticatorStore authenticatorStore = ProcessorProvider.createAuthenticatorStore(connection);
        // The current count is taken per user name and app id only.
        int currentCnt = authenticatorStore.countAuthenticatorsByUser(usernameValue, appID);
        int maxAuthCount = getServerConfig().getMaxRegAuthenticatorsCount();
        AuthenticatorLimitChecker authenticatorLimitChecker = new AuthenticatorLimitChecker();
        // Passes the current count, the batch size and the configured maximum to the checker. A
        // RegistrationFailedException thrown from here propagates, and the caller wraps it.
        authenticatorLimitChecker.checkRegistrationLimit(currentCnt, assertionCnt, maxAuthCount, usernameValue);
    }
}
