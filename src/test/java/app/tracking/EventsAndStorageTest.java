/*
 * Covers event posting, error reports and local storage through BackendApi and
 * UsageCollector.Utils against the local backend. The first test seeds the preferences the event
 * path reads for its URL and extras. It then sends the same error report three times to show the
 * once-a-day limit. The second test stores a partner app and reward levels, looks levels up by
 * accumulated seconds, and dumps the database and preferences as JSON.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.privonor.sdk.PrivonorParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import testsupport.Wait;

public class EventsAndStorageTest extends SdkInitTestBase {

    @Test
    public void eventsAndErrorReportsArePostedForTheUser() throws Exception {
        // The event URL is built from "h" and "f", and "aj" becomes the SessionID in Extra.
        prefs().edit().putString("h", "hash-1").putString("f", "user-1").putString("aj", "session-1").commit();
        BackendApi.getInstance(app).sendEventNoThrow(app, "offer_clicked", "user", new JSONObject().put("offer", 7),
                new JSONObject().put("k", "v"), new PrivonorParams.Builder().setPlacement("wall").build(), true);
        JSONObject event = event("offer_clicked");
        assertTrue(backend.requests.contains("POST /v2/event/sdk/hash-1/user/user-1"));
        assertEquals("user", event.getString("Channel"));
        assertEquals(7, event.getJSONObject("Context").getInt("offer"));
        // AppId is added to the given context next to "offer". Extra merges the SessionID, the
        // passed extras and the params' placement.
        assertEquals(app.getPackageName(), event.getJSONObject("Context").getString("AppId"));
        JSONObject extra = event.getJSONObject("Extra");
        assertEquals("session-1", extra.getString("SessionID"));
        assertEquals("v", extra.getString("k"));
        assertEquals("wall", extra.getString("placement"));

        ErrorReport.attach(app);
        for (int i = 0; i < 3; i++) {
            ErrorReport report = ErrorReport.create("offerwall");
            report.message("Page failed");
            report.priority(ErrorReport.ErrorPriority.HIGH);
            report.putExtra("url", "https://offers.example/" + i);
            report.throwable(new IllegalStateException("boom"));
            // Only the third report is marked important.
            if (i == 2) {
                report.markImportant();
            }
            report.send();
        }
        // the same report goes out once a day unless it is important
        Wait.until(() -> backend.errorReports.size() == 2);
        // The first report to arrive carries the component, priority, exception class and extras.
        // Its url index depends on which send went out first, hence startsWith.
        JSONObject report = backend.errorReports.get(0);
        assertEquals("offerwall", report.getString("Component"));
        assertEquals("HIGH", report.getString("Priority"));
        assertEquals(IllegalStateException.class.getName(), report.getString("Exception"));
        assertTrue(report.getJSONObject("Extra").getString("url").startsWith("https://offers.example/"));
        // Reports are posted to the error path under the sdk hash from "h".
        assertTrue(backend.requests.contains("POST /v2/error/sdk/hash-1"));
    }

    @Test
    public void partnerAppsAndRewardLevelsAreStoredAndRead() throws Exception {
        PartnerApp partnerApp = SdkInitTaskTest.installedPartnerApp("com.partner.game", 0);
        UsageCollector.Utils.insertPartnerApp(app, partnerApp);
        List<UsageRecord> levels = new ArrayList<>();
        long[] seconds = {60, 120, 300};
        for (int i = 0; i < seconds.length; i++) {
            UsageRecord level = new UsageRecord();
            level.setLevel(i + 1);
            level.setPackageName("com.partner.game");
            level.setSeconds(seconds[i]);
            level.setValue(10 * (i + 1));
            level.setCurrency("coins");
            levels.add(level);
        }
        UsageCollector.Utils.insertRewardLevels(app, levels);
        // a level sent again replaces the stored one
        levels.get(0).setValue(15);
        UsageCollector.Utils.insertRewardLevels(app, levels.subList(0, 1));

        assertEquals(partnerApp, UsageCollector.Utils.getPartnerApp(app, "com.partner.game"));
        assertNull(UsageCollector.Utils.getPartnerApp(app, "com.other"));
        // cumulative seconds 60, 180, 480
        assertEquals(2, UsageCollector.Utils.getRewardLevelForSeconds(app, "com.partner.game", 200).getLevel());
        assertEquals(3, UsageCollector.Utils.getRewardLevelForSeconds(app, "com.partner.game", 480).getLevel());
        assertNull(UsageCollector.Utils.getRewardLevelForSeconds(app, "com.partner.game", 59));
        // The result sums the values of levels 1 and 2: 15 after the replacement, plus 20.
        assertEquals(15 + 20, UsageCollector.Utils.getRewardSecondsBetween(app, "com.partner.game", 0, 2));

        // "f" is set so the dump's Preferences section has a known value to check.
        prefs().edit().putString("f", "user-1").commit();
        JSONObject dump = UsageCollector.Utils.dumpDatabase(app);
        JSONArray tables = dump.getJSONArray("DBTables");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tables.length(); i++) {
            names.add(tables.getJSONObject(i).getString("TableName"));
        }
        assertTrue(names.containsAll(java.util.Arrays.asList("PartnerApp", "RewardLevel")));
        JSONArray rewardLevels = tables.getJSONObject(names.indexOf("RewardLevel")).getJSONArray("Data");
        // There are three rows, not four, because the resent level replaced its stored row.
        assertEquals(3, rewardLevels.length());
        assertEquals("user-1", dump.getJSONObject("Preferences").getString("f"));
    }
}
