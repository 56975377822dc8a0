package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.protocol.v1.schema.DeviceDetails;

import java.util.List;

/**
 * A device is identified by tenant, user name, authenticator and device id; findDevice also
 * narrows by key ID.
 */
public interface DeviceDetailsDao {

	void updateDevice(DeviceDetails detail);
	
	List<DeviceDetails> queryDevices(String appId, String userName);

	void addDevice(String tenantId, String userName, String authenticatorId, String deviceId, String publicKeyId);

	void removeDevice(String tenantId, String userName, String authenticatorId, String deviceId);

	DeviceDetails findDevice(String tenantId, String userName, String authenticatorId, String deviceId, String keyID);

	void saveDevice(DeviceDetails detail);

}
