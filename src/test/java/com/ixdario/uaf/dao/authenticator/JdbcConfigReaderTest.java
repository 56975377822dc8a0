/*
 * Reads configuration straight from the test database: system settings through JdbcConfigReader,
 * then tenant settings and policies through the config DAO from ProcessorProvider. The reset
 * leaves one system value empty but with a default, and adds one tenant setting, one metadata row
 * and two policies, only one of which links that metadata.
 */
package com.ixdario.uaf.dao.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import com.ixdario.testsupport.TestDatabase;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.PolicyJson;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.ProcessorProvider;

public class JdbcConfigReaderTest {

    @Test
    public void readsSystemConfigTenantConfigAndPolicies() throws Exception {
        TestDatabase.reset(
                "UPDATE t_uas_config SET config_value='', config_default_value='600' "
                        + "WHERE config_ename='uaf.challenge.validity.seconds'",
                "INSERT INTO t_tenant_config VALUES ('tenant1', 'uaf.exact.match', 'true')",
                "INSERT INTO t_auth_metadata (metadata_id, aaid, description, json_data, status, auth_type) "
                        + "VALUES ('m1', '004A#0001', 'spec', '{}', 1, '00')",
                "INSERT INTO t_policy VALUES ('p1', 'tenant1', '00', '01'), ('p2', 'tenant1', '00', '02')",
                "INSERT INTO t_policy_auth VALUES ('p1', 'm1')");
        try (Connection con = DbConnections.getConnectionWithAutoCommit(true)) {
            // as UAFServletContextListener.loadProperties reads it
            Properties props = new JdbcConfigReader(con).getSystemConfig();
            assertEquals("true", props.getProperty("uaf.license.accept"));
            // The stored value is empty, so its default 600 is returned in its place.
            assertEquals("600", props.getProperty("uaf.challenge.validity.seconds"));
            // This setting is read as an empty string, not as null.
            assertEquals("", props.getProperty("uaf.challenge.store.redis.server.encrypted.password"));

            GuiceUtil.setUafProperties(props);
            ConfigDao dao = ProcessorProvider.createConfigDao(con);
            assertEquals("true", dao.getTenantConfig("uaf.exact.match", "tenant1"));
            // A tenant with no row gets null, not another tenant's value.
            assertNull(dao.getTenantConfig("uaf.exact.match", "tenant2"));

            // p2 has no linked metadata and is left out
            Map<String, PolicyJson> policies = dao.getPolicies();
            // Names follow POLICY_<tenant>_<authType>_<transType>: p1, with tenant1, 00 and 01,
            // gives POLICY_tenant1_00_01.
            assertEquals(Collections.singleton("POLICY_tenant1_00_01"), policies.keySet());
            // The first authenticator of the first accepted set lists m1's AAID.
            assertEquals(Collections.singletonList("004A#0001"),
                    policies.get("POLICY_tenant1_00_01").getAccepted().get(0).get(0).getAaid());
        }
    }
}
