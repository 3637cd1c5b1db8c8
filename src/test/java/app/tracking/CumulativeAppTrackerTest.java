/*
 * Drives the usage tracker end to end against the Robolectric usage-stats shadow and the local
 * rewards backend. Events are added to the shadow, and then either collectUsage or the static
 * query, parse and aggregate steps turn them into intervals. The tests read back preferences,
 * stored partner apps, activity logs and request counts. Work that follows collectUsage runs in
 * the background, so results that depend on the backend's answer are awaited with Wait.until,
 * while synchronous effects are asserted at once.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.usage.UsageEvents.Event;

import app.tracking.UsageCollector.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder;

import standin.rewards.RewardsBackend;
import testsupport.Wait;

public class CumulativeAppTrackerTest extends TrackingTestBase {

    /** Usage events -> intervals -> stored and sent; the answer sets usage, reward time and level. */
    @Test
    public void collectUsageSendsThePartnerAppsIntervals() throws Exception {
        campaign(GAME, 60, 120);
        clickAndInstall(GAME);
        long now = System.currentTimeMillis();
        // The game is in the foreground from 600,000 to 400,000 ms ago, which is 200,000 ms or 200
        // seconds. An unrelated app is in the foreground from 300,000 to 200,000 ms ago.
        usageStats().addEvent(GAME, now - 600_000, Event.MOVE_TO_FOREGROUND);
        usageStats().addEvent(GAME, now - 400_000, Event.MOVE_TO_BACKGROUND);
        usageStats().addEvent("com.other", now - 300_000, Event.MOVE_TO_FOREGROUND);
        usageStats().addEvent("com.other", now - 200_000, Event.MOVE_TO_BACKGROUND);

        UsageCollector collector = Utils.getInstance();
        // Utils.getInstance() must hand out the cumulative tracker; otherwise the rest of the test
        // would exercise another collector.
        assertTrue(collector instanceof CumulativeAppTracker);
        collector.collectUsage(context);
        // This is checked as soon as collectUsage returns. "bg" already holds the last processed
        // event's time, which is the other app's background at now - 200,000, so non-partner apps
        // also move it.
        assertEquals(now - 200_000, number("bg"));
        // The reward time and the "an" flag are set after the backend answers in the background,
        // hence the wait.
        Wait.until(() -> partnerApp(GAME).getLastRewardTime() != 0 && flag("an"));
        // The last reward time is the end of the game's interval. The usage is that interval's
        // 200,000 ms, and the answer puts the game at level 2.
        assertEquals(now - 400_000, partnerApp(GAME).getLastRewardTime());
        assertEquals(200_000, partnerApp(GAME).getUsage());
        assertEquals(2, Utils.getTopRewardLevel(context, GAME).getLevel());
        // Intervals that were sent and answered are not left in the activity log.
        assertTrue(Utils.getActivityLogs(context, GAME).isEmpty());
        assertEquals(1, requests("/installed"));

        // A second run finds no events after "bg", so it logs no interval and the usage endpoint
        // still counts one request.
        collector.collectUsage(context);
        assertNull(Utils.getLastActivityLog(context));
        assertEquals(1, requests("/v2/usage/sdk/"));
    }

    @Test
    public void heldLockForegroundPartnerAppOrMissingTermsCollectNothing() {
        clickAndInstall(GAME);
        long now = System.currentTimeMillis();
        usageStats().addEvent(GAME, now - 60_000, Event.MOVE_TO_FOREGROUND);

        // While "bf" holds the current time, collection does nothing: no install is reported and
        // "bf" keeps its value.
        pref("bf", now);
        Utils.getInstance().collectUsage(context);
        assertEquals(0, requests("/installed"));
        assertEquals(now, number("bf"));

        // With "bf" cleared, the run goes ahead and reports the install. The game is still in the
        // foreground, so no interval closes and "bg" stays 0. Afterwards "bf" is back to 0.
        pref("bf", null);
        Utils.getInstance().collectUsage(context);
        Wait.until(() -> requests("/installed") == 1);
        assertEquals(0, number("bg"));
        assertEquals(0, number("bf"));

        // Closing the game's interval while "i" is false still collects nothing: there is no
        // second install report and "bg" is unchanged.
        usageStats().addEvent(GAME, now - 30_000, Event.MOVE_TO_BACKGROUND);
        pref("i", false);
        Utils.getInstance().collectUsage(context);
        assertEquals(1, requests("/installed"));
        assertEquals(0, number("bg"));
    }

    /**
     * Builds a usage event that names its activity class, so pauses of different activities in one
     * package can be told apart.
     */
    static Event event(String packageName, String activity, long time, int type) {
        return EventBuilder.buildEvent().setPackage(packageName).setClass(activity).setTimeStamp(time).setEventType(type).build();
    }

    /** From the stored start on: pause closes an interval only for its own activity, a switch or screen off any. */
    @Test
    public void usageEventsAggregateIntoIntervals() {
        // The stored start of 500 drops com.E's foreground event at 100.
        pref("bg", 500L);
        // Each row is a package letter, a time and a type. A fourth element gives the activity
        // "Other" instead of "Main".
        int[][] events = {
                {'E', 100, Event.MOVE_TO_FOREGROUND},
                {'A', 1000, Event.MOVE_TO_FOREGROUND}, {'A', 2000, Event.ACTIVITY_PAUSED, 2}, {'A', 2500, Event.USER_INTERACTION},
                {'A', 3000, Event.ACTIVITY_PAUSED},
                {'B', 3500, Event.ACTIVITY_STOPPED}, {'B', 4000, Event.MOVE_TO_FOREGROUND}, {'C', 5000, Event.MOVE_TO_FOREGROUND},
                {'C', 6000, Event.MOVE_TO_FOREGROUND}, {'S', 7000, Event.SCREEN_NON_INTERACTIVE},
                {'D', 8000, Event.MOVE_TO_FOREGROUND}};
        for (int[] e : events) {
            usageStats().addEvent(event("com." + (char) e[0], e.length > 3 ? "Other" : "Main", e[1], e[2]));
        }
        List<String> intervals = new ArrayList<>();
        for (AppActivityLogEntry entry : CumulativeAppTracker.aggregateUsageIntervals(context,
                CumulativeAppTracker.parseUsageEvents(CumulativeAppTracker.queryUsageEvents(context)))) {
            intervals.add(entry.getPackageName() + " " + entry.getStart() + "-" + entry.getStop());
        }
        // Traced: A opens at 1000; its pause at 2000 is for "Other" and leaves it open; the
        // interaction at 2500 is ignored; the "Main" pause at 3000 closes 1000-3000. B's stop at
        // 3500 comes before B opens at 4000. C's foreground at 5000 closes B. C's repeat at 6000
        // keeps C open, and screen off at 7000 closes it. D at 8000 is never closed, so it is not
        // returned.
        assertEquals(List.of("com.A 1000-3000", "com.B 4000-5000", "com.C 5000-7000"), intervals);
    }

    /** A failed upload leaves the intervals unsent, so the next run sends them again. */
    @Test
    public void failedUploadKeepsTheIntervalsForTheNextRun() throws Exception {
        // Every usage upload is answered with HTTP 500.
        backend.route("POST", "/v2/usage/sdk/.*", call -> RewardsBackend.Answer.json(500, new JSONObject().put("Error", "down")));
        clickAndInstall(GAME);
        long now = System.currentTimeMillis();
        usageStats().addEvent(GAME, now - 90_000, Event.MOVE_TO_FOREGROUND);
        usageStats().addEvent(GAME, now - 30_000, Event.MOVE_TO_BACKGROUND);
        Utils.getInstance().collectUsage(context);
        // The log is empty right after collectUsage and fills only once the upload has failed, so
        // the interval is stored back rather than dropped.
        assertTrue(Utils.getActivityLogs(context, GAME).isEmpty());
        Wait.until(() -> !Utils.getActivityLogs(context, GAME).isEmpty());
        AppActivityLogEntry kept = Utils.getActivityLogs(context, GAME).first();
        assertEquals(now - 90_000, kept.getStart());
        // A null transaction id marks the entry as unsent. The backend saw three upload attempts,
        // and no usage was credited.
        assertNull(kept.transactionId);
        assertEquals(3, requests("/v2/usage/sdk/"));
        assertEquals(0, partnerApp(GAME).getUsage());
    }
}
