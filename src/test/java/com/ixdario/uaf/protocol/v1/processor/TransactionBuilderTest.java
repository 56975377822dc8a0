/*
 * Follows a transaction text from TransactionBuilder.createTransactions, through serialized
 * ServerData, to AuthSignDataValidator. A fresh server is seeded with metadata showing text/plain
 * and with alice's authenticator on device d1. The built ServerData is serialized and parsed back
 * as a client would return it. A SignData carrying the SHA-256 of the text must then match the
 * hash held there.
 */
package com.ixdario.uaf.protocol.v1.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.inject.Injector;
import com.ixdario.testsupport.ProcessorInjector;
import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.crypto.CryptoEngine;
import com.ixdario.uaf.protocol.v1.authentication.AuthAssertionException;
import com.ixdario.uaf.protocol.v1.authentication.AuthSignDataValidator;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.uaf.protocol.v1.schema.SignData;
import com.ixdario.uaf.protocol.v1.schema.Transaction;
import com.ixdario.util.Convert;

import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;

public class TransactionBuilderTest {

    /**
     * alice's authenticator on device d1 (auth type 00, trans type 01) shows text/plain; the hash of
     * the text goes out in ServerData and the signed transaction hash is looked up there again.
     */
    @Test
    public void transactionTextHashInServerDataIsFoundAgainAtAuthentication() throws Exception {
        // tcDisplayContentType in json_data is what the built transaction reports as its content
        // type. The authenticator row links to the metadata through m1 and carries the device,
        // auth type and trans type later passed to createTransactions.
        Injector injector = ProcessorInjector.start(
                "INSERT INTO t_auth_metadata (metadata_id, aaid, description, json_data, status, auth_type) VALUES "
                        + "('m1', '004A#0001', 'test', '{\"authenticationAlgorithm\":1,\"publicKeyAlgAndEncoding\":256,"
                        + "\"assertionScheme\":\"UAFV1TLV\",\"authenticatorVersion\":1,\"attestationTypes\":[15880],"
                        + "\"tcDisplayContentType\":\"text/plain\"}', 1, '00')",
                "INSERT INTO t_authenticators (auth_id, user_name, tenant_id, metadata_id, aaid, keyid, key_format, "
                        + "sign_counter, reg_counter, device_id, auth_type, trans_type, status, createts, updatets) VALUES "
                        + "('a1', 'alice', 't1', 'm1', '004A#0001', 'AQID', 256, 0, 0, 'd1', '00', '01', 1, NOW(3), NOW(3))");
        CryptoEngine cryptoEngine = injector.getInstance(CryptoEngine.class);
        byte[] text = Convert.toUtf8("Pay 100 EUR to Bob");
        ServerData serverData = new ServerData().withChallenge(new byte[] {5, 6, 7, 8})
                .withPolicyName("POLICY_t1_00_01").withUserName("alice");

        // The text goes in as base64 of its UTF-8 bytes. createTransactions records the text's
        // hash in serverData, so serverData is serialized only after this call.
        List<Transaction> transactions = TransactionBuilder.createTransactions("alice", null,
                Convert.toBase64(text), serverData, cryptoEngine, "t1", "d1", "00", "01");
        assertEquals(1, transactions.size());
        assertEquals("text/plain", transactions.get(0).getContentType());

        // the server data travels to the client and back
        Gson gson = UAFSchemaBuilder.getGson();
        // Serializing and parsing again stands for the client round trip; the validator sees only
        // the returned copy.
        ServerData returned = gson.fromJson(gson.toJson(serverData), ServerData.class);
        // Looked up by tenant, user, AAID and the key ID string as stored in the seeded row.
        Authenticator authenticator = injector.getInstance(ProtocolProcessorBase.class)
                .findAuthenticator("t1", "alice", "004A#0001", "AQID");
        String finalChallenge = "eyJhcHBJRCI6InQxIn0";

        // The same authenticator, final challenge and returned ServerData serve both checks, so
        // only the text hash differs. The original text passes, while a changed amount fails with
        // PROTOCOL_TXN_HASH_VALIDATION_FAILED.
        new AuthSignDataValidator(authenticator, finalChallenge, returned)
                .validate(signData(finalChallenge, "Pay 100 EUR to Bob"));
        try {
            new AuthSignDataValidator(authenticator, finalChallenge, returned)
                    .validate(signData(finalChallenge, "Pay 900 EUR to Bob"));
            fail("a signed transaction text the server did not send was accepted");
        } catch (Exception e) {
            assertEquals(AuthAssertionException.class, e.getClass());
            assertEquals(UAFErrorCode.PROTOCOL_TXN_HASH_VALIDATION_FAILED, ((AuthAssertionException) e).getErrorCode());
        }
    }

    /**
     * SignData in transaction mode, with AAID, version and algorithm matching the seeded metadata.
     * Its final challenge and text hashes are SHA-256 over the UTF-8 bytes of the given strings.
     */
    private static SignData signData(String finalChallenge, String text) throws Exception {
        return new SignData().withAAID("004A#0001").withAuthenticatorVersion((short) 1).withSignAlgorithm(1)
                .withAuthenticationMode(Constants.AuthenticationMode.TXN_MODE.getValue())
                .withHashedFinalChallenge(sha256(finalChallenge))
                .withTransactionTextHash(sha256(text));
    }

    private static byte[] sha256(String s) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(Convert.toUtf8(s));
    }
}
