package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.protocol.v1.schema.DeviceDetails;

import java.util.List;

/**
 * A device is identified by tenant, user name, device id, auth type and trans type.
 */
public interface DeviceDetailsDao {

	void insertDevice(DeviceDetails detail);
	
	List<DeviceDetails> queryDevices(String userName, String tenantId);

	void deleteDevice(String userName, String tenantId, String deviceId, String authType, String transType);

	void removeDevice(String userName, String tenantId, String authType, String transType);

	DeviceDetails findDevice(String tenantId, String userName, String deviceId, String authType, String transType);

	void updateDeviceStatus(DeviceDetails detail);

}
