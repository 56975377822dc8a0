package com.ixdario.uaf.remote.auth.processor;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.TLVType2;
import com.ixdario.uaf.crypto.CertUtil;
import com.ixdario.uaf.crypto.sm.SM2Utils;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.dao.authenticator.AuthenticatorStore;
import com.ixdario.uaf.policy2.PolicyEvaluator;
import com.ixdario.uaf.policy2.PolicyNormalizer;
import com.ixdario.uaf.policy2.PolicyVerificationException;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.RegistrationFinishProcessor;
import com.ixdario.uaf.protocol.v1.processor.exception.CertificateValidationException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AAID;
import com.ixdario.uaf.protocol.v1.schema.ASMRegResponse;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.CertificateBean;
import com.ixdario.uaf.protocol.v1.schema.DeregisterationRequest;
import com.ixdario.uaf.protocol.v1.schema.ExtBean;
import com.ixdario.uaf.protocol.v1.schema.Extension;
import com.ixdario.uaf.protocol.v1.schema.KeyID;
import com.ixdario.uaf.protocol.v1.schema.KeyRegistrationData;
import com.ixdario.uaf.protocol.v1.schema.MatchCriteria;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.RegistrationAssertion;
import com.ixdario.uaf.protocol.v1.schema.RegistrationResponse;
import com.ixdario.uaf.protocol.v1.schema.ServerChallenge;
import com.ixdario.uaf.protocol.v1.schema.UAFRegFinishResultBean;
import com.ixdario.uaf.protocol.v1.schema.UpdateAuthRequest;
import com.ixdario.uaf.protocol.v1.registration.RegistrationAssertionValidator;
import com.ixdario.uaf.protocol.v1.registration.RegistrationException;
import com.ixdario.uaf.remote.plugin.AuthServicePluginManager;
import com.ixdario.uaf.server.RequestLogContext;
import com.ixdario.uas.plugin.caservice.CertServicePlugin;
import com.ixdario.uas.plugin.caservice.bean.CertBean;
import com.ixdario.uas.plugin.caservice.bean.P10Bean;
import com.ixdario.util.Convert;
import com.ixdario.util.CryUtil;
import com.ixdario.util.IdGenerator;
import com.ixdario.util.TextUtil;
import com.google.gson.Gson;
import com.google.inject.Inject;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finishes UAF registration by overriding steps of RegistrationFinishProcessor.
 * createAuthenticator validates the assertion and, under the same condition, checks the device
 * certificate chain and the SM2 signature over the key registration data. It then has a
 * certificate plugin issue a certificate from the client's P10 data and builds the Authenticator
 * with an attached CertificateBean. verifyAssertionsAgainstPolicy disallows existing
 * registrations, evaluates the assertions and drops every authenticator whose AAID was not
 * accepted. saveAuthenticator stores the authenticator through the parent and then the
 * certificate, and saveCertificate assigns a registration counter under a distributed lock and
 * enforces a configured maximum. buildRegistrationResult answers with an update request that
 * carries a new challenge, a policy for the first authenticator's key, and a cert extension.
 */
public class RegistrationProcessor extends RegistrationFinishProcessor {
    private static final Logger logger = LogManager.getLogger(RegistrationProcessor.class);
    /**
     * Guice injects this through setServiceManager; createAuthenticator uses it to get the
     * certificate plugin, so it must be set before registration runs.
     */
    AuthServicePluginManager pluginManager;

    @Inject
    public void setServiceManager(AuthServicePluginManager serviceManager) {
        this.pluginManager = serviceManager;
    }

