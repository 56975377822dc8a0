/*
 * Builds UAF deregistration requests and revokes the authenticators they cover. Each public
 * overload gathers the user's matching authenticators and throws if there are none. Each then
 * passes them to revokeAuthenticators, which works on every authenticator in its own
 * non-autocommit connection: it sets the status, deletes the device row, revokes a certificate or
 * unregisters at a remote auth service, then commits. Only authenticators on the requesting device
 * are written into the returned request, whose header then gets the configured application ID.
 */
package com.ixdario.uaf.protocol.v1.processor;

import com.ixdario.uaf.common.Constants.AuthType;
import com.ixdario.uaf.common.Constants.AuthenticatorStatus;
import com.ixdario.uaf.common.Constants.DeregFrom;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.dao.authenticator.AuthenticatorStore;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.protocol.v1.processor.exception.AuthenticatorNotRegisteredException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.CertificateBean;
import com.ixdario.uaf.protocol.v1.schema.DeregisterAuthenticator;
import com.ixdario.uaf.protocol.v1.schema.DeregisterationRequest;
import com.ixdario.uaf.remote.plugin.AuthServicePluginManager;
import com.ixdario.uaf.remote.plugin.UasServiceProvider;
import com.ixdario.uas.plugin.authservice.AuthServicePlugin;
import com.ixdario.uas.plugin.caservice.CertServicePlugin;
import com.ixdario.uas.plugin.caservice.bean.CertBean;
import com.ixdario.uas.plugin.exception.PluginException;
import com.ixdario.util.CryUtil;
import com.ixdario.util.TextUtil;
import com.ixdario.util.support.JdbcCloser;
import com.google.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeregistrationProcessor extends ProtocolProcessorBase {
	private static final Logger logger = LogManager.getLogger(DeregistrationProcessor.class);
	/**
	 * Set through Guice method injection on setServiceManager and read only in
	 * revokeAuthenticators to fetch the certificate or auth service plugin for an authenticator.
	 */
	AuthServicePluginManager pluginManager;
	@Inject
	public void setServiceManager(AuthServicePluginManager pluginManager){
		this.pluginManager = pluginManager;
	}	

    /**
     * Generate UAF de-registration request for authenticator matching the
     * given specification.
     * 
     * @param userName
     *            User name.
     * @param appId
     *            Application identifier.
     * @param deviceId
     *            Device identifier.
     * @param authenticatorType
     *            Authenticator type.
     * @param transType
     *            Transaction type.
     * @param from
     *            Origin of the de-registration.
     * @return DeregisterationRequest object holding the authenticators to be
     *         deregistered.
     */
    @SneakyThrows
    public DeregisterationRequest deregister(final String userName,
                                             final String appId, final String deviceId,
                                             final String authenticatorType, final String transType,final String from) {
    	// Only ACTIVE authenticators on this one device with this exact type and trans type are
    	// looked up; @SneakyThrows lets checked exceptions from these calls propagate undeclared.
    	Set<Authenticator> authenticators = getAuthenticatorsOnOneDevice(
                userName, appId, deviceId, authenticatorType, transType,AuthenticatorStatus.ACTIVE.getStatus());
        if (authenticators == null || authenticators.isEmpty()) {
        	logger.error("Authenticator with appID[{}],deviceID[{}],authType[{}],user[{}] is not registered.", appId, deviceId, authenticatorType, userName);
            throw new AuthenticatorNotRegisteredException(UAFErrorCode.BIZ_AUTHENTICATOR_NOT_FOUND);
        }
        DeregisterationRequest deregisterationRequest = revokeAuthenticators(
                authenticators, deviceId,from);
        
        // The header's application ID is the server config's mapping of appId, and a placeholder
        // in it is replaced afterwards.
        deregisterationRequest.getOperationHeader().setApplicationID(this.getServerConfig().getApplicationId(appId));
		if (serverConfig.hasAppIdPlaceholder(appId)) {
			replaceAppId(deregisterationRequest, appId);
		}
        logger.info("Authenticator with appID[{}],deviceID[{}],authType[{}],user[{}] deregistered successfully.", appId, deviceId, authenticatorType, userName);
        return deregisterationRequest;
    }

	/**
	 * Unlike the single-type overload, the lookup spans all of the user's devices for this app and
	 * passes no status. deviceId only decides which revoked authenticators are listed in the
	 * request, so matches on other devices are revoked too.
	 */
	@SneakyThrows
	public DeregisterationRequest deregister(String userName, String appId,
			String deviceId, List<String> authenticatorTypes,
			List<String> transTypes,String from) {
		Set<Authenticator> allAuthenticators = findAuthenticatorsOnAllDevices(userName, appId);

		Set<Authenticator> authenticators = filterByAuthType(allAuthenticators, authenticatorTypes, transTypes);
		if (authenticators == null || authenticators.isEmpty()) {
			 logger.error("Authenticator with appID[{}],deviceID[{}],authType[{}],user[{}] is not registered.", appId, deviceId, authenticatorTypes, userName);
           throw new AuthenticatorNotRegisteredException(UAFErrorCode.BIZ_AUTHENTICATOR_NOT_FOUND);
       }
       DeregisterationRequest deregisterationRequest = revokeAuthenticators(
               authenticators, deviceId,from);
       
       deregisterationRequest.getOperationHeader().setApplicationID(this.getServerConfig().getApplicationId(appId));
		if (serverConfig.hasAppIdPlaceholder(appId)) {
			replaceAppId(deregisterationRequest, appId);
		}
		 logger.info("Authenticator with appID[{}],deviceID[{}],authType[{}],user[{}] deregistered successfully.", appId, deviceId, authenticatorTypes, userName);
       return deregisterationRequest;
	}

	/**
	 * An authenticator is kept if its type equals any listed type and its trans type is listed
	 * (a null or empty trans type list keeps every trans type). The result is a set, so
	 * repeated types in the list add nothing. A null type list throws NullPointerException.
	 */
	private Set<Authenticator> filterByAuthType(
			Set<Authenticator> allAuthenticators,
			List<String> authenticatorTypes, List<String> transTypes) {
		Set<Authenticator> authenticators = new HashSet<>();
		for(Authenticator aut : allAuthenticators){
			for(String authenticatorType : authenticatorTypes){
				if(aut.getAuthType().equals(authenticatorType)
						&& (transTypes == null || transTypes.isEmpty() || transTypes.contains(aut.getTransType()))){
					authenticators.add(aut);
				}
			}
		}
		return authenticators;
	}
	
	/**
	 * Returns a fresh request whose deregister list holds only authenticators on deviceId. Those
	 * on other devices are still updated in the database and the plugins.
	 */
	private DeregisterationRequest revokeAuthenticators(
            Set<Authenticator> authenticators, String deviceId,String from) {

        DeregisterationRequest deregisterationRequest = GuiceUtil.getProcessorInjector().getInstance(
                DeregisterationRequest.class);
        List<DeregisterAuthenticator> deregAuthenticators = 
        		new ArrayList<DeregisterAuthenticator> ();
        // DELETED is the default. A blank from counts as a client request, so only an explicit
        // SERVER origin yields DISABLED.
        int status = AuthenticatorStatus.DELETED.getStatus();
        if(TextUtil.isBlank(from)){
        	from = DeregFrom.CLIENT.getFrom();
        }
        // Server-side de-registration only disables the authenticator
        if(from.equals(DeregFrom.SERVER.getFrom())){
        	status = AuthenticatorStatus.DISABLED.getStatus();
        }
        for (Authenticator authenticator : authenticators) {
            Connection connection = null;
            
            try {
                
                // Autocommit is off so the status change and the device deletion are committed
                // together at the commit below.
                connection = DbConnections.getConnectionWithAutoCommit(false);
                AuthenticatorStore dao = ProcessorProvider.createAuthenticatorStore(connection);
                
                // When the status update reports no change, the device row, the plugin call and
                // the request entry are all skipped, and the empty transaction is still committed.
                if(dao.setAuthenticatorStatus(authenticator, status)){
                	dao.deleteDevice(authenticator.getUserName(), authenticator.getAppID(), authenticator.getDeviceID(), authenticator.getAuthType(), authenticator.getTransType());
	                
                	CertServicePlugin plugin;
					// Certificate-based types revoke their certificate, remote types unregister at the auth service
					if(authenticator.getAuthType().compareTo(AuthType.CERT_FINGERPRINT.getAuthType())>=0){
						plugin = pluginManager.getCertServicePlugin(authenticator.getAAID().toString(),authenticator.getAuthType());
						// The stored certificate is found by the authenticator's ID, and its ID
						// and text are copied into the plugin's own CertBean.
						CertificateBean certificate = dao.getCertificate(authenticator.getID());
						CertBean certBean = new CertBean();
						certBean.setCertId(certificate.getCertId());
						certBean.setCertText(certificate.getCertText());
						plugin.revokeCert(certBean);
					}
					else if(authenticator.getAuthType().compareTo(AuthType.REMOTE_FACEPRINT.getAuthType())>=0){
						AuthServicePlugin authServicePlugin = pluginManager.getServicePlugin(authenticator.getAAID().format(),
								authenticator.getAuthType());
						// The service provider is set on the plugin on every call, just before
						// unregister.
						authServicePlugin.setServiceProvider(GuiceUtil.getProcessorInjector().
								getInstance(UasServiceProvider.class));
						// The remote enrollment is keyed by SHA-1 hex of user, app ID, type and
						// trans type joined by underscores; for example, user u1, app a1, type t,
						// trans x gives sha1Hex("u1_a1_t_x").
						authServicePlugin.unregister(CryUtil.sha1Hex(authenticator.getUserName() + "_" 
												+ authenticator.getAppID() 
												+ "_" + authenticator.getAuthType() 
												+ "_" + authenticator.getTransType()));
					}
					// A null deviceId matches nothing, so the request gets no entries but the
					// revocation still happens.
					if(deviceId != null && deviceId.equals(authenticator.getDeviceID())){
						DeregisterAuthenticator deregisterAuthenticator = new DeregisterAuthenticator();
						deregisterAuthenticator.setAaid(authenticator.getAAID());
						deregisterAuthenticator.setKeyID(authenticator.getKeyID());
						deregAuthenticators.add(deregisterAuthenticator);
						// The same list is set again on each match, so the request ends up holding
						// every entry added.
						deregisterationRequest.setDeregisterAuthenticators(deregAuthenticators);   
					}
                }
                connection.commit();
            } catch (SQLException ex) {
                logger.error("Failed to access Authenticator data, ", ex);
            } catch (PluginException e) {
            	logger.error("authservice plugin unregister failed");
            }finally{
            	// Each authenticator's connection is closed here whether or not it was committed.
            	JdbcCloser.closeConnection(connection);
            }
        }
        return deregisterationRequest;
    }
}
