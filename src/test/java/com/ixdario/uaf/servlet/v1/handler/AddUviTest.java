/*
 * Registers a test authenticator for tenant t6 with exact and UVS matching turned on, then
 * authenticates with a different UVI to get the add-UVI status and its additionuvi. It posts that
 * value to /reg/adduvi and checks that both UVIs then pass. Finally it decrypts the candidate with
 * the shipped external key, moves its time back past uaf.add.uvi.time.out, encrypts it again and
 * expects the timeout status.
 */
package com.ixdario.uaf.servlet.v1.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ixdario.testsupport.Shipped;
import com.ixdario.testsupport.TestAuthenticator;
import com.ixdario.testsupport.TestDatabase;
import com.ixdario.testsupport.UafFixture;
import com.ixdario.testsupport.WebApp;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AdditionUvi;
import com.ixdario.util.Convert;
import com.ixdario.util.CryUtil;

import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An unknown UVI under uaf.exact.match + uaf.uvs.match, its encrypted additionuvi, and /reg/adduvi. */
public class AddUviTest {
    /**
     * The two four-byte values differ, so NEW_UVI is unknown to the server until it is added.
     */
    private static final byte[] UVI = {1, 1, 1, 1};
    private static final byte[] NEW_UVI = {2, 2, 2, 2};
    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception {
        // The tenant rows and both matching flags are merged into one reset, so the app starts
        // with them.
        TestDatabase.reset(ArrayUtils.addAll(UafFixture.tenant("t6", Flow.TRANS_TYPE, "00"),
                "INSERT INTO t_tenant_config VALUES ('t6','uaf.exact.match','true'),('t6','uaf.uvs.match','true')"));
        app = new WebApp();
        UafFixture.trustFacets("t6");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void aNewUviIsAddedThenAcceptedAndAnExpiredOneRefused() throws Exception {
        TestAuthenticator authenticator = new TestAuthenticator(UafFixture.AAID);
        authenticator.uvi = UVI;
        Flow.register(app, authenticator, "t6", "judy", "dev-j", "00");
        JsonObject context = Flow.authContext("t6", "judy", "dev-j", "00");

        // Switching after registration makes the next authentication present a UVI the server has
        // not seen.
        authenticator.uvi = NEW_UVI;
        JsonObject answer = authenticate(authenticator, context);
        assertEquals(answer.toString(), UAFErrorCode.PROTOCOL_ADD_UVI.getStatusCode(), Flow.status(answer));
        String additionUvi = answer.get("additionuvi").getAsString();

        JsonObject add = addUvi(additionUvi);
        assertEquals(add.toString(), 1200, Flow.status(add));
        // user_name is stored as the SHA-1 hex of the name, and the uvs text must contain the
        // Base64 of NEW_UVI.
        try (Connection c = TestDatabase.connect();
             ResultSet rs = c.createStatement().executeQuery("SELECT uvs FROM t_authenticators WHERE user_name='"
                     + DigestUtils.sha1Hex("judy") + "'")) {
            assertTrue(rs.next());
            assertTrue(rs.getString(1), rs.getString(1).contains(Convert.toBase64(NEW_UVI)));
        }
        assertEquals(1200, Flow.status(authenticate(authenticator, context)));
        authenticator.uvi = UVI;
        // The originally registered UVI must still pass after the addition.
        assertEquals(1200, Flow.status(authenticate(authenticator, context)));

        // the same candidate, issued longer ago than uaf.add.uvi.time.out
        String key = Shipped.configValue("uaf.default.external.encryption.key");
        AdditionUvi candidate = UAFSchemaBuilder.getGson().fromJson(
                new String(CryUtil.decryptAes128(Convert.fromBase64(additionUvi), key)), AdditionUvi.class);
        // The time becomes now minus the timeout minus 1000 ms. With a timeout of 60000, for
        // example, the candidate reads as issued 61000 ms ago, and the extra second keeps it past
        // the limit.
        candidate.setTime(System.currentTimeMillis() - Long.parseLong(Shipped.configValue("uaf.add.uvi.time.out")) - 1000);
        // The JSON is turned to bytes in the platform default charset, encrypted with the same key
        // and Base64-encoded before it is posted.
        JsonObject expired = addUvi(Convert.toBase64(
                CryUtil.encryptAes128(UAFSchemaBuilder.getGson().toJson(candidate).getBytes(), key)));
        assertEquals(expired.toString(), UAFErrorCode.PROTOCOL_ADD_UVI_TIME_OUT.getStatusCode(), Flow.status(expired));
    }

    private static JsonObject authenticate(TestAuthenticator authenticator, JsonObject context) throws Exception {
        // The uafRequest string from receive is handed to the authenticator, and its answer goes
        // to authSend with the same context.
        return Flow.authSend(app, context,
                authenticator.authenticate(Flow.authReceive(app, context).get("uafRequest").getAsString()));
    }

    private static JsonObject addUvi(String additionUvi) throws Exception {
        // The adduvi context holds only a transNo and the additionuvi value, and null is passed as
        // Flow.post's last argument.
        JsonObject context = new JsonObject();
        context.addProperty("transNo", "n-adduvi");
        context.addProperty("additionuvi", additionUvi);
        return Flow.post(app, "/reg/adduvi", context, null);
    }
}
