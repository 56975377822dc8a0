package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.CertificateBean;
import com.ixdario.uaf.protocol.v1.schema.UserInfoBean;

import java.util.List;
import java.util.Set;

/**
 * The AuthenticatorStore provides persistence capabilities for the authenticator
 * and certificate information.
 *
 */
public interface AuthenticatorStore {
	/**
	 * Adds the specified authenticator to the store.
	 *
	 * @param auth
	 *            The authenticator.
	 */
	void addAuthenticator(Authenticator auth);

	/**
	 * Sets the Authenticator's status.
	 *
	 * @param auth
	 *            The Authenticator.
	 * @param status
	 *            Authenticator status.
	 * @return True if the status was set, otherwise false.
	 */
	boolean setAuthenticatorStatus(Authenticator auth, int status);

	/**
	 * Get the list of authenticators given the username, appid, and device id
	 * @param userName
	 * @param appID
	 * @param deviceId
	 * @return List of Authenticator for the username/appid/device id combination
	 */
	List<Authenticator> getAuthenticatorsByUser(String userName, String appID, String deviceId);

	/**
	 * Gets the List of the user's remote faceprint and voiceprint Authenticators
	 * @param userName
	 * @param appID
	 * @return
	 */
	List<Authenticator> getRemoteAuthenticatorsByUser(String userName, String appID);

	/**
	 * Queries the database for authenticators which match any combination of
	 * the specified attributes.
	 *
	 * @param username
	 *            The username that the authenticators must match, or null if the
	 *            list of authenticators should not be filtered by username.
	 * @param tenantId
	 *            The tenant ID that the authenticators must match.
	 * @param deviceId
	 *            The device ID that the authenticators must match, or null if the
	 *            list of authenticators should not be filtered by device ID.
	 * @param authType
	 *            The auth type that the authenticators must match.
	 * @param transType
	 *            The trans type that the authenticators must match.
	 * @param status
	 *            The status that the authenticators must have.
	 *
	 * @return The filtered set of authenticators.
	 */
	Set<Authenticator> queryAuthenticatorsByAttributes(String username, String tenantId, String deviceId, String authType, String transType, int status);

	/***
	 * Queries the database for authenticators which match all of the specified attributes
	 *
	 * @param username
	 * @param tenantId
	 * @param deviceId
	 * @param authType
	 * @param transType
	 * @param status
	 * @return
	 */
	Set<Authenticator> queryAuthenticatorsByAttributesExact(String username, String tenantId, String deviceId, String authType, String transType, int status);

	/***
	 * Queries the database for authenticators of the user with the given auth type, trans type and status.
	 *
	 *
	 * @param userName
	 * @param tenantId
	 * @param authType
	 * @param transType
	 * @param status
	 * @return
	 */
	Set<Authenticator> queryAuthenticatorsByFilter(String userName, String tenantId, String authType, String transType, int status);

	/***
	 * Queries the database for authenticators of the user with the given auth type, trans type and status.
	 *
	 *
	 * @param userName
	 * @param tenantId
	 * @param authType
	 * @param transType
	 * @param status
	 * @return
	 */
	Set<Authenticator> queryAuthenticatorsByFilterExact(String userName, String tenantId, String authType, String transType, int status);

	/**
	 * Get a set of all active Authenticators for the specified matching username and tenant
	 * @param username
	 * @param tenantId
	 * @return
	 */
	Set<Authenticator> queryAuthenticatorsByPair(String username, String tenantId);

	/**
	 * Finds the active authenticator with the specified tenant, username, aaid, and keyId.
	 *
	 * @param tenantId
	 *            The tenant id of the authenticator.
	 * @param username
	 *            The username of the authenticator.
	 * @param aaId
	 *            The AAID of the authenticator.
	 * @param keyId
	 *            The key Id of the authenticator.
	 *
	 * @return The Authenticator with the specified tenant Id, username, AAID and
	 *         key Id, if one exists, otherwise null.
	 */
	Authenticator findAuthenticator(String tenantId, String username, String aaId, String keyId) throws DbProcessorException;

