/*
 * Checks that loading an authenticator spec fails with DB_QUERY_METADATA_FAILED when its
 * attestationRootCertificates entry cannot be decrypted. The failed load must leave no json_data
 * cached for that AAID in the challenge store. The metadata row for AAID is added when the
 * processor injector starts.
 */
package com.ixdario.uaf.dao.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ixdario.testsupport.ProcessorInjector;
import com.ixdario.testsupport.UafFixture;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceProvider;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;

public class CachedAuthenticatorSpecStoreTest {
    private static final String AAID = "004A#0002";

    @BeforeClass
    public static void startServer() throws Exception {
        // the root certificate is vendor-encrypted data; without the vendor key it does not decrypt
        ProcessorInjector.start("INSERT INTO t_auth_metadata VALUES ('m2','" + AAID + "','Test authenticator','1','"
                + UafFixture.spec("\"attestationRootCertificates\":[\"AAAA*BBBB\"]") + "',1,'00')");
    }

    /** A root certificate that does not decrypt fails the load; no spec without it is returned or cached. */
    @Test
    public void aRootCertificateThatDoesNotDecryptFailsTheLoad() throws Exception {
        try (Connection con = DbConnections.getConnectionWithAutoCommit(true)) {
            // A successful load reaches fail, whose AssertionError the catch below then rejects
            // through the cast.
            new CachedAuthenticatorSpecStore(con).getSpecByAaid(AAID);
            fail("spec loaded without its root certificate");
        } catch (Exception e) {
            // Any exception that is not a DbProcessorException fails the case here with a
            // ClassCastException.
            assertEquals(UAFErrorCode.DB_QUERY_METADATA_FAILED, ((DbProcessorException) e).getErrorCode());
        }
        // Reads the json_data field of this AAID's spec cache key; the first value must be null.
        assertNull(GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class).get()
                .getvalue("uaf.challenge.store.redis.spec.aaid." + AAID, "json_data").get(0));
    }
}
