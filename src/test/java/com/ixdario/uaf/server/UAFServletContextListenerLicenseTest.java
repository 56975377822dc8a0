/*
 * Resets the database with uaf.license.accept false and requires that the web app does not start,
 * with the licence message somewhere in the failure's cause chain.
 */
package com.ixdario.uaf.server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ixdario.testsupport.TestDatabase;
import com.ixdario.testsupport.WebApp;

public class UAFServletContextListenerLicenseTest {

    @Test
    public void startupIsRefusedWhileTheLicenceIsNotAccepted() throws Exception {
        TestDatabase.reset("UPDATE t_uas_config SET config_value='false' WHERE config_ename='uaf.license.accept'");
        // A failure reported through startupFailure and one thrown by the WebApp constructor or
        // close both count.
        Throwable failure = null;
        try (WebApp app = new WebApp()) {
            failure = app.startupFailure();
        } catch (Exception e) {
            failure = e;
        }
        assertNotNull("the web app started", failure);
        StringBuilder messages = new StringBuilder();
        // The message may sit on any cause, so every message in the chain is joined before the
        // search.
        for (Throwable t = failure; t != null; t = t.getCause()) {
            messages.append(t.getMessage()).append('\n');
        }
        assertTrue(messages.toString(), messages.toString().contains(
                "accept license by setting: uaf.license.accept to true in the t_uas_config"));
    }
}