    /**
     * Method createAuthenticator.
     * 
     * @param rsp RegistrationResponse
     * @param assertion RegistrationAssertion
     * @param spec AuthenticatorSpec
     * @param userName String
     * @param custNo String
     * @param appId String
     * @param deviceId String
     * @param authType String
     * @param transType String
     * @return Authenticator
     * @see com.ixdario.uaf.protocol.v1.processor.RegistrationFinishProcessor#createAuthenticator(RegistrationResponse, RegistrationAssertion, AuthenticatorSpec, String, String, String, String, String, String)
     */
    @Override
    @SneakyThrows
    protected Authenticator createAuthenticator(RegistrationResponse rsp, RegistrationAssertion assertion,
            AuthenticatorSpec spec, String userName, String custNo, String appId, String deviceId, String authType, String transType) {
        logger.info("Validating Registration Assertion.");
        // The auth type is written into the spec before the validator is built from it and before
        // the spec is stored as the authenticator's metadata below.
        spec.setAuthType(authType);
        RegistrationAssertionValidator rav =
                new RegistrationAssertionValidator(spec, rsp.getFCPBase64());
        // Assertion validation runs only while the configured pending count is below 3 and the
        // current request log context reports no special code match; otherwise it is skipped, and
        // the next log line still reports completion.
        if (getServerConfig().getPendingCount() < 3
                && !RequestLogContext.current().isSpecialCodeMatched()) {
            rav.validate(assertion);
        }
        logger.info("Validation completed for Registration Assertion.");

        AAID aaid = spec.getAAID();
        logger.info("AAID[{}]", aaid);

        String scheme = assertion.getKeyRegistrationDataScheme();
        logger.info("Assertion Scheme[{}]", scheme);

        ASMRegResponse resp = assertion.getAuthenticatorResponse();
        KeyRegistrationData krd = resp.getKRD();
        resp.getAttestationCerts();
        // The same condition gates the certificate and signature checks, and each failing check
        // throws CertificateValidationException with VALIDATE_CACERTIFICATE_FAILED, so the error
        // code alone does not show which check failed.
        if (getServerConfig().getPendingCount() < 3
                && !RequestLogContext.current().isSpecialCodeMatched()) {
            // The root certificate is the Base64-decoded value from the authenticator spec, and
            // the device certificate from the response must then validate against it as a
            // second-level certificate.
            byte[] rootCert = Convert.fromBase64(spec.getAttestationRootCertificatesStr());
            boolean validResult = CertUtil.validateRootCertificate(rootCert);
            if (!validResult) {
                throw new CertificateValidationException(UAFErrorCode.VALIDATE_CACERTIFICATE_FAILED);
            }
            byte[] deviceCert = resp.getDevieceCert();
            validResult = CertUtil.validateSecondLevelCertificate(deviceCert, rootCert);
            if (!validResult) {
                throw new CertificateValidationException(UAFErrorCode.VALIDATE_CACERTIFICATE_FAILED);
            }

            byte[] deviceSign = resp.getSignature();
            byte[] krdBytes = krd.getReceivedKRDBytes();
            // The signature is checked over the received KRD bytes wrapped as one TLV segment with
            // tag 0x5502, not over the raw KRD bytes, so the signer must have used that same
            // encoding.
            TLVType2 tlvType2 = new TLVType2() {
            };
            tlvType2.addTLVSegment((short) 0x5502, krdBytes);
            byte[] tlvBytes = tlvType2.getTLVBytes();

            // The verifying key comes from the device certificate that was just validated.
            byte[] deviceAppPublicKey = CertUtil.getPublicKey(deviceCert);

            validResult = SM2Utils.verifySignRaw(deviceAppPublicKey, tlvBytes, deviceSign);
            if (!validResult) {
                throw new CertificateValidationException(UAFErrorCode.VALIDATE_CACERTIFICATE_FAILED);
            }
        }

        // create cert extension
        CertServicePlugin certServePlugin =
                pluginManager.getCertServicePlugin(aaid.toString(), authType);
        // The certificate plugin, chosen by AAID and auth type, issues a certificate from the
        // client's P10 bytes and the KRD's pre-auth code; if it returns null, no CertificateBean
        // is attached below.
        P10Bean p10Bean = new P10Bean();
        p10Bean.setP10(resp.getP10Bytes());
        p10Bean.setAuthCode(resp.getKRD().getPreAuthCode());
        CertBean certBean = certServePlugin.createCert(p10Bean);

        List<Extension> exts = assertion.getExtensions();
        // Extensions are checked only when the assertion carries a non-empty list.
        if (null != exts && !exts.isEmpty()) {
            checkExtensions(exts);
        }

        // Key ID, key format and authenticator version come straight from the KRD, while the AAID
        // comes from the spec.
        Authenticator result =
                new Authenticator().withAAID(aaid).withKeyID(new KeyID().withId(krd.getKeyID()))
                        .withKeyFormat(krd.getKeyFormat())
                        .withAuthenticatorVersion(krd.getAuthenticatorVersion());

        // The generated ID is reused below as the certificate's auth ID, which links the
        // certificate record to this authenticator.
        result.setID(IdGenerator.generateId());
        result.setAppID(appId);
        result.setDeviceID(deviceId);
        result.setAuthType(authType);
        result.setTransType(transType);
        result.setPubKey(Convert.toBase64(krd.getPubKey()));
        result.setStatus(rsp.getRegistrationStatus().getStatus());
        result.setCustNo(custNo);
        result.setUserName(userName);
        result.setMetadata(spec);
        result.setRegCounter(krd.getRegisterCounter());
        // Only the first transaction-confirmation PNG characteristic is kept; with none, an empty
        // list is stored.
        List pngList = new ArrayList<>();
        List tcList = assertion.getTcDisplayPNGCharacteristics();
        if (null != tcList && tcList.size() > 0) {
            pngList.add(tcList.get(0));
        }
        result.setPngCharacteristics(pngList);
        byte[] uvi = krd.getUvi();
        // For the gesture auth type a null UVI is rejected with PROTOCOL_UVI_NOT_NONE; an empty
        // array passes this check but is then skipped, leaving UVI and UVS unset.
        if (authType.equals(Constants.AuthType.GESTUREPRINT.getAuthType()) && null == uvi) {
            throw new RegistrationException(UAFErrorCode.PROTOCOL_UVI_NOT_NONE);
        }
        if (null != uvi && uvi.length > 0) {
            // Gesture UVIs are AES-decrypted before being stored, with a key derived from the
            // server challenge in this response's operation header.
            if (authType.equals(Constants.AuthType.GESTUREPRINT.getAuthType())) {
                // key: first 16 bytes of the hashed Base64 challenge
                byte[] decryptedUvi = CryUtil.decryptAes256(uvi,
                        Arrays.copyOf(CryUtil.getSha256(Convert.toBase64(rsp.getOperationHeader().getServerData()
                                .getChallenge()).getBytes()), 16));
                result.setUvi(Convert.toBase64(decryptedUvi));
            } else {
                result.setUvi(Convert.toBase64(uvi));
            }
            // The UVS list holds the UVI bytes as received, so for gestures it keeps the encrypted
            // form while the UVI field holds the decrypted one.
            List<String> uvList = new ArrayList<String>();
            uvList.add(Convert.toBase64(uvi));
            result.setUvs(uvList);
        }

        //set Create cert data into CertificateBean
        if (null != certBean) {
            // The counter starts at 0 here and is replaced in saveCertificate once the lock is
            // held; the tenant ID is filled from the app ID.
            CertificateBean certificateBean = new CertificateBean();
            certificateBean.setAuthId(result.getID());
            certificateBean.setCertId(certBean.getCertId());
            certificateBean.setCertText(certBean.getCertText());
            certificateBean.setCreates(new Timestamp(System.currentTimeMillis()));
            certificateBean.setCrtId(IdGenerator.generateId());
            certificateBean.setKeyId(result.getKeyID().toString());
            certificateBean.setRegCounter(0);
            certificateBean.setAaid(result.getAAID().format());
            certificateBean.setAuthType(result.getAuthType());
            certificateBean.setDeviceId(result.getDeviceID());
            certificateBean.setTenantId(result.getAppID());
            certificateBean.setTransType(result.getTransType());
            result.setCertificateBean(certificateBean);
        }
        return result;
    }

