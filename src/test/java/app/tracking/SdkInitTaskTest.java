/*
 * Runs SdkInitTask through Privonor.init against the local rewards backend and checks what one
 * init leaves behind. That covers the request body, the saved user and config preferences, the
 * installed bundle, the started service, the deferred requests, the engage notification, the
 * events and the remote log lines. Further tests cover refusals, the repeat-init shortcut, fraud
 * and error answers, the retry with the full app list, migration of legacy preference keys,
 * saveInitResponse and downloadBundle. Work that continues after the listener's outcome is awaited
 * with Wait.until.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import io.privonor.sdk.DeviceStatusService;
import io.privonor.sdk.Privonor;
import io.privonor.sdk.PrivonorParams;
import io.privonor.sdk.PrivonorUserProfile;
import io.privonor.sdk.SharedPreferencesProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import privonor.sdk.client.ProtectionManager;
import standin.rewards.RewardsBackend;
import testsupport.Wait;

public class SdkInitTaskTest extends SdkInitTestBase {

    /**
     * Builds an installed partner app. A non-zero postInstallRewardCoins makes it a PIR app, which
     * gets no engage notification.
     */
    static PartnerApp installedPartnerApp(String packageName, int postInstallRewardCoins) {
        PartnerApp partnerApp = new PartnerApp();
        partnerApp.setPackageName(packageName);
        partnerApp.setAppName(packageName);
        partnerApp.setInstalled(true);
        partnerApp.setPostInstallRewardCoins(postInstallRewardCoins);
        return partnerApp;
    }

    /**
     * Recorded requests are method-and-path strings, so matching the end ignores the method, hash
     * and user parts.
     */
    boolean requested(String pathEnd) {
        return backend.requests.stream().anyMatch(r -> r.endsWith(pathEnd));
    }

    @Test
    public void initRunsTheWholeWayAndTellsTheListenerAndTheBackend() throws Exception {
        acceptedTerms();
        // com.partner.engage has no post-install reward and com.partner.pir has 50, so only the
        // first is expected to get an engage notification.
        UsageCollector.Utils.insertPartnerApps(app, Arrays.asList(
                installedPartnerApp("com.partner.engage", 0), installedPartnerApp("com.partner.pir", 50)));
        // The backend serves one config, one bundle config and the SupportsPIRRewards flag, which
        // init must save.
        backend.configs.put(config("EnableEngageNotification", true));
        backend.bundleConfigs.put(config("Theme", "dark"));
        backend.flags.put("SupportsPIRRewards", true);
        Privonor.Options options = new Privonor.Options();
        options.setUserId("ext-1");
        options.setParams(new PrivonorParams.Builder().setUaNetwork("net").build());

        assertEquals("finished", init("hash-1", options));

        JSONObject request = backend.initRequests.get(0);
        // The device id is sent as its SHA-256 hash, and the backend keys the user by the sdk hash
        // plus that hash.
        assertEquals(BackendApi.sha256(ANDROID_ID), request.getString("DeviceIDHash"));
        assertEquals("ext-1", request.getString("ExternalUserID"));
        assertTrue(request.getBoolean("Accepted"));
        RewardsBackend.User user = backend.users.get("hash-1/" + BackendApi.sha256(ANDROID_ID));
        // The answer's user uuid is saved as "f", the external id as "g" and the sdk hash as "h".
        assertEquals(user.uuid, prefs().getString("f", null));
        assertEquals("ext-1", prefs().getString("g", null));
        assertEquals("hash-1", prefs().getString("h", null));
        assertTrue(prefs().getLong("bg", 0L) > 0L);
        assertTrue(prefs().contains("AJDOE_BROWSER_USER_AGENT"));
        assertEquals(DeviceStatusService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(45, prefs().getInt("bd", 0));
        // Configs are saved under config_ and bundle configs under config_bundle_. "n" takes the
        // bundle version once index.html has been unpacked into the bundle directory.
        assertTrue(prefs().getBoolean("config_EnableEngageNotification", false));
        assertEquals("dark", prefs().getString("config_bundle_Theme", null));
        assertEquals(backend.bundleVersion, prefs().getInt("n", 0));
        assertTrue(new File(UsageCollector.Utils.getBundleDirectory(app), "index.html").exists());
        assertTrue(ProtectionManager.isTosAccepted(app));

        // deferred setup (PIR progress, usage history, engagement suppression) and the engage
        // notification of the installed partner app without a post-install reward
        Wait.until(() -> requested("/progress") && requested("/history") && requested("/suppression"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The engage notification is posted under the app's package as tag and its hash plus 4367
        // as id, and an app_engage_created event names it.
        assertTrue(shadowOf(notifications).getNotification("com.partner.engage", "com.partner.engage".hashCode() + 4367) != null);
        assertEquals("com.partner.engage", event("app_engage_created").getJSONObject("Context").getString("app_id"));
        JSONObject extra = event("init_finished").getJSONObject("Extra");
        // init_finished carries the session id stored as "aj", the ua network from the params, and
        // a Duration.
        assertEquals(prefs().getString("aj", null), extra.getString("SessionID"));
        assertEquals("net", extra.getString("ua_network"));
        assertTrue(extra.has("Duration"));

        // the remote log sink named by the answer posts lines from INFO up with the device snapshot
        Wait.until(() -> backend.logLines.stream().anyMatch(l -> "Initialized successfully.".equals(l.optString("Message"))));
        // No DEBUG line arrives, and every line carries the device snapshot with ANDROID_ID as
        // PrimaryPreferenceValue.
        for (JSONObject line : backend.logLines) {
            assertFalse("DEBUG".equals(line.getString("Level")));
            assertEquals(ANDROID_ID, line.getJSONObject("Device").getString("PrimaryPreferenceValue"));
        }
    }

    @Test
    public void initIsRefusedWithoutHashOutsideTheMainProcessAndWhileRunning() {
        // None of the three refusals reaches the backend; only one init request is counted at the
        // end.
        assertEquals("PrivonorException: sdk hash is null", init(null, null));
        assertEquals("PrivonorException: sdk hash is empty", init("", null));
        Privonor.Options options = new Privonor.Options();
        // A process name with a suffix after the package counts as another process.
        options.processName = app.getPackageName() + ":remote";
        assertTrue(init("hash-1", options).startsWith("PrivonorException: init() method should only run on the main process"));
        // After overrideProcessName is set to "", the following calls run as the main process and
        // can finish.
        ProcessHelper.overrideProcessName.set("");

        outcomes.clear();
        // The second call arrives while the first runs, so its refusal is the first outcome and
        // the first call's finish is the second.
        Privonor.init(activity, "hash-1", null, listener);
        Privonor.init(activity, "hash-1", null, listener);
        Wait.until(() -> outcomes.size() == 2);
        assertEquals(Arrays.asList("PrivonorException: Already initializing.", "finished"), outcomes);
        assertEquals(1, backend.initRequests.size());
    }

    @Test
    public void repeatInitTakesTheShortcutUntilTheUserChanges() throws Exception {
        acceptedTerms();
        Privonor.Options options = new Privonor.Options();
        options.setUserId("ext-1");
        options.userProfile = new PrivonorUserProfile("f", new Date(631152000123L));
        assertEquals("finished", init("hash-1", options));
        String session = prefs().getString("aj", null);

        // The same hash, user and profile take the shortcut: there is no new backend request and
        // the session in "aj" is kept, yet a second init_finished event is sent.
        assertEquals("finished", init("hash-1", options));
        assertEquals(1, backend.initRequests.size());
        assertEquals(session, prefs().getString("aj", null));
        Wait.until(() -> backend.events.stream().filter(e -> "init_finished".equals(e.optString("Message"))).count() == 2);

        // A new external user id forces a full init, and the new id is saved as "g".
        options.setUserId("ext-2");
        assertEquals("finished", init("hash-1", options));
        assertEquals(2, backend.initRequests.size());
        assertEquals("ext-2", prefs().getString("g", null));
    }

    @Test
    public void fraudAnswerCountsAsDoneUnlessLegacyProtectionIsOn() throws Exception {
        // A 406 answer still finishes, stores the fraud status code in "m" and sends
        // init_finished.
        answerInit(406, new JSONObject());
        assertEquals("finished", init("hash-1", null));
        assertEquals(FraudStatus.FRAUD.getCode(), prefs().getInt("m", 0));
        event("init_finished");

        // With config_UseLegacyProtection on, the same answer fails with not available for this
        // user and sends init_finished_error. This follows a second init POST, and no error report
        // is made.
        prefs().edit().putBoolean("config_UseLegacyProtection", true).commit();
        assertEquals("PrivonorException: not available for this user", init("hash-1", null));
        event("init_finished_error");
        assertEquals(2, backend.requests.stream().filter("POST /v2/init/sdk/hash-1"::equals).count());
        assertFalse(initReported());
    }

    @Test
    public void missingProfileDataIsRetriedWithTheFullAppList() throws Exception {
        acceptedTerms();
        // The backend demands the full app list, so init retries. The first request has
        // FullAppList false, and the last has it true, with Apps listing the host package.
        backend.requireFullAppList = true;
        assertEquals("finished", init("hash-1", null));
        JSONObject last = backend.initRequests.get(backend.initRequests.size() - 1);
        assertFalse(backend.initRequests.get(0).getBoolean("FullAppList"));
        assertTrue(last.getBoolean("FullAppList"));
        assertTrue(new JSONArray(last.getString("Apps")).toString().contains(app.getPackageName()));
    }

    @Test
    public void failuresReachTheListenerWithAnEventAndAReportUnlessTransient() throws Exception {
        // 503 counts as transient. The listener gets the server error and init_finished_error
        // carries it, but init stays off and no report is made.
        answerInit(503, new JSONObject());
        assertEquals("PrivonorServerException: A server error occurred (HTTP 503)", init("hash-1", null));
        JSONObject errorEvent = event("init_finished_error");
        assertTrue(errorEvent.getJSONObject("Context").getString("ErrorMessage").contains("HTTP 503"));
        assertFalse(SdkInitTask.isInitialized());
        assertFalse(initReported());

        // 500 is reported, producing an error report with component init, priority MEDIUM and the
        // exception message.
        answerInit(500, new JSONObject());
        assertEquals("PrivonorServerException: A server error occurred (HTTP 500)", init("hash-1", null));
        assertTrue(initReported());
        Wait.until(() -> backend.errorReports.stream().anyMatch(r -> "init".equals(r.optString("Component"))));
        JSONObject report = backend.errorReports.stream().filter(r -> "init".equals(r.optString("Component"))).findFirst().get();
        assertEquals("MEDIUM", report.getString("Priority"));
        assertEquals("A server error occurred (HTTP 500)", report.getString("ExceptionMessage"));

        // an answer that cannot be saved is a client error (code 0), reported as well
        prefs().edit().remove("__errinit:Error while initializing the SDK").commit();
        // An answer with only UserUUID lacks Permission, so saving it fails as a client error.
        answerInit(200, new JSONObject().put("UserUUID", "u-1"));
        assertEquals("PrivonorClientException: A client error occurred: Permission is not provided", init("hash-1", null));
        assertTrue(initReported());
    }

    @Test
    public void legacyKeysMoveOnceAndOldErrorStampsAreDropped() throws Exception {
        long now = System.currentTimeMillis();
        // The legacy keys are joined by two error stamps, one two days old and one current.
        prefs().edit().putInt("partner_apps_count_offerwall", 4).putString("external_user_id", "old-ext")
                .putBoolean("tos_accepted", true).putString("tos_accepted_date", "2024-01-02T03:04:05.000Z")
                .putInt("tos_accepted_version", 2).putLong("last_job_run", 77L)
                .putLong("__errold:x", now - 2 * 86400000L).putLong("__errnew:x", now).commit();

        assertEquals("finished", init("hash-1", null));

        // Traced: partner_apps_count_offerwall moves to "a", external_user_id to "g", tos_accepted
        // to "i", tos_accepted_version to "k" and last_job_run to "q"; "p" and "r" end up true.
        assertEquals(4, prefs().getInt("a", 0));
        assertEquals("old-ext", prefs().getString("g", null));
        assertTrue(prefs().getBoolean("i", false));
        assertEquals(2, prefs().getInt("k", 0));
        assertEquals(77L, prefs().getLong("q", 0L));
        assertTrue(prefs().getBoolean("p", false));
        assertTrue(prefs().getBoolean("r", false));
        // The legacy keys and the two-day-old stamp are removed and the current stamp stays. "v"
        // gets a time no earlier than the test start.
        for (String key : new String[]{"partner_apps_count_offerwall", "external_user_id", "tos_accepted", "last_job_run", "__errold:x"}) {
            assertFalse(key, prefs().contains(key));
        }
        assertTrue(prefs().contains("__errnew:x"));
        assertTrue(prefs().getLong("v", 0L) >= now);
        // the accepted terms moved in time for the backend init
        assertEquals(2, backend.initRequests.get(0).getInt("AcceptanceVersion"));
    }

    @Test
    public void savedConfigsReplaceTheOldOnesAndReadBackInTheirTypes() throws Exception {
        // The stale config keys are to be dropped, and "i" is true until the answer's
        // Permission.Accepted false overwrites it.
        prefs().edit().putString("config_Old", "x").putString("config_bundle_Old", "y").putBoolean("i", true).commit();
        JSONObject answer = new JSONObject().put("UserUUID", "u-1")
                .put("Configs", new JSONArray().put(config("Rate", 2.5)).put(config("SyncMillis", 600000))
                        .put(config("Big", 10000000000L)).put(config("Currency", "coins")))
                .put("BundleConfigs", new JSONArray().put(config("Theme", "dark")))
                .put("Permission", new JSONObject().put("Accepted", false));
        SdkInitTask.saveInitResponse(app, new InitResponse(answer), FraudStatus.NONE, false);

        assertFalse(prefs().contains("config_Old"));
        assertFalse(prefs().contains("config_bundle_Old"));
        // Each config reads back in its JSON type: 2.5 as a double, 600000 as a long, 10000000000
        // as a long beyond the int range, and Currency as a string.
        assertEquals(2.5, (Double) SharedPreferencesProvider.get(app, "config_Rate", "double"), 0);
        assertEquals(600000L, (long) SharedPreferencesProvider.getLong(app, "config_SyncMillis", 0L));
        assertEquals(10000000000L, (long) SharedPreferencesProvider.getLong(app, "config_Big", 0L));
        assertEquals("coins", SharedPreferencesProvider.getString(app, "config_Currency", null));
        assertEquals("dark", SharedPreferencesProvider.getString(app, "config_bundle_Theme", null));
        assertEquals("u-1", prefs().getString("f", null));
        assertFalse(prefs().getBoolean("i", true));

        // an answer without bundle configs leaves none
        answer.remove("BundleConfigs");
        // A second save with the last argument true and no BundleConfigs removes the bundle
        // configs but keeps the regular ones.
        SdkInitTask.saveInitResponse(app, new InitResponse(answer), FraudStatus.NONE, true);
        assertFalse(prefs().contains("config_bundle_Theme"));
        assertTrue(prefs().contains("config_Currency"));
    }

    @Test
    public void bundleIsInstalledOnlyWithItsChecksum() throws Exception {
        prefs().edit().putString("h", "hash-1").commit();
        BackendApi api = BackendApi.getInstance(app);
        String url = backend.url + "/bundles/" + backend.bundleVersion + "/ow.zip";
        File directory = new File(UsageCollector.Utils.getBundleDirectory(app));
        try {
            // The checksum's first character is swapped between 0 and 1, so the value always
            // differs from the right one, and the call must throw.
            api.downloadBundle(app, url, backend.bundleVersion, (backend.bundleChecksum.startsWith("0") ? "1" : "0") + backend.bundleChecksum.substring(1), true);
            throw new AssertionError("a wrong checksum was accepted");
        } catch (BackendException e) {
            // A checksum mismatch is a BackendException with code 0. Nothing is unpacked, and "n"
            // is not saved.
            assertEquals(0, e.getErrorCode());
        }
        assertFalse(new File(directory, "index.html").exists());
        assertFalse(prefs().contains("n"));

        // With the right checksum, the zip is unpacked to index.html, the zip itself is deleted
        // and "n" takes the bundle version.
        api.downloadBundle(app, url, backend.bundleVersion, backend.bundleChecksum, true);
        assertTrue(new File(directory, "index.html").exists());
        assertFalse(new File(directory, "ow.zip").exists());
        assertEquals(backend.bundleVersion, prefs().getInt("n", 0));
    }
}
