package com.ixdario.uaf.servlet.v1.handler;

import com.google.gson.JsonObject;
import com.ixdario.testsupport.TestAuthenticator;
import com.ixdario.testsupport.TestDatabase;
import com.ixdario.testsupport.UafFixture;
import com.ixdario.testsupport.WebApp;
import java.sql.*;
import org.junit.Test;

public class T6ProbeTest {
    @Test
    public void probe() throws Exception {
        TestDatabase.reset(UafFixture.tenant("t6", Flow.TRANS_TYPE, "00"));
        WebApp app = new WebApp();
        UafFixture.trustFacets("t6");
        TestAuthenticator a = new TestAuthenticator(UafFixture.AAID);
        Flow.register(app, a, "t6", "u", "dev", "00");
        JsonObject ctx = Flow.regContext("t6", "u", "dev", "00");
        ctx.addProperty("opType", "01");
        JsonObject r = Flow.post(app, "/reg/receive", ctx, null);
        System.out.println("PROBE single receive " + r);
        dump();
        TestAuthenticator b = new TestAuthenticator(UafFixture.AAID);
        JsonObject s = Flow.post(app, "/reg/send", ctx, b.register(r.get("uafRequest").getAsString()));
        System.out.println("PROBE single send " + s);
        dump();
        // server dereg then reregister
        JsonObject d = new JsonObject();
        d.addProperty("transNo", "x"); d.addProperty("userName", "u"); d.addProperty("rf1", ""); d.addProperty("rf2", "");
        d.addProperty("appID", "t6"); d.addProperty("deviceID", "dev"); d.addProperty("from", "01");
        d.addProperty("authType", "00"); d.addProperty("transType", "01");
        System.out.println("PROBE dereg01 " + Flow.post(app, "/reg/delete", d, null));
        dump();
        TestAuthenticator c = new TestAuthenticator(UafFixture.AAID);
        JsonObject r2 = Flow.regReceive(app, "t6", "u", "dev", "00");
        System.out.println("PROBE rereg " + Flow.regSend(app, "t6", "u", "dev", "00", c.register(r2.get("uafRequest").getAsString())));
        dump();
        app.close();
    }
    static void dump() throws Exception {
        try (Connection c = TestDatabase.connect(); ResultSet rs = c.createStatement().executeQuery("select keyid,status from t_authenticators")) {
            while (rs.next()) System.out.println("PROBE   auth " + rs.getString(1) + " " + rs.getInt(2));
        }
        try (Connection c = TestDatabase.connect(); ResultSet rs = c.createStatement().executeQuery("select dev_id,status from t_devices")) {
            while (rs.next()) System.out.println("PROBE   dev " + rs.getString(1) + " " + rs.getInt(2));
        }
    }
}
