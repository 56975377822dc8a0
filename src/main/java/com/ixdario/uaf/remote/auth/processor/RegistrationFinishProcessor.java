/*
 * Overrides the base registration-finish step for this server. It checks a client's registration
 * response, stores a new authenticator and the device details in one database transaction, and
 * hands the response's extension data to an auth-service plugin. The policy and metadata checks
 * come first. The database writes, the plugin registration and the deregistration request all
 * share one connection, which is committed only after the plugin call succeeds. Errors are mapped
 * to protocol exceptions, and an uncommitted transaction is rolled back.
 */
package com.ixdario.uaf.remote.auth.processor;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.exception.AuthenticationFailedException;
import com.ixdario.uaf.protocol.v1.processor.exception.MetadataNotFoundException;
import com.ixdario.uaf.protocol.v1.processor.exception.PolicyNotFoundException;
import com.ixdario.uaf.protocol.v1.processor.exception.RegistrationFailedException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AAID;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorRegistration;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.DeregisterationRequest;
import com.ixdario.uaf.protocol.v1.schema.DeviceDetails;
import com.ixdario.uaf.protocol.v1.schema.Extension;
import com.ixdario.uaf.protocol.v1.schema.KeyID;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.RegistrationResponse;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.uaf.protocol.v1.schema.UAFRegFinishResultBean;
import com.ixdario.uaf.protocol.v1.validation.Validator;
import com.ixdario.uaf.remote.plugin.AuthServicePluginManager;
import com.ixdario.uaf.remote.registration.response.RegistrationResponseValidator;
import com.ixdario.uaf.server.RequestLogContext;
import com.ixdario.uas.plugin.authservice.AuthServiceData;
import com.ixdario.uas.plugin.authservice.AuthServicePlugin;
import com.ixdario.uas.plugin.exception.PluginException;
import com.ixdario.uas.plugin.exception.PluginGoOnBusinessException;
import com.ixdario.util.Convert;
import com.ixdario.util.CryUtil;
import com.ixdario.util.IdGenerator;
import com.ixdario.util.support.JdbcCloser;
import com.google.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RegistrationFinishProcessor extends com.ixdario.uaf.protocol.v1.processor.RegistrationFinishProcessor {

    private static final Logger logger = LogManager.getLogger(RegistrationFinishProcessor.class);

    /**
     * Injected by Guice through setServiceManager and used to pick the plugin for the
     * authenticator's AAID and auth type.
     */
    AuthServicePluginManager pluginManager;

    @Inject
    public void setServiceManager(AuthServicePluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @Override
    @SneakyThrows
    public UAFRegFinishResultBean finishRegistration(RegistrationResponse uafResponse, String username, String appId,
                                                     String authType, String transType, String facetID, DeviceDetails deviceDetails,
                                                     String mac, String rf1, String rf2) {
        logger.info("Validating registration response.");
        Validator validator = new RegistrationResponseValidator(serverConfig, Constants.Operation.REG, appId);

        loadFacetIds(appId);

        ServerData serverData = uafResponse.getOperationHeader().getServerData();

        // Validation and the replay, extension and TLS checks run only when the configured pending
        // count is below 2 and the current request log context reports no special-code match.
        // Otherwise processing continues without them.
        if (getServerConfig().getPendingCount() < 2 && !RequestLogContext.current().isSpecialCodeMatched()) {
            validator.validate(uafResponse);

            checkReplayAttack(serverData);
            checkExtensions(uafResponse.getOperationHeader().getExtensions());
            checkTlsData(uafResponse.getFinalChallengeParams().getTLSData());
        }

        String policyName = serverData.getPolicyName();
        String userName = serverData.getUserName();

        AuthenticatorRegistration authReg = uafResponse.getRegistration();
        if (authReg == null) {
            failRegistration("No AuthenticatorRegistration found in the registration response for user[" + userName +
                    "], policy[" + policyName + "].");
        }
        String aaid = authReg.getAaid();

        Policy policy = policyManager.findPolicy(authType, appId, transType);
        logger.info("Policy:" + UAFSchemaBuilder.getGson().toJson(policy));

        // A missing policy and an AAID the policy does not accept both give BIZ_POLICY_NOT_FOUND,
        // before any connection is opened.
        if (null == policy || !isAaidAccepted(policy, aaid)) {
            logger.error("Requested policy {} is not available on server", "POLICY_" + appId + "_" + authType);
            throw new PolicyNotFoundException(UAFErrorCode.BIZ_POLICY_NOT_FOUND);
        }

        boolean success = false;
        Connection connection = null;
        try {
            // The metadata for the AAID supplies the key format and version copied into the new
            // authenticator.
            AuthenticatorSpec authenticatorSpec = getAuthenticatorSpec(aaid);
            if (authenticatorSpec == null) {
                logger.error("Could not locate metadata for AAID[{}]", aaid);
                throw new MetadataNotFoundException(UAFErrorCode.DB_QUERY_METADATA_FAILED,
                        "Could not locate metadata for AAID[" + aaid + "]");
            }

            Authenticator authenticator = buildAuthenticator(uafResponse, authReg, authenticatorSpec,
                    username, userName, appId, deviceDetails.getDeviceID(), authType, transType);
            authenticator.setMobile(mac);
            authenticator.setRf1(rf1);
            authenticator.setRf2(rf2);
            // Auto-commit is off, so the authenticator and device-detail writes and the
            // deregistration lookup form one transaction that ends with the commit below.
            connection = DbConnections.getConnectionWithAutoCommit(false);
            saveAuthenticator(authenticator, authenticatorSpec, facetID, connection);
            // The caller's DeviceDetails object is filled in place with the request context and
            // ACTIVE status before it is saved.
            deviceDetails.setAppID(appId);
            deviceDetails.setUserName(username);
            deviceDetails.setAuthType(authType);
            deviceDetails.setTransType(transType);
            deviceDetails.setStatus(Constants.AuthenticatorStatus.ACTIVE.getStatus());
            saveDeviceDetails(deviceDetails, facetID, connection);
            // The plugin key is the application ID followed by the Base64 text of the server
            // challenge. For ID app1 and challenge text C, each extension gets the bytes of "app1"
            // + C in the platform default charset.
            String pluginKeyStr = uafResponse.getOperationHeader().getApplicationID() +
                    Convert.toBase64(serverData.getChallenge());
            logger.debug("pluginKeyStr:" + pluginKeyStr);

            List<AuthServiceData> authServiceList = new ArrayList<AuthServiceData>();
            for (Extension regExtension : authReg.getExtensions()) {
                AuthServiceData authServiceData = new AuthServiceData();
                logger.debug("id=" + regExtension.getId());
                logger.debug("data=" + regExtension.getData());
                authServiceData.setId(regExtension.getId());
                // Extension data arrive Base64-encoded and are decoded here, mirroring the
                // encoding AuthRequestBuilder applies to preauth content.
                authServiceData.setContent(Convert.fromBase64(regExtension.getData()));
                authServiceData.setKey(pluginKeyStr.getBytes());
                authServiceList.add(authServiceData);
            }

            AuthServicePlugin authServicePlugin = pluginManager.getServicePlugin(aaid, authType);
            // Uses the same hash of username, appId, authType and transType as AuthRequestBuilder,
            // so later preauth requests find this registration.
            String pluginusername = CryUtil.sha1Hex(username + "_" + appId + "_" + authType + "_" + transType);
            logger.debug("pluginusername=" + username + "_" + appId + "_" +
                    authType + "_" + transType + ",pluginUserNameHash:" + pluginusername);
            authServicePlugin.register(pluginusername, authServiceList);

            // Built on the open connection before commit, so any queries it makes there see the
            // rows just written.
            DeregisterationRequest deregisterationRequest = buildDeregistrationRequest(username,
                    appId, deviceDetails.getDeviceID(), authType, transType, connection);
            // The commit follows the plugin call, so if the plugin throws, nothing written in this
            // transaction persists.
            connection.commit();
            // Set only after the commit, so failures during placeholder replacement or result
            // building do not trigger a rollback.
            success = true;
            if (serverConfig.hasAppIdPlaceholder(appId)) {
                replaceAppId(deregisterationRequest, appId);
            }
            return buildRegistrationResult(deregisterationRequest, null);
        } catch (SQLException e) {
            logger.error("Failed to  connect to database, ", e);
            throw new DbProcessorException(UAFErrorCode.DB_DATABASE_CONNECTION_ERROR,
                    "Failed to connect to database", e);
        } catch (PluginGoOnBusinessException pe) {
            // PluginGoOnBusinessException is rethrown unchanged rather than being mapped like
            // other plugin errors.
            throw pe;
        } catch (PluginException pe) {
            logger.error(pe.getErrorMsg());
            throw new AuthenticationFailedException(pe.getErrorMsg());
        } catch (Exception e) {
            // Any remaining exception is wrapped in RegistrationFailedException.
            e.printStackTrace();
            logger.error(e);
            throw new RegistrationFailedException(e);
        } finally {
            if (!success) {
                logger.error("Failed to Register....");
                JdbcCloser.rollback(connection);
            }
            JdbcCloser.closeConnection(connection);
        }
    }


    /**
     * Builds the stored authenticator from the metadata and the request context. Response
     * extensions are checked only when present. The key ID holds the bytes of a freshly generated
     * ID, and the record ID comes from a separate generateId call. The public key is a single
     * space, the registration counter starts at 0, the version is narrowed to short, and the
     * status is taken from the response's registration status.
     */
    private Authenticator buildAuthenticator(RegistrationResponse uafResponse, AuthenticatorRegistration authReg,
                                             AuthenticatorSpec authenticatorSpec, String username, String custNo,
                                             String appId, String deviceId, String authType, String transType) {
        AAID aaid = authenticatorSpec.getAAID();
        Authenticator authenticator;

        List<Extension> extensions = authReg.getExtensions();
        if (extensions != null && !extensions.isEmpty()) {
            checkExtensions(extensions);
        }

        authenticator = new Authenticator().withAAID(aaid).withKeyID(new KeyID().withId(IdGenerator.generateId().getBytes()))
                .withKeyFormat(authenticatorSpec.getKeyFormat())
                .withAuthenticatorVersion(authenticatorSpec.getAuthenticatorVersion().shortValue());
        authenticator.setID(IdGenerator.generateId());
        authenticator.setAppID(appId);
        authenticator.setDeviceID(deviceId);
        authenticator.setAuthType(authType);
        authenticator.setTransType(transType);
        authenticator.setPubKey(" ");
        authenticator.setStatus(uafResponse.getRegistrationStatus().getStatus());
        authenticator.setCustNo(custNo);
        authenticator.setUserName(username);
        authenticator.setMetadata(authenticatorSpec);
        authenticator.setRegCounter(0);
        return authenticator;
    }
}
