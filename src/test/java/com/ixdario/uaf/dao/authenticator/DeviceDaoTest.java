package com.ixdario.uaf.dao.authenticator;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ixdario.testsupport.ProcessorInjector;
import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.protocol.v1.schema.DeviceDetails;

public class DeviceDaoTest {
    @BeforeClass
    public static void startServer() throws Exception {
        ProcessorInjector.start();
    }

    @Test
    public void savesAndListsDevice() throws Exception {
        try (Connection con = DbConnections.getConnectionWithAutoCommit(true)) {
            DeviceDetailsDao dao = ProcessorProvider.createChallengeDao(con);
            DeviceDetails device = new DeviceDetails();
            device.setUserName("alice");
            device.setAppID("tenant1");
            device.setAuthType("00");
            device.setTransType("01");
            device.setDeviceID("dev1");
            device.setDeviceName("phone");
            device.setOsType("android");
            device.setStatus(Constants.AuthenticatorStatus.ACTIVE.getStatus());
            dao.updateDevice(device);

            List<DeviceDetails> devices = dao.queryDevices("alice", "tenant1");
            assertEquals(1, devices.size());
            DeviceDetails listed = devices.get(0);
            assertEquals("tenant1", listed.getAppID());
            assertEquals("01", listed.getTransType());
            assertEquals("dev1", listed.getDeviceID());
            assertEquals("phone", listed.getDeviceName());
            assertEquals("android", listed.getOsType());
        }
    }
}