    /**
     * Method saveAuthenticator.
     * 
     * @param authenticator Authenticator
     * @param spec AuthenticatorSpec
     * @param userName String
     * @param connection Connection
     * @return Authenticator * @see com.ixdario.uaf.protocol.v1.processor.RegistrationFinishProcessor#saveAuthenticator(Authenticator, AuthenticatorSpec, String, Connection)
     */
    @Override
    protected Authenticator saveAuthenticator(Authenticator authenticator, AuthenticatorSpec spec,
            String userName, Connection connection) {
        // The parent saves the authenticator first, and then the certificate is saved on the same
        // connection; the certificate is taken from the argument, not from the returned authInfo.
        Authenticator authInfo =
                super.saveAuthenticator(authenticator, spec, userName, connection);
        saveCertificate(authenticator, connection);

        return authInfo;
    }

    /**
     * Method saveCertificate.
     * 
     * @param authenticator Authenticator
     * @param connection Connection
     * @return CertificateBean
     */
    @SneakyThrows
    protected CertificateBean saveCertificate(Authenticator authenticator, Connection connection) {
        // saveCertificate stores and returns the bean attached by createAuthenticator, after
        // filling in its counter and repeat flag.
        CertificateBean certBean = authenticator.getCertificateBean();
        AuthenticatorStore authenticatorStore = ProcessorProvider.createAuthenticatorStore(connection);

        /* 获取证书数目阈值 */
        String cacheKeyForCount = "uaf.cert.auth.info";
        String sqlIdForCount = "9803976fe6fe4a769ac1e2113b55bd7b";
        // The limit is read from the challenge store's Redis value; on a miss, the first
        // dictionary text for the fixed ID is loaded from the database and cached with an expiry
        // argument of 10 * 60.
        String authcountValue = getChallengeStoreService().getRedisValue(cacheKeyForCount);
        if (TextUtil.isBlank(authcountValue)) {
            List<String> list = ProcessorProvider.createConfigDao(connection).getDictTexts(sqlIdForCount);
            authcountValue = list.get(0);
            getChallengeStoreService().setRedisValue(cacheKeyForCount, 10 * 60, authcountValue);
        }

        String cartMaxCount = null;
        // The limit is used only when CryUtil.verifyData accepts the value, and it is the text
        // before the first '*', so a value starting 20* gives 20; a rejected value leaves
        // cartMaxCount null, and parseInt below then throws NumberFormatException.
        if (CryUtil.verifyData(authcountValue)) {
            String authCount[] = authcountValue.split("\\*");
            cartMaxCount = authCount[0];
        }
        logger.debug("cert count value:" + cartMaxCount);
        int certMaxCount = Integer.parseInt(cartMaxCount);

        // Every call uses the same lock key and request ID, so counter assignment and the insert
        // run under one shared lock.
        final String lockKey = "uaf.cert.lock";
        final String requestId = "requestId";
        final int expire = 100 * 1000;

        long startTime = System.currentTimeMillis();
        // Acquisition is retried every 50 ms for up to 5 seconds of wall-clock time, which gives
        // about 100 attempts; the expire value is passed to the lock call as is.
        long timeout = 5 * 1000;
        boolean updateFlag = false;
        while ((System.currentTimeMillis() - startTime) < timeout) {
            if (getChallengeStoreService().tryGetDistributedLock(lockKey, requestId, expire)) {
                try {
                    List<CertificateBean> certificateBeans =
                            authenticatorStore.getCertificatesByAaid(authenticator.getDeviceID(),
                                    authenticator.getAuthType());
                    // If the store has no certificate for this device ID and auth type, the
                    // counter is the total authenticator count plus one and the repeat flag is 0,
                    // so 41 authenticators give 42; otherwise the first existing certificate's
                    // counter is reused with flag 1.
                    if (certificateBeans == null || certificateBeans.isEmpty()) {
                        int nowCount = authenticatorStore.getAuthenticatorCount();
                        certBean.setRegCounter(nowCount + 1);
                        certBean.setIsRepeat("0");
                    } else {
                        int nowCount = certificateBeans.get(0).getRegCounter();
                        certBean.setRegCounter(nowCount);
                        certBean.setIsRepeat("1");
                    }

                    // The limit is inclusive: with a limit of 42, a counter of 42 is saved and 43
                    // throws CERT_COUNT_FAILED, and the finally block releases the lock either
                    // way.
                    if (certMaxCount < certBean.getRegCounter()) {
                        throw new CertificateValidationException(
                                UAFErrorCode.CERT_COUNT_FAILED);
                    } else {
                        authenticatorStore.saveCertificate(certBean);
                        updateFlag = true;
                    }
                } finally {
                    getChallengeStoreService().releaseDistributedLock(lockKey, requestId);
                }

                // The loop ends after the first acquisition, whatever the outcome; only running
                // out of time without the lock leaves updateFlag false.
                break;
            } else {
                try {
                    // An interruption is only printed, and the loop keeps retrying until the
                    // timeout.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        // This is reached only when the lock was never obtained within the timeout, and it is
        // reported as a certificate insert failure.
        if (!updateFlag) {
            throw new DbProcessorException(UAFErrorCode.DB_INSERT_CERTIFICATE_FAILED);
        }

        return certBean;
    }

    /**
     * Method verifyAssertionsAgainstPolicy.
     * 
     * @param rv List<Authenticator>
     * @param assertions List<RegistrationAssertion>
     * @param specMap Map<String,AuthenticatorSpec>
     * @param policy Policy
     * @param userName String
     * @param custNo String
     * @param appId String
     * @param deviceId String
     * @param authType String
     * @see com.ixdario.uaf.protocol.v1.processor.RegistrationFinishProcessor#verifyAssertionsAgainstPolicy(List<Authenticator>, List<RegistrationAssertion>, Map<String,AuthenticatorSpec>, Policy, String, String, String, String, String)
     */
    @Override
    @SneakyThrows
    protected void verifyAssertionsAgainstPolicy(List<Authenticator> rv,
            List<RegistrationAssertion> assertions, Map<String, AuthenticatorSpec> specMap,
            Policy policy, String userName, String custNo, String appId, String deviceId,
            String authType) {
        // Existing registrations for this user, customer, app, device and auth type are appended
        // to the passed policy's disallowed criteria, which changes that policy object.
        Set<Authenticator> existingAuthenticators =
                findRegisteredAuthenticators(userName, custNo, appId, deviceId, authType);
        if (null != existingAuthenticators) {
            logger.info("There are existing registration for the user : {}", userName);
            policy.appendDisallowed(PolicyNormalizer.toMatchCriteria(existingAuthenticators));

            // success even if exists;
        }
        List<RegistrationAssertion> acceptedAssertions =
                PolicyEvaluator.verifyRegistration(assertions, specMap, policy);
        // A null result from the evaluator means no assertion matched, and it fails the whole
        // registration.
        if (null == acceptedAssertions) {
            logger.error("No assertions were matched against the policy[{}]", policy.getPolicyName());
            throw new PolicyVerificationException(UAFErrorCode.PROTOCOL_POLICY_VALIDATION_FAILED);
        }

        // The AAID strings come from each accepted assertion's KRD and are compared with each
        // authenticator's formatted AAID.
        List<String> matchedAAIDs = new ArrayList<String>();
        for (RegistrationAssertion ra : acceptedAssertions) {
            matchedAAIDs.add(ra.getAuthenticatorResponse().getKRD().getAAID());
        }
        // rv is filtered in place through the iterator, so callers see only accepted
        // authenticators; an empty accepted list removes every entry.
        Iterator<Authenticator> it = rv.iterator();
        while (it.hasNext()) {
            Authenticator authInfo = it.next();
            if (matchedAAIDs.contains(authInfo.getAAID().format())) {
                logger.info("Success in policy verification for AAID : {}", authInfo.getAAID()
                        .format());
            } else {
                it.remove();
                logger.error("Failed in policy verification for AAID : {}.Removing from the list.",
                        authInfo.getAAID().format());
            }
        }
    }

    /**
     * Method buildRegistrationResult.
     * 
     * @param dreq DeregisterationRequest
     * @param rv List<Authenticator>
     * @return UAFRegFinishResultBean * @see com.ixdario.uaf.protocol.v1.processor.RegistrationFinishProcessor#buildRegistrationResult(DeregisterationRequest, List<Authenticator>)
     */
    @Override
    protected UAFRegFinishResultBean buildRegistrationResult(DeregisterationRequest dreq,
            List<Authenticator> rv) {
        UAFRegFinishResultBean rb = new UAFRegFinishResultBean();
        rb.setDeregisterationRequest(dreq);

        // Only the first authenticator is used, so rv must be non-empty, and that authenticator
        // must carry a CertificateBean, which createAuthenticator attaches only when the plugin
        // returned a certificate.
        Authenticator authInfo = rv.get(0);
        UpdateAuthRequest updateAuthRequest =
                GuiceUtil.getProcessorInjector().getInstance(UpdateAuthRequest.class);

        // A new 32-byte challenge is sent with the update request and also seeds the key for the
        // counter encryption below.
        byte[] challenge = generateRandomBytes(0x20);
        updateAuthRequest.getOperationHeader().setApplicationID(
                getServerConfig().getApplicationId(authInfo.getAppID()));
        updateAuthRequest.setServerChallenge(new ServerChallenge().withChallenge(challenge));

        // The returned policy accepts exactly one criteria set, naming only this authenticator's
        // key ID and AAID.
        Policy policy = new Policy();
        MatchCriteria mc = new MatchCriteria();
        mc.setKeyIDList(Collections.singletonList(authInfo.getKeyID()));
        mc.setAAID(Collections.singletonList(authInfo.getAAID()));
        policy.setAccepted(Collections.singletonList(Collections.singletonList(mc)));
        updateAuthRequest.setPolicy(policy);

        // The header's extension list is created when it is absent, so the cert extension can be
        // appended to it.
        List<Extension> exts = updateAuthRequest.getOperationHeader().getExtensions();
        if (null == exts) {
            exts = new ArrayList<Extension>();
            updateAuthRequest.getOperationHeader().setExtensions(exts);
        }

        Gson gson = UAFSchemaBuilder.getGson();

        // The key is the first 16 bytes of the SHA-256 of the new challenge, and the plaintext is
        // the counter as decimal text, so counter 42 encrypts the bytes of "42".
        byte[] secondChallenge = new byte[0x10];
        System.arraycopy(CryUtil.getSha256(challenge), 0, secondChallenge, 0, 0x10);
        byte[] encryptResult =
                CryUtil.encryptAes256(String.valueOf(authInfo.getCertificateBean().getRegCounter())
                        .getBytes(),
                        secondChallenge);

        ExtBean extBean = new ExtBean();
        extBean.setCertNo(Convert.toBase64(encryptResult));
        extBean.setCertPem(authInfo.getCertificateBean().getCertText());

        // The cert extension's data is the ExtBean serialized to JSON with the schema Gson and
        // then Base64-encoded; it carries the encrypted counter and the certificate text.
        Extension extension = new Extension();
        extension.setId("cert");
        extension.setData(Convert.toBase64(gson.toJson(extBean).getBytes()));
        exts.add(extension);

        rb.setUpdateAuthRequest(updateAuthRequest);
        return rb;
    }

}
