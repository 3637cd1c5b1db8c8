/*
 * Exercises ProtectionInitTask.initialize against the local rewards backend and a separate
 * ProtectionServer, whose address is passed through the protection.backend.url system property.
 * protectionInit clears the recorded outcomes, starts the task and waits for the listener's first
 * outcome. The tests check the backend init request, terms acceptance, the init events and the
 * ProtectionManager state. They also check the refusals for a null context, a concurrent call and
 * a fraud answer.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import privonor.sdk.client.ProtectionManager;
import standin.protection.ProtectionServer;
import testsupport.Wait;

public class ProtectionInitTaskTest extends SdkInitTestBase {

    String protectionInit() {
        outcomes.clear();
        ProtectionInitTask.initialize(activity, "hash-1", null, "net", "chan", listener);
        Wait.until(() -> !outcomes.isEmpty());
        return outcomes.get(0);
    }

    @Test
    public void protectionInitRunsTheBackendInitAcceptsTheTermsAndStartsProtection() throws Exception {
        // The server must run and its url be set before init. It is stopped in finally, so a
        // failed assertion leaves no server running.
        ProtectionServer protection = new ProtectionServer("hash-1").start();
        System.setProperty("protection.backend.url", protection.url());
        try {
            assertEquals("finished", protectionInit());
            // The backend init is flagged as a protection init, and the terms are then accepted.
            assertTrue(backend.initRequests.get(0).getBoolean("ProtectionInit"));
            assertTrue(ProtectionManager.isTosAccepted(app));
            JSONObject extra = event("init_finished").getJSONObject("Extra");
            assertEquals("net", extra.getString("ua_network"));
            assertEquals("chan", extra.getString("ua_channel"));
            // ProtectionManager starts in the background, and afterwards the server has at least
            // one user.
            Wait.until(() -> ProtectionManager.initialized);
            assertFalse(protection.users.isEmpty());

            // once done, a repeat for the same user answers at once
            assertEquals("finished", protectionInit());
            assertEquals(1, backend.initRequests.size());
        } finally {
            protection.stop();
        }
    }

    @Test
    public void protectionInitRefusesNoContextAndASecondCallAndReportsAFraudAnswer() throws Exception {
        // A null context fails at once, so the outcome is read without waiting.
        ProtectionInitTask.initialize(null, "hash-1", null, null, null, listener);
        assertEquals("PrivonorException: context is null", outcomes.get(0));

        // With a 406 answer, two back-to-back calls are made. The second is refused while the
        // first runs, so its refusal comes first, and the first call then ends with not available
        // for this user.
        answerInit(406, new JSONObject());
        outcomes.clear();
        ProtectionInitTask.initialize(activity, "hash-1", null, null, null, listener);
        ProtectionInitTask.initialize(activity, "hash-1", null, null, null, listener);
        Wait.until(() -> outcomes.size() == 2);
        assertEquals("PrivonorException: already initializing protection", outcomes.get(0));
        assertEquals("PrivonorException: not available for this user", outcomes.get(1));
        assertEquals("not available for this user", event("init_finished_error").getJSONObject("Context").getString("ErrorMessage"));
        // The terms stay unaccepted, and initReported() stays false for this refusal.
        assertFalse(ProtectionManager.isTosAccepted(app));
        assertFalse(initReported());
    }
}
