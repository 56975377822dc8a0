/*
 * Base class for UAF protocol processors. Guice fills in the collaborators through setter
 * injection: server config, policy provider, DB helper, secure random, crypto engine and challenge
 * store. The helpers read authenticator metadata and registrations from the database, checking the
 * cache first for specs and facet IDs. They also validate attestation chains and signatures
 * through the crypto engine, catch replayed challenges by storing each challenge, apply a policy's
 * accepted and disallowed lists, substitute app ID placeholders, and keep OOB info in the cache.
 * Each DB helper opens an auto-commit connection, runs one store query, wraps SQLException in
 * DbProcessorException and closes the connection in finally.
 */
package com.ixdario.uaf.protocol.v1.processor;

import com.ixdario.challenge.store.CacheChallengeStore;
import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.challenge.store.ChallengeStoreException;
import com.ixdario.uaf.crypto.CryptoEngine;
import com.ixdario.uaf.crypto.spi.support.CertificateValidator;
import com.ixdario.uaf.dao.authenticator.AuthenticatorStore;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorFactory;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.policy.PolicyProvider;
import com.ixdario.uaf.server.ServerConfig;
import org.apache.commons.lang3.StringUtils;
import com.ixdario.util.support.JdbcCloser;
import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeData;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceProvider;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.exception.CertificateValidationException;
import com.ixdario.uaf.protocol.v1.processor.exception.PossibleReplayAttackException;
import com.ixdario.uaf.protocol.v1.processor.exception.SignatureValidationException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AAID;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationRequest;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.DeregisterationRequest;
import com.ixdario.uaf.protocol.v1.schema.Extension;
import com.ixdario.uaf.protocol.v1.schema.MatchCriteria;
import com.ixdario.uaf.protocol.v1.schema.OOBInfo;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.RegistrationRequest;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.uaf.protocol.v1.schema.TLSData;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.inject.Inject;

import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This Class provides basic implementation for creating Challenges and validating & processing responses from the client.
 *
 */

public class ProtocolProcessorBase
{
    private static final Logger logger = LogManager.getLogger(ProtocolProcessorBase.class);

    protected DbConnections tempDBUtil = null;
    protected PolicyProvider policyManager = null;
    
    /**
     * Read by saveOobInfo for the cache TTL and written by loadFacetIds with the tenant's facet
     * list; it stays null until setServerConfig has run.
     */
    protected ServerConfig serverConfig = null;
    
    /**
     * Sole source for generateRandomBytes, so it must be injected before any random bytes are
     * requested.
     */
    private SecureRandom secureRandom = null;

    /**
     * Backs validateCertificate, which uses its attestation cert handler, and both signature
     * checks.
     */
    protected CryptoEngine cryptoEngine = null;

    /**
     * Injected store used for replay detection and OOB info; getAuthenticatorSpec and loadFacetIds
     * use a separate store obtained from UAFChallengeStoreServiceProvider instead of this field.
     */
    private ChallengeStore challengeStoreService = null;
    
    public ProtocolProcessorBase()
    {

    }

    @Inject
    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public ServerConfig getServerConfig(){
         return serverConfig;
    }
    
    @Inject
    private void setPolicyManager(PolicyProvider policyManager)
    {
        this.policyManager = policyManager;
    }
    
    @Inject
    private void setTempDBUtil(DbConnections tempDBUtil)
    {
        this.tempDBUtil = tempDBUtil;
    }
    
    @Inject
    private void setSecureRandom(SecureRandom secureRandom)
    {
        this.secureRandom = secureRandom;
    }

    @Inject
    public void setCryptoEngine(CryptoEngine aCryptoEngine) {
        cryptoEngine = aCryptoEngine;
    } // end of setCryptoEngine pmethod

    @Inject
    public void setUAFChallengeStoreService(ChallengeStore uafchallengeService) {
        challengeStoreService = uafchallengeService;
    }

    /**
     * Returns the challenge store service.
     */
    public ChallengeStore getChallengeStoreService() {
        return challengeStoreService;
    }

