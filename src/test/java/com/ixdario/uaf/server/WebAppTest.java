/*
 * Starts one WebApp over a reset database with uaf.log.watch.ms at 200 and facets for tenants t1
 * and t2. It checks what startup left in the processor injector, the tenant facets endpoint, the
 * refusal of a non-JSON content type, and the single t_fido_log row written for a POST.
 */
package com.ixdario.uaf.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Injector;
import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.testsupport.TestDatabase;
import com.ixdario.testsupport.WebApp;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceProvider;
import com.ixdario.uaf.crypto.CryptoEngine;

/** The web application of web.xml started once over the test database, with the licence accepted. */
public class WebAppTest {
    /**
     * Shared by every test; created in start and closed in stop.
     */
    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception {
        // t2's facet is seeded so the facets test shows that only t1's names are listed, and
        // auth_code is left null.
        TestDatabase.reset(
                "UPDATE t_uas_config SET config_value='200' WHERE config_ename='uaf.log.watch.ms'",
                "INSERT INTO t_facets (tenant_id, facet_name, auth_code) VALUES "
                        + "('t1', 'android:apk-key-hash:abc', NULL), ('t1', 'ios:bundle-id:com.example', NULL), "
                        + "('t2', 'android:apk-key-hash:other', NULL)");
        app = new WebApp();
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void startupBuildsConfigCryptoAndChallengeStore() throws Exception {
        Injector injector = GuiceUtil.getProcessorInjector();
        // 200 is this test's row; the shipped value is 500
        assertEquals(200, injector.getInstance(ServerConfig.class).getLogWatchMillis());
        // After startup the crypto engine must already hold a server data cipher handler.
        assertNotNull(injector.getInstance(CryptoEngine.class).getServerDataCipherHandler());
        ChallengeStore store = injector.getInstance(UAFChallengeStoreServiceProvider.class).get();
        // Writes a probe key with a 60 second lifetime and reads it back through the same store.
        store.setRedisValue("webapptest.probe", 60, "up");
        assertEquals("up", store.getRedisValue("webapptest.probe"));
    }

    @Test
    public void facetsListsTheTenantsFacetNames() throws Exception {
        // The trees are compared as Gson elements, so whitespace does not matter, but array order
        // does: ids must come in the listed order.
        JsonObject facets = new JsonParser().parse(app.get("/uaf/t1/facets")).getAsJsonObject();
        assertEquals(new JsonParser().parse("{\"trustedFacets\":[{\"version\":{\"major\":1,\"minor\":0},"
                + "\"ids\":[\"android:apk-key-hash:abc\",\"ios:bundle-id:com.example\"]}]}"), facets);
    }

    @Test
    public void apiPostWithoutJsonContentTypeIs415() throws Exception {
        // This three-argument post sends the body as text/plain, and the answer must begin with
        // 415.
        assertTrue(app.post("/reg/receive", "text/plain", "{}").startsWith("415"));
    }

    @Test
    public void postLeavesOneFidoLogRowWithItsStatusCode() throws Exception {
        // Whatever statusCode /device/list returns for an empty object is the value the log row
        // must carry.
        int statusCode = new JsonParser().parse(app.post("/device/list", "{}"))
                .getAsJsonObject().get("statusCode").getAsInt();
        try (Connection con = TestDatabase.connect()) {
            // Polls up to 50 times at 100 ms, about five seconds, because the row may appear after
            // the answer.
            for (int i = 0; i < 50 && count(con) == 0; i++) {
                Thread.sleep(100);
            }
            try (ResultSet rs = con.createStatement().executeQuery("SELECT oper_code FROM t_fido_log")) {
                assertTrue("no t_fido_log row", rs.next());
                assertEquals(statusCode, rs.getInt(1));
                assertFalse("more than one row", rs.next());
            }
        }
    }

    private static int count(Connection con) throws Exception {
        try (ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM t_fido_log")) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
