/*
 * Tests that a transaction text sent to /auth/receive reaches the authenticator as plain text or
 * as a rendered PNG, and that /auth/send accepts only a signature over that exact content. The
 * class setup resets the test database once for tenant "t6" with the fixture tenant and two
 * metadata/policy pairs that ask for PNG output. It then starts one WebApp that every test shares
 * and that is closed after the last one. Each test registers its own user and device ("dev-" plus
 * the user), so tests sharing that database do not see each other's registrations. Both helpers
 * follow the same path: register, build the auth context, add the base64 text, then call
 * authReceive.
 */
package com.ixdario.uaf.servlet.v1.handler;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdario.testsupport.TestAuthenticator;
import com.ixdario.testsupport.TestDatabase;
import com.ixdario.testsupport.UafFixture;
import com.ixdario.testsupport.WebApp;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.util.Convert;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /auth/receive with a transactionText and /auth/send confirming it: the text/plain authenticator
 * of the fixture (type "00") and one whose metadata asks for PNG (type "01", rendered by
 * PngTextRenderer), and one that asks for grey-plus-alpha PNG (type "02").
 */
public class TransactionConfirmationTest {
    /**
     * Metadata "m2" ties this AAID to the 8-bit RGB PNG characteristics below; policy "m2" gives
     * it auth type "01".
     */
    private static final String PNG_AAID = "004A#0002";
    /**
     * Metadata "m3" ties this AAID to the grey-plus-alpha characteristics; policy "m3" gives it
     * auth type "02".
     */
    private static final String GREY_ALPHA_AAID = "004A#0003";
    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception {
        // The first two entries of each policy array are spliced into the reset list right after
        // the metadata row they name.
        String[] png = UafFixture.policy("t6", "01", Flow.TRANS_TYPE, "m2");
        String[] greyAlpha = UafFixture.policy("t6", "02", Flow.TRANS_TYPE, "m3");
        // ArrayUtils.addAll concatenates the statement arrays into one reset. In the PNG standard,
        // colorType 2 is RGB and colorType 4 is grey with alpha, both at 8 bits per sample and 160
        // by 40 pixels.
        TestDatabase.reset(ArrayUtils.addAll(UafFixture.tenant("t6", Flow.TRANS_TYPE, "00"),
                UafFixture.metadata("m2", PNG_AAID, UafFixture.spec("\"tcDisplayContentType\":\"image/png\","
                        + "\"tcDisplayPNGCharacteristics\":[{\"width\":160,\"height\":40,\"bitDepth\":8,\"colorType\":2,"
                        + "\"compression\":0,\"filter\":0,\"interlace\":0}]")),
                png[0], png[1],
                UafFixture.metadata("m3", GREY_ALPHA_AAID, UafFixture.spec("\"tcDisplayContentType\":\"image/png\","
                        + "\"tcDisplayPNGCharacteristics\":[{\"width\":160,\"height\":40,\"bitDepth\":8,\"colorType\":4,"
                        + "\"compression\":0,\"filter\":0,\"interlace\":0}]")),
                greyAlpha[0], greyAlpha[1]));
        // The app starts only after the reset, so it serves the rows written above, and only then
        // are tenant t6's facets trusted.
        app = new WebApp();
        UafFixture.trustFacets("t6");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void textTransactionHashIsConfirmedAndAnotherRefused() throws Exception {
        confirm(new TestAuthenticator(UafFixture.AAID), "00", "text/plain", "hank");
    }

    @Test
    public void pngTransactionHashIsConfirmedAndAnotherRefused() throws Exception {
        confirm(new TestAuthenticator(PNG_AAID), "01", "image/png", "ivy");
    }

    @Test
    public void textWithABlankLineIsShownAsPng() throws Exception {
        // Only the content type is checked: even a text containing an empty line, from the two
        // newlines, is still issued as image/png for type "01".
        assertEquals("image/png", issue(new TestAuthenticator(PNG_AAID), "01", "jack", "Pay 100 to Zoe\n\nThanks")
                .get("contentType").getAsString());
    }

    @Test
    public void greyAlphaPngHasItsAlphaChannel() throws Exception {
        JsonObject transaction = issue(new TestAuthenticator(GREY_ALPHA_AAID), "02", "kim", "Pay 100 to Zoe");
        // Decoding the issued content with ImageIO gives one band for grey and one for alpha, so 2
        // bands, where an RGB image would give 3.
        assertEquals(2, ImageIO.read(new ByteArrayInputStream(Convert.fromBase64(transaction.get("content").getAsString())))
                .getRaster().getNumBands());
    }

    /** Registers the user and returns the one transaction that /auth/receive issues for the text. */
    private static JsonObject issue(TestAuthenticator authenticator, String authType, String user, String text)
            throws Exception {
        Flow.register(app, authenticator, "t6", user, "dev-" + user, authType);
        JsonObject context = Flow.authContext("t6", user, "dev-" + user, authType);
        context.addProperty("transactionText", Convert.toBase64(text.getBytes(StandardCharsets.UTF_8)));
        JsonObject answer = Flow.authReceive(app, context);
        // The whole reply is the assertion message, so a failing status shows what the server
        // said; 1200 is the success status checked after every step.
        assertEquals(answer.toString(), 1200, Flow.status(answer));
        // uafRequest is itself a JSON string, so it is parsed a second time; the first request's
        // first transaction is the one issued for the text.
        return JsonParser.parseString(answer.get("uafRequest").getAsString()).getAsJsonArray().get(0).getAsJsonObject()
                .getAsJsonArray("transaction").get(0).getAsJsonObject();
    }

    private static void confirm(TestAuthenticator authenticator, String authType, String contentType, String user)
            throws Exception {
        Flow.register(app, authenticator, "t6", user, "dev-" + user, authType);
        JsonObject context = Flow.authContext("t6", user, "dev-" + user, authType);
        context.addProperty("transactionText", Convert.toBase64("Pay 100 to Zoe".getBytes(StandardCharsets.UTF_8)));

        JsonObject answer = Flow.authReceive(app, context);
        assertEquals(answer.toString(), 1200, Flow.status(answer));
        String request = answer.get("uafRequest").getAsString();
        JsonObject issued = JsonParser.parseString(request).getAsJsonArray().get(0).getAsJsonObject();
        JsonObject transaction = issued.getAsJsonArray("transaction").get(0).getAsJsonObject();
        assertEquals(contentType, transaction.get("contentType").getAsString());
        // The hash is taken over the decoded content bytes. For a PNG authenticator these are the
        // image bytes, not the original text.
        byte[] content = Convert.fromBase64(transaction.get("content").getAsString());
        ServerData serverData = UAFSchemaBuilder.getGson().fromJson(
                issued.getAsJsonObject("header").get("serverData"), ServerData.class);
        // The base64 SHA-256 of the issued content must be the only member of serverData's
        // transaction hash set.
        assertEquals(Collections.singleton(Convert.toBase64(MessageDigest.getInstance("SHA-256").digest(content))),
                serverData.getTransactionHashSet());

        // Called without transaction bytes, the authenticator signs the request as issued, so the
        // server accepts it.
        assertEquals(1200, Flow.status(Flow.authSend(app, context, authenticator.authenticate(request))));

        // A new receive issues a fresh request, so the refusal that follows comes from the
        // transaction bytes and not from reusing the first request.
        request = Flow.authReceive(app, context).get("uafRequest").getAsString();
        // The authenticator is given other bytes in place of the issued content, so its
        // transaction hash is not in the server's set.
        answer = Flow.authSend(app, context,
                authenticator.authenticate(request, "Pay 900 to Zoe".getBytes(StandardCharsets.UTF_8)));
        assertEquals(answer.toString(), UAFErrorCode.PROTOCOL_TXN_HASH_VALIDATION_FAILED.getStatusCode(),
                Flow.status(answer));
    }
}