    /**
     * Fills a new array of exactly the requested length from the injected SecureRandom, so 32
     * yields 32 random bytes and 0 yields an empty array; a negative length throws
     * NegativeArraySizeException.
     */
    protected byte[] generateRandomBytes(int bytesLength)
	{
        byte[] result = new byte[bytesLength];
        secureRandom.nextBytes(result);
        
        return result;
	}

    @SneakyThrows
    public AuthenticatorSpec getAuthenticatorSpec(String aaid)
    {
        logger.debug("getAuthenticatorSpec:aaid[{}]", aaid);
        AuthenticatorSpec result = null;
        Connection connection = null;
        String jsonData = "", metadataid = "", cachedAaid = "", description = "", status = "";

        try
        {
            final UAFChallengeStoreServiceProvider challengeStoreServiceProvider =
                    GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class);
            
            // The cache key is the spec prefix constant with the AAID appended directly, with no
            // separator added.
            String keyID = Constants.UAP_SPEC_AAID + aaid;

            String fields[] = new String[]{"json_data", "metadata_id", "aaid", "description", "status"};
            // The five values are read by position, so the order of the fields array must match
            // the indexes used below; a shorter list would throw and end up in the catch below.
            List<String> cachedValues = challengeStoreServiceProvider.get().getvalue(keyID, fields);
             jsonData = cachedValues.get(0);
             metadataid = cachedValues.get(1);
             cachedAaid = cachedValues.get(2);
             description = cachedValues.get(3);
             status = cachedValues.get(4);
            // A single missing or empty field counts as a cache miss for the whole spec, and the
            // spec is then read from the database.
            if (StringUtils.isEmpty(jsonData)
                    || StringUtils.isEmpty(metadataid)
                    || StringUtils.isEmpty(cachedAaid)
                    || StringUtils.isEmpty(description)
                    || StringUtils.isEmpty(status))
            {
                connection = DbConnections.getConnectionWithAutoCommit(true);
                result = ProcessorProvider.createAuthenticatorSpecStore(connection).getSpecByAaid(aaid);
            }
            else
            {
                result = parseAuthenticatorSpec(jsonData, metadataid, cachedAaid, description, status);
                // Cached JSON that Gson maps to null is treated as a miss, and the spec is read
                // from the database.
                if(null == result)
                {
                     connection = DbConnections.getConnectionWithAutoCommit(true);
                     result = ProcessorProvider.createAuthenticatorSpecStore(connection).getSpecByAaid(aaid);
                }
            }
        }
        catch (Exception e)
        {
            // Every Exception is caught here, including a bad status number or a JSON parse error
            // from cached data, so a corrupt cache entry surfaces as a database connection error
            // rather than falling back to the database.
            logger.error("Failed to access AuthenticatorSpec data, ", e);//NOSONAR
            throw new DbProcessorException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, e);
        }
        finally
        {
            JdbcCloser.closeConnection(connection);
        }
        return result;
    }

    /**
     * Builds a spec from the cached JSON body, then overwrites its ID, AAID, description and
     * status with the separately cached fields. The status must be a decimal integer, for example
     * "1", or Integer.parseInt throws NumberFormatException, which the caller wraps. If Gson
     * returns null, no fields are set and null is returned.
     */
    private AuthenticatorSpec parseAuthenticatorSpec(final String jsonData, final String metadataid, final String aaid, final String description, final String status) {
        AuthenticatorSpec result = null;
        final Gson gson = UAFSchemaBuilder.getGson();
         result = gson.fromJson(jsonData , AuthenticatorSpec.class);
        if(null != result){
            result.setID(metadataid);
            result.setAAID((new AAID()).parse(aaid));
            result.setDescription(description);
            result.setSpecStatus(Constants.AuthenticatorSpecStatus.forStatus(Integer.parseInt(status)));
        }
        return result;
    }

    /**
     * Fetches one registration identified by app ID, user name, AAID and key ID. Only SQLException
     * is wrapped as DB_DATABASE_CONNECTION_ERROR; runtime exceptions from the store pass through
     * unchanged, and the connection is closed in every case.
     */
    @SneakyThrows
    protected Authenticator findAuthenticator(String appID, String username, String aaid, String keyId)
    {
        Connection connection = null;

        try
        {
            connection = DbConnections.getConnectionWithAutoCommit(true);
            return ProcessorProvider.createAuthenticatorStore(connection).findAuthenticator(appID, username, aaid, keyId);
        }
        catch (SQLException e)
        {
            logger.error("Failed to query user's registered info by appID[{}],userName[{}],aaid[{}],keyID[{}],error[{}]", appID, username, aaid, keyId, e);//NOSONAR
            throw new DbProcessorException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, e);
        }
        finally
        {
            JdbcCloser.closeConnection(connection);
        }
    }

    /**
     * Parses the cached facet ID string into a map of tenant ID to facet IDs.
     */
    private HashMap<String,String> parseFacetIds(String facetIdsStr) {
        // Drops the first and last characters, which are the braces of the Map.toString form that
        // loadFacetIds writes to the cache; a one-character string would throw here.
        String t_facetIds = facetIdsStr.substring(1, facetIdsStr.length() - 1);
        // Splits the content into tenant entries on commas, so one tenant's values must not
        // contain a bare comma. For example, "{t1=a;b, t2=c}" gives "t1=a;b" and " t2=c", which
        // become t1→"a,b" and t2→"c".
        String [] facetIdsArr = t_facetIds.split("\\,");
        HashMap<String,String> map = new HashMap<>();
        for (String facetIdStr : facetIdsArr) {
            // Entries without '=' are skipped. With "t=a=b", only "t" and "a" are used, and the
            // text after the second '=' is dropped.
            String[] facetIdsArrOfOneTenant = facetIdStr.split("\\=");
            if(facetIdsArrOfOneTenant.length >= 2) {
                // Keys and values are trimmed to remove the space Map.toString puts after each
                // comma, and ';' placeholders are turned back into commas.
                map.put(facetIdsArrOfOneTenant[0].trim(), facetIdsArrOfOneTenant[1].replace(";", ",").trim());
            }

        }
        return map;
    }

    /**
     * Finds the facet ID list for one tenant and stores it in serverConfig. It first reads the
     * whole tenant-to-facets map from the cache key "uaf.facet.id". If the cache yields no
     * entries, it loads the map from the database and writes its toString form back to the cache.
     * It throws PROTOCOL_FACETID_VALIDATION_FAILED when no map is found or when the tenant's value
     * is missing or blank.
     */
    @SneakyThrows
    protected void loadFacetIds(String tenantID)
    {
        Map<String,String> facetsMap = null;
        ChallengeStore challengeStoreService = null;

        Connection connection = null;
        logger.debug("Load facet ID from cache with tenantID:{}", tenantID);

        final UAFChallengeStoreServiceProvider challengeStoreServiceProvider =
                GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class);
        try
        {
            // The cache is read through a store obtained from the provider, not through the
            // injected challengeStoreService field.
            challengeStoreService = challengeStoreServiceProvider.get();
            // This type check only logs and does not change the flow.
            if (challengeStoreService instanceof CacheChallengeStore){
                logger.debug("challengeStoreService instanceof ChallengeStoreServiceDefaultImpl");
            }
            String facetIdsStrValue;

            String key = "uaf.facet.id";
            // The facet map is cached as one plain string, unlike the hash-field layout used for
            // specs.
            facetIdsStrValue = challengeStoreService.getvalue(key);
            logger.debug("Facet ID value from cache ["+facetIdsStrValue+"]");

            if (!com.google.common.base.Strings.isNullOrEmpty(facetIdsStrValue))
            {
                logger.debug("facetsIdStr="+facetIdsStrValue);
                facetsMap = parseFacetIds(facetIdsStrValue);
            }
        }
        catch (ChallengeStoreException e)
        {
            logger.error("Failed to load facet ID from cache,key="+"uaf.facet.id", e);//NOSONAR
            throw new DbProcessorException(UAFErrorCode.SYS_CACHE_FACET_FETCH_FAILED, e);
        }

        // The database is read both when the cache value is empty and when parsing it gave no
        // usable entries.
        if (null == facetsMap || facetsMap.size() == 0)
        {
            try
            {
                logger.debug("Load facet ID from DB");
                connection = DbConnections.getConnectionWithAutoCommit(true);
                facetsMap = ProcessorProvider.createConfigDao(connection).getTenantFacets();
                logger.info("Facet ID value from DB=[{}] value", facetsMap);

                // Writing map.toString() gives the "{k=v, k2=v2}" form that parseFacetIds undoes
                // on the next call.
                challengeStoreService.putString("uaf.facet.id", facetsMap.toString());
            }
            catch (SQLException e)
            {
                logger.error("facet.id the database data read failure. ", e);//NOSONAR
                throw new DbProcessorException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, e);
            }
            catch (ChallengeStoreException e)
            {
                logger.error("facet.id the cache data write failure. ", e);//NOSONAR
                throw new DbProcessorException(UAFErrorCode.SYS_CACHE_FACET_FETCH_FAILED, e);
            }
            finally
            {
                JdbcCloser.closeConnection(connection);
            }
        }

        // This check runs after both sources have been tried, so it fails only when neither the
        // cache nor the database provided any tenant.
        if (facetsMap == null || facetsMap.size() == 0)
        {
            throw new DbProcessorException(UAFErrorCode.PROTOCOL_FACETID_VALIDATION_FAILED);
        }
        else
        {
            String facetsId = facetsMap.get(tenantID);
            if (facetsId == null || "".equals(facetsId.trim()))
            {
                throw new DbProcessorException(UAFErrorCode.PROTOCOL_FACETID_VALIDATION_FAILED);
            }
            else
            {
                // Values from the cache already had ';' turned into ',' during parsing, but a
                // value loaded from the database may still hold ';'. For example, "a;b" becomes
                // "a,b" here.
                facetsId=facetsId.replace(";",",");
                logger.debug("Successfully load facet Id = [{}] value", facetsId);
                // This sets the facet list this thread's ServerConfig checks against. The value is
                // now comma separated, with the semicolon placeholders already undone.
                serverConfig.setFacetIDs(facetsId);
            }

        }
    }

    /**
     * Returns every registration for a user and app ID, whatever the device. The empty set created
     * first is replaced by the store's result, so the caller gets exactly what the store returns.
     */
    @SneakyThrows
    protected Set<Authenticator> findAuthenticatorsOnAllDevices(String userName, String appID)
    {
        logger.debug("getAuthenticatorsOnAllDevice:Query user's registered info by userName=[{}],appID=[{}]", userName, appID);
        Connection connection = null;
        Set<Authenticator> result = new HashSet<>();

        try
        {
            connection = DbConnections.getConnectionWithAutoCommit(true);
            result = ProcessorProvider.createAuthenticatorStore(connection).queryAuthenticatorsByPair(userName, appID);
        }
        catch (SQLException e)
        {
            logger.error("getAuthenticatorsOnAllDevice:Query user's registered info on all devices by userName=[{}],appID=[{}],\n error[{}]", userName, appID, e);//NOSONAR
            throw new DbProcessorException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, e);
        }
        finally
        {
            JdbcCloser.closeConnection(connection);
        }

        return result;
    }

    /**
     * Returns registrations for one device, filtered by auth type, transaction type and status
     * through the statically provided store; only SQLException is wrapped.
     */
    @SneakyThrows
    protected Set<Authenticator> findAuthenticatorsOnOneDevice(String userName, String appID, String deviceID, String authTYpe, String trType, int status)
    {
        logger.debug("getAuthenticatorsOnOneDevice:Query user's registered info on one device by userName=[{}],appID=[{}],deviceID=[{}],"
                + "authType=[{}],transType=[{}],status=[{}]", userName, appID, deviceID, authTYpe, trType, status);
        Connection connection = null;
        Set<Authenticator> result = new HashSet<>();

        try
        {
            connection =  DbConnections.getConnectionWithAutoCommit(true);
            result = ProcessorProvider.createAuthenticatorStore(connection).queryAuthenticatorsByAttributes(userName, appID, deviceID, authTYpe, trType, status);
        }
        catch (SQLException e)
        {
            logger.error("getAuthenticatorsOnOneDevice:Failed to connect database,", e);//NOSONAR
            throw new DbProcessorException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, e);
        }
        finally
        {
            JdbcCloser.closeConnection(connection);
        }
        return result;
    }

    /**
     * Public variant that gets its store from a ProcessorFactory taken from the Guice injector and
     * uses the exact-match queries. The auth type decides whether the device ID is used at all, so
     * for some types registrations from any device are returned. A null authType throws
     * NullPointerException, which is not wrapped.
     */
    @SneakyThrows
    public Set<Authenticator> getAuthenticatorsOnOneDevice(String userName, String appID, String deviceID, String authTYpe, String trType, int status)
	{
		logger.debug("getAuthenticatorsOnOneDevice:Query user's registered info on one device by userName=[{}],appID=[{}],deviceID=[{}],"
				+ "authType=[{}],transType=[{}],status=[{}]", userName, appID, deviceID, authTYpe, trType, status);
		Connection connection = null;
		Set<Authenticator> result = null;
		AuthenticatorStore authenticatorsDao = null;
		try
		{
			connection =  DbConnections.getConnectionWithAutoCommit(true);
			final ProcessorFactory processorFactory = GuiceUtil.getProcessorInjector().getInstance(ProcessorFactory.class);
			authenticatorsDao = processorFactory.createAuthenticatorStore(connection);
			// compareTo is a lexicographic string comparison, not a numeric one: types that sort
			// before REMOTE_FACEPRINT's code are matched by device ID, and all others by user,
			// app, type and status only. For example, "10" sorts before "9".
			if (authTYpe.compareTo(Constants.AuthType.REMOTE_FACEPRINT.getAuthType()) < 0)
			{
				result = authenticatorsDao.queryAuthenticatorsByAttributesExact(userName, appID, deviceID, authTYpe, trType, status);
			}
			else
			{
				result = authenticatorsDao.queryAuthenticatorsByFilterExact(userName, appID, authTYpe, trType, status);
			}

		}
		catch (SQLException e)
		{
			logger.error("getAuthenticatorsOnOneDevice:Failed to connect database,", e);//NOSONAR
			throw new DbProcessorException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, e);
		}
		finally
		{
			JdbcCloser.closeConnection(connection);
		}
		return result;
	}
    
    /**
     * Checks an attestation chain against the root certificates of the authenticator spec for that
     * AAID. A null or empty chain is rejected at once. Any exception from the handler, including a
     * null spec, becomes a CertificateValidationException. When the engine has no attestation
     * handler, isCertValid stays false and validation fails.
     */
    @SneakyThrows
    protected void validateCertificate(List<Certificate> x5c, AuthenticatorSpec spec, String aaid)
    {
        logger.debug("validateCertificate aaid[{}]", aaid);
        boolean isCertValid = false;

        if((null == x5c)||(x5c.isEmpty()))
        {
            throw new CertificateValidationException(UAFErrorCode.PROTOCOL_ATTESTATION_CERT_VALIDATION_FAILED,
                    "Couldn't find attestation cert for Basic Full Attestation."); 
        }
 
        try
        {
            CertificateValidator certValidator = null;
            certValidator = cryptoEngine.getAttestationCertHandler();
            if (certValidator != null)
            {
                isCertValid = certValidator.validateChain(x5c, spec.getRootCertificates(), aaid);
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to validate certificate - ", e);//NOSONAR
            throw new CertificateValidationException(UAFErrorCode.PROTOCOL_ATTESTATION_CERT_VALIDATION_FAILED, e);
        }

        if(!isCertValid)
        {
            throw new CertificateValidationException(UAFErrorCode.PROTOCOL_ATTESTATION_CERT_VALIDATION_FAILED);
        }

        logger.debug("validateCertificate successfully!");
    }

    /**
     * Checks that the signature over pcmd verifies with the given certificate using signAlgo. A
     * null certificate is rejected before the crypto engine is called. Both an exception and a
     * false result become a SignatureValidationException with the attestation-signature error
     * code.
     */
    @SneakyThrows
    protected void validateSignature(int signAlgo, Certificate cert, byte[] pcmd, byte[] signature)
    {
        logger.debug("validateSignature signAlgo[{}]", signAlgo);
        if(null == cert)
        {
            throw new SignatureValidationException(UAFErrorCode.PROTOCOL_ATTESTATION_SIGNATURE_VALIDATION_FAILED,
                    "Couldn't find attestation cert for Basic Full Attestation."); 
        }

        boolean isValid = false;
        try
        {
            isValid = cryptoEngine.verifyCertificateSignature(signAlgo, cert, pcmd, signature);
        }
        catch (Exception e)
        {
            throw new SignatureValidationException(UAFErrorCode.PROTOCOL_ATTESTATION_SIGNATURE_VALIDATION_FAILED, e);
        }
        if(!isValid)
        {
            throw new SignatureValidationException(UAFErrorCode.PROTOCOL_ATTESTATION_SIGNATURE_VALIDATION_FAILED);
        }

        logger.debug("validateSignature successfully!");
    }

    /**
     * Checks a signature against a raw public key whose encoding is given by alg, instead of
     * against a certificate. Failures use PROTOCOL_SIGNATURE_VALIDATION_FAILED, which keeps them
     * apart from attestation-signature failures. There is no null check on the key; whatever the
     * engine throws is wrapped.
     */
    @SneakyThrows
    protected void validateKeySignature(int signAlgo, byte[] rawPublicKey, int alg, byte[] pcmd, byte[] signature)
    {
        logger.debug("validateSignature keyFormat[{}]", signAlgo);

        boolean isValid = false;

        try
        {
            isValid = cryptoEngine.verifySignature(signAlgo, rawPublicKey, alg, pcmd, signature);
        }
        catch (Exception e)
        {
            throw new SignatureValidationException(UAFErrorCode.PROTOCOL_SIGNATURE_VALIDATION_FAILED, e);
        }
        if(!isValid)
        {
            throw new SignatureValidationException(UAFErrorCode.PROTOCOL_SIGNATURE_VALIDATION_FAILED);
        }

        logger.debug("validateSignature successfully!");
    }
 
    /**
     * Returns only ACTIVE registrations for the user on one device with the given auth and
     * transaction types. A null or empty user name skips the database and returns null, so callers
     * must handle null as well as an empty set.
     */
    @SneakyThrows
    protected Set<Authenticator> findRegisteredAuthenticators(String userName, String appID, String deviceID, String authType, String transType)
    {
        logger.debug("getAuthenticatorListForAlreadyRegistered begin [username=" + userName + ",deviceID=" + deviceID + ",authType=" + authType + ",transType=" + transType+"]");

        Connection connection = null;
        Set<Authenticator> result = null;

        if(!com.google.common.base.Strings.isNullOrEmpty(userName))
        {
            try
            {
                connection = DbConnections.getConnectionWithAutoCommit(true);

                result = ProcessorProvider.createAuthenticatorStore(connection).queryAuthenticatorsByAttributes(userName, appID, deviceID, authType, transType, Constants.AuthenticatorStatus.ACTIVE.getStatus());

            }
            catch (SQLException e)
            {
                logger.error("Failed to get user's registered info by user[{}],deviceID[{}],authType[{}],transType[{}]", userName, deviceID, authType, transType, e);//NOSONAR
                throw new DbProcessorException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, "Failed to get user's registered info for user[" + userName + "]", e);
            }
            finally
            {
                JdbcCloser.closeConnection(connection);
            }
        }

        logger.debug("getAuthenticatorListForAlreadyRegistered successfully!");
        return result;
    }

    /**
     * Same as findRegisteredAuthenticators but without a device filter, so ACTIVE registrations on
     * every device match. An empty or null user name again returns null.
     */
    @SneakyThrows
    protected Set<Authenticator> findRegisteredAuthenticatorsNoDeviceId(String userName, String appID, String authType, String transType)
    {
        logger.debug("getAuthenticatorListForAlreadyRegisteredNoDeviceId begin [username=" + userName + ",authType=" + authType + ",transType=" + transType+"]");

        Connection connection = null;
        Set<Authenticator> result = null;

        if(!com.google.common.base.Strings.isNullOrEmpty(userName))
        {
            try
            {
                connection = DbConnections.getConnectionWithAutoCommit(true);
                result = ProcessorProvider.createAuthenticatorStore(connection).queryAuthenticatorsByFilter(userName, appID, authType, transType, Constants.AuthenticatorStatus.ACTIVE.getStatus());
            }
            catch (SQLException e)
            {
                logger.error("Failed to get user's registered info by user[{}],authType[{}],transType[{}]", userName, authType, transType, e);//NOSONAR
                throw new DbProcessorException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, "Failed to get user's registered info for user[" + userName + "]", e);
            }
            finally
            {
                JdbcCloser.closeConnection(connection);
            }
        }

        logger.debug("getAuthenticatorListForAlreadyRegistered successfully!");
        return result;
    }

    /**
     * Records the response's challenge and timestamp in the challenge store, so each challenge can
     * pass only once. A put failure whose cause carries exactly the message "Possible Replay
     * Attack" becomes PossibleReplayAttackException with SYS_POSSIBLE_ATTACK. Any other store
     * failure is rethrown unchanged. A missing store, ServerData or challenge is reported as
     * ChallengeStoreException before anything is stored.
     */
    @SneakyThrows
    protected void checkReplayAttack(ServerData serverData)
    {
        logger.debug("Check for potential replay attack");
        
        if (null == challengeStoreService)
        {
            logger.error("Challenge store service manager not initialized");
            throw new ChallengeStoreException("Challenge Store service not initialized");
        }

        if (null == serverData || null == serverData.getChallenge())
        {
            logger.error("ServerData or challenge cannot be NULL");
            throw new ChallengeStoreException("ServerData or challenge cannot be NULL");
        }

        try
        {
            UAFChallengeData challengeData = new UAFChallengeData(serverData.getChallenge(), serverData.getTimestamp());
            challengeStoreService.put(challengeData);
        }
        catch (ChallengeStoreException e)
        {
            Throwable throwable = e.getCause();
            if (null != throwable)
            {
                String message = throwable.getMessage();

                // The match is exact and case-sensitive; a cause with any other message, or no
                // cause at all, falls through and the original exception is rethrown.
                if ((null != message) && (message.equals("Possible Replay Attack")))
                {
                    logger.error("Possible replay attack for user: [" + serverData.getUserName() + "]");
                    throw new PossibleReplayAttackException(UAFErrorCode.SYS_POSSIBLE_ATTACK);
                }
            }
            throw e;
        }

        logger.debug("Successfully completed check for replay attack");
    }

    /**
     * No extension is recognized here, so the response is rejected as soon as any extension has
     * fail_if_unknown set. Extensions with the flag false are skipped, and a null or empty list
     * passes.
     */
    protected void checkExtensions(List<Extension> extensions) {
        if (extensions != null && !extensions.isEmpty()) {
            logger.info("Found extensions in the response OperationHeader.");
            for (Extension extension: extensions) {
                if (!(extension.getFailIfUnknown())){
                    logger.info("Found extension with 'fail_if_unknown' flag set to [false], ignoring the extension.");
                    continue;
                }
                logger.error("Found extension with 'fail_if_unknown' flag set to [true], rejecting the response.");
                throw new UAFRuntimeException("Found extension with 'fail_if_unknown' flag set to [true], rejecting the response.");
            }

        }
    }

    /**
     * Only logs when TLS data is present; a null value passes silently and nothing is ever
     * rejected.
     */
    protected void checkTlsData(final TLSData tlsData) {
        if (tlsData != null){
             logger.info("TLSData found in the response FinalChallengeParams.");
        }
    }

    /**
     * Returns true when the first AAID of the first criterion in any accepted list equals the
     * given AAID as a string. Each inner list must be non-empty. For example, accepted
     * [[{A#1,B#2}],[{C#3}]] gives true for "C#3" and false for "B#2". A null accepted list gives
     * false.
     */
    protected boolean isAaidAccepted(Policy policy, String aaid)
    {
        boolean isAaidAccepted = false;
        List<List<MatchCriteria>> accetedList = policy.getAccepted();
        if (accetedList == null)
        {
           return isAaidAccepted;
        }
        for (List<MatchCriteria> criteriaList : accetedList)
        {
            //only the first criteria of each list and its first aaid are checked
            MatchCriteria criteria = criteriaList.get(0);
            List<AAID> aaidList = criteria.getAAID();
            if (aaidList.size() > 0)
            {
                AAID aaid1 = aaidList.get(0);
                if (aaid1.toString().equals(aaid))
                {
                    isAaidAccepted = true;
                    break;
                }
            }
        }

        return isAaidAccepted;
    }

    /**
     * Returns the first accepted criterion whose first AAID does not equal the first AAID of any
     * disallowed criterion, or null when there is none. Criteria without AAIDs are skipped, and
     * getAccepted() must not be null. For example, with accepted [[A],[B]] and disallowed [A], the
     * B criterion is returned.
     */
    public MatchCriteria findMatchingCriteria(Policy policy)
    {
        MatchCriteria matchCriteria = null;
        if (policy.getAccepted().size() > 0)
        {
            List<List<MatchCriteria>> acceptedCriteria = policy.getAccepted();
            List<MatchCriteria> disallowedList = policy.getDisallowed();
            for (List<MatchCriteria> criteriaList : acceptedCriteria)
            {
                //only the first MatchCriteria element of each accepted list is used
                MatchCriteria criteria = criteriaList.get(0);
                List<AAID> aaidList = criteria.getAAID();
                if (aaidList.size() > 0)
                {
                    String aaid = aaidList.get(0).toString();
                    boolean disallowAAID = false;
                    if (disallowedList != null)
                    {
                        for (MatchCriteria disallowedCriteria : disallowedList)
                        {
                            List<AAID> disallowedAaidList = disallowedCriteria.getAAID();
                            if (disallowedAaidList.size() > 0)
                            {
                                if (aaid.equals(disallowedAaidList.get(0).toString()))
                                {
                                    disallowAAID = true;

                                    logger.info("aaid {} is disallowed", aaid);
                                    break;
                                }
                            }
                        }
                    }
                    if (!disallowAAID)
                    {
                        matchCriteria = criteria;
                        break;
                    }
                }
            }
        }
        return matchCriteria;
    }

    /**
     * The request header is changed in place; the three overloads differ only in how they reach
     * the header.
     */
    public void replaceAppId(RegistrationRequest rr, String appId)
    {
        String oldApplicationId = rr.getHeader().getApplicationID();
        rr.getHeader().setApplicationID(replaceAppIdPlaceholder(oldApplicationId, appId));
    }

    public void replaceAppId(AuthenticationRequest ar, String appId)
    {
        String oldApplicationId = ar.getOperationHeader().getApplicationID();
        ar.getOperationHeader().setApplicationID(replaceAppIdPlaceholder(oldApplicationId, appId));
    }

    public void replaceAppId(DeregisterationRequest dr, String appId)
    {
        String oldApplicationId = dr.getOperationHeader().getApplicationID();
        dr.getOperationHeader().setApplicationID(replaceAppIdPlaceholder(oldApplicationId, appId));
    }

    private String replaceAppIdPlaceholder(String appIdString, String appId)
    {
        return appIdString.replace("{APPID}", appId);
    }

    /**
     * Stores the OOB info as JSON under "uaf.oob." plus the code, passing the cache TTL from the
     * server config. A plain Gson is used, so loadOobInfo must use the same default mapping to
     * read it back.
     */
    @SneakyThrows
    public void saveOobInfo(OOBInfo oobInfo, String oobCode)
    {
        final Gson gson = new Gson();
        String oobInfoStr = gson.toJson(oobInfo);
        String key = "uaf.oob." + oobCode;
        int ttl = getServerConfig().getCacheTtlSeconds();
        challengeStoreService.setRedisValue(key, ttl, oobInfoStr);
    }

    /**
     * Reads the entry written by saveOobInfo for the same code; a missing or empty value returns
     * null rather than throwing.
     */
    @SneakyThrows
    public OOBInfo loadOobInfo(String oobCode)
    {
        final Gson gson = new Gson();
        OOBInfo oobInfo = null;
        String key = "uaf.oob." + oobCode;
        String oobInfoStr = challengeStoreService.getRedisValue(key);
        if (StringUtils.isNotEmpty(oobInfoStr))
        {
            oobInfo = gson.fromJson(oobInfoStr, OOBInfo.class);
        }
        return oobInfo;
    }

}
