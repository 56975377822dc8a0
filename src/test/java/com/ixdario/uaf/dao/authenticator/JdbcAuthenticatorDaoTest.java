package com.ixdario.uaf.dao.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ixdario.testsupport.ProcessorInjector;
import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.protocol.v1.schema.AAID;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.KeyID;
import com.ixdario.util.Convert;

public class JdbcAuthenticatorDaoTest {
    @BeforeClass
    public static void startServer() throws Exception {
        ProcessorInjector.start("INSERT INTO t_auth_metadata (metadata_id, aaid, description, json_data, status, auth_type) "
                + "VALUES ('m1', '004A#0001', 'spec', '{}', 1, '00')");
    }

    @Test
    public void savesFindsByUserAaidKeyIdAndChangesStatus() throws Exception {
        byte[] keyId = {1, 2, 3, -1};
        try (Connection con = DbConnections.getConnectionWithAutoCommit(true)) {
            AuthenticatorStore store = ProcessorProvider.createAuditDao(con);
            Authenticator auth = new Authenticator();
            auth.setID("a1");
            auth.setUserName("alice");
            auth.setAppID("tenant1");
            auth.setSpecDBID("m1");
            auth.setAAID(new AAID().parse("004A#0001"));
            auth.setKeyID(new KeyID().withId(keyId));
            auth.setPubKey("pk");
            auth.setDeviceID("dev1");
            auth.setAuthType("00");
            auth.setTransType("00");
            auth.setStatus(Constants.AuthenticatorStatus.ACTIVE.getStatus());
            store.addAuthenticator(auth);

            Authenticator found = store.findAuthenticator("tenant1", "alice", "004A#0001", Convert.toBase64(keyId));
            assertEquals("a1", found.getID());
            assertEquals("dev1", found.getDeviceID());
            assertEquals("m1", found.getMetadata().getID());

            assertTrue(store.setAuthenticatorStatus(found, Constants.AuthenticatorStatus.DISABLED.getStatus()));
            assertNull(store.findAuthenticator("tenant1", "alice", "004A#0001", Convert.toBase64(keyId)));
            try (ResultSet rs = con.createStatement().executeQuery("SELECT status FROM t_authenticators")) {
                rs.next();
                assertEquals(Constants.AuthenticatorStatus.DISABLED.getStatus(), rs.getInt(1));
            }
        }
    }
}
