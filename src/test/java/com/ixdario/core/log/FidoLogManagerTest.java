/*
 * A FidoLog handed to FidoLogStore is expected to reach t_fido_log through a later batch, not at
 * once. The test polls the table until a row appears, then compares that row's columns with the
 * fields it set.
 */
package com.ixdario.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ixdario.fido.log.FidoLogStore;
import com.ixdario.testsupport.ProcessorInjector;
import com.ixdario.testsupport.TestDatabase;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.schema.FidoLog;

public class FidoLogManagerTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // The injector is built on a freshly reset database, so t_fido_log starts empty and the
        // log manager is running before the test saves anything.
        ProcessorInjector.start();
    }

    @Test
    public void savedLogIsWrittenByTheNextBatch() throws Exception {
        FidoLog log = new FidoLog();
        log.setTransNo("tx1");
        log.setAppID("tenant1");
        log.setUserName("alice");
        log.setOperType(1);
        log.setOperCode(1200);
        // as ResponseFilter hands it over
        GuiceUtil.getProcessorInjector().getInstance(FidoLogStore.class).save(log);

        try (Connection con = TestDatabase.connect()) {
            // uaf.log.watch.ms is 500 in the shipped config
            for (int i = 0; i < 50 && count(con) == 0; i++) {
                // The test waits at most about 5 s (50 × 100 ms), ten times the batch interval,
                // and stops at the first row counted.
                Thread.sleep(100);
            }
            try (ResultSet rs = con.createStatement().executeQuery(
                    "SELECT transeq, tenant_id, user_name, oper_type, oper_code FROM t_fido_log")) {
                // If no row arrived in time, next() returns false and the message names the table.
                assertTrue("no t_fido_log row", rs.next());
                // transNo is stored as transeq and appID as tenant_id.
                assertEquals("tx1", rs.getString(1));
                assertEquals("tenant1", rs.getString(2));
                assertEquals("alice", rs.getString(3));
                assertEquals(1, rs.getInt(4));
                assertEquals(1200, rs.getInt(5));
            }
        }
    }

    /**
     * A new statement is opened on each call, and only the single COUNT row is read.
     */
    private static int count(Connection con) throws Exception {
        try (ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM t_fido_log")) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
