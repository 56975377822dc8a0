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
	 * Get the list of authenticators given the username, appid, and aaid
	 * @param userName
	 * @param appID
	 * @param AAID
	 * @return List of Authenticator for the username/appid/AAID combination
	 */
	List<Authenticator> getAuthenticatorsByUser(String userName, String appID, String AAID);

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
	 * @param groupId
	 *            The Group ID that the authenticators must match, or null if the
	 *            list of authenticators should not be filtered by groupId.
	 * @param aaid
	 *            The AAID that the authenticators must match, or null if the
	 *            list of authenticators should not be filtered by aaid.
	 * @param appId
	 *            The application id that the authenticators must match, or null if the
	 *            list of authenticators should not be filtered by AppId.
	 * @param deviceId
	 *            The device ID that the authenticators must match, or null if the
	 *            list of authenticators should not be filtered by device ID.
	 * @param limit
	 *            The maximum number of authenticators to return.
	 *
	 * @return The filtered set of authenticators.
	 */
	Set<Authenticator> queryAuthenticatorsByAttributes(String username, String groupId, String aaid, String appId, String deviceId, int limit);

	/***
	 * Queries the database for authenticators which match all of the specified attributes
	 *
	 * @param username
	 * @param groupId
	 * @param aaid
	 * @param appId
	 * @param deviceId
	 * @param limit
	 * @return
	 */
	Set<Authenticator> queryAuthenticatorsByAttributesExact(String username, String groupId, String aaid, String appId, String deviceId, int limit);

	/***
	 * Queries the database for authenticators where there is an index on groupId and aaidHash.
	 *
	 *
	 * @param groupId
	 * @param aaid
	 * @param appID
	 * @param limit
	 * @return
	 */
	Set<Authenticator> queryAuthenticatorsByFilter(String groupId, String aaid, String appID, String aaidHash, int limit);

	/***
	 * Queries the database for authenticators where there is an index on groupId and aaidHash.
	 *
	 *
	 * @param groupId
	 * @param aaid
	 * @param appID
	 * @param limit
	 * @return
	 */
	Set<Authenticator> queryAuthenticatorsByFilterExact(String groupId, String aaid, String appID, String aaidHash, int limit);

	/**
	 * Get a set of all Authenticators for the specified matching group and username
	 * @param username
	 * @return
	 */
	Set<Authenticator> queryAuthenticatorsByPair(String groupId, String username);

	/**
	 * Finds the authenticator with the specified group, aaid, device, and keyId.
	 *
	 * @param groupId
	 *            The group id of the authenticator.
	 * @param aaid
	 *            The AAID of the authenticator.
	 * @param deviceId
	 *            The device ID of the authenticator.
	 * @param keyId
	 *            The key Id of the authenticator.
	 *
	 * @return The Authenticator with the specified device ID, AAID, group Id and
	 *         key Id, if one exists, otherwise null.
	 */
	Authenticator findAuthenticator(String groupId, String aaid, String deviceId, String keyId) throws DbProcessorException;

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
	 * @param deviceId
	 *            The device associated with the username.
	 * @param aaid
	 *            The AAID associated with the username.
	 * @param userVerificationList
	 *            The user verification methods supported by the user.
	 * @param keyIdList
	 *            The keyIDs associated with the authenticators for
	 *            the specified username.
	 *
	 * @return The list of username information that correlate to the query
	 *         parameters.
	 */
	List<UserInfoBean> queryUserInfo(String username, String deviceId, String aaid, List<String> userVerificationList,
									 List<String> keyIdList) throws DbProcessorException;

	/**
	 * Retrives the certificate that has the specified key identifier.
	 *
	 * @param keyID
	 *            The key identifier of the certificate.
	 *
	 * @return The certificate corresponding to the specified ID, or null if the
	 *         certificate does not exist.
	 */
	CertificateBean getCertificate(String keyID);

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