	/**
	 * Sets the sign counter of the active authenticator with the specified
	 * tenant, username, AAID and Key ID.
	 *
	 * @param counter
	 *            The new sign counter.
	 * @param tenantId
	 *            The tenant ID of the authenticator.
	 * @param username
	 *            The username of the authenticator.
	 * @param aaId
	 *            The AAID of the authenticator.
	 *
	 * @return The number of updated authenticators.
	 */
	int updateSignCounter(int counter, String tenantId, String username, String aaId, String keyId);

	/**
	 * Counts the number of active authenticators of the specified user.
	 *
	 * @param userName
	 *            The username of the authenticators.
	 * @param tenantId
	 *            The tenant ID of the authenticators.
	 * @return The number of authenticators.
	 */
	int countAuthenticatorsByUser(String userName, String tenantId);

	/**
	 * Marks the device of a deregistered authenticator as deleted.
	 *
	 * @param userName
	 *            The username to match against.
	 * @param tenantId
	 *            The tenant ID to match against.
	 * @param deviceId
	 *            The deviceID to match against.
	 * @param authType
	 *            The auth type to match against.
	 * @param transType
	 *            The trans type to match against.
	 */
	void deleteDevice(String userName, String tenantId, String deviceId, String authType, String transType);

	/**
	 * Disables the active authenticators of the user with the given auth type and trans type.
	 *
	 * @param userName
	 *            The username of the authenticator.
	 * @param tenantId
	 *            The tenant ID of the authenticator.
	 * @param authType
	 *            The auth type of the authenticator.
	 * @param transType
	 *            The trans type of the authenticator.
	 */
	void disableAuthenticators(String userName, String tenantId, String authType, String transType);

	/**
	 * Sets uvs and uvi of the active authenticator.
	 *
	 * @param tenantId
	 *            The tenant ID of the authenticator.
	 * @param username
	 *            The username of the authenticator.
	 * @param aaId
	 *            The AAID of the authenticator.
	 * @param keyId
	 *            Key ID of the authenticator.
	 * @param uvs
	 *            The uvs of the authenticator, a JSON array.
	 * @param uvi
	 *            The uvi of the authenticator.
	 */
	void updateUvsAndUvi(String tenantId, String username, String aaId, String keyId, String uvs, String uvi);

	/**
	 * Saves the specified certificate.
	 *
	 * @param cert
	 *            The certificate to save.
	 */
	void saveCertificate(CertificateBean cert);

	/**
	 * Queries the user information.
	 *
	 * @param username
	 *            The username to query.
	 * @param tenantId
	 *            The tenant of the username.
	 * @param deviceId
	 *            The device associated with the username.
	 * @param authTypes
	 *            The auth types to match, at least one.
	 * @param transTypes
	 *            The trans types to match, at least one.
	 *
	 * @return The list of username information that correlate to the query
	 *         parameters.
	 */
	List<UserInfoBean> queryUserInfo(String username, String tenantId, String deviceId, List<String> authTypes,
									 List<String> transTypes) throws DbProcessorException;

	/**
	 * Retrives the certificate of the specified authenticator.
	 *
	 * @param authId
	 *            The ID of the authenticator.
	 *
	 * @return The certificate corresponding to the specified ID, or null if the
	 *         certificate does not exist.
	 */
	CertificateBean getCertificate(String authId);

	/**
	 * Gets a list of certificate records based on AAID and specified status.
	 *
	 * @param aaid
	 *            The AAID to map to.
	 * @param status
	 *            The status of the specs table.
	 * @return The list of certificates if any exist, otherwise an empty list.
	 */
	List<CertificateBean> getCertificatesByAaid(String aaid, String status);

	/**
	 * Gets a count of authenticator records.
	 *
	 * @return The count
	 */
	int getAuthenticatorCount();
}
