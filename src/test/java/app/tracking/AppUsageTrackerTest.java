/*
 * Tests the usage tracker by calling AppUsageTracker and UsageCollector.Utils directly. Foreground
 * events feed collectUsage, reward levels are stored and looked up by accumulated seconds, and
 * findUsageToSend decides when a partner app's playtime is reported. Fixtures and helpers such as
 * GAME, campaign and pref come from TrackingTestBase.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.usage.UsageEvents.Event;

import app.tracking.UsageCollector.Utils;

import io.privonor.sdk.PrivonorPackageInstallReceiver;
import io.privonor.sdk.SharedPreferencesProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import testsupport.Wait;

/** The tracker up to API 25, constructed directly (the run is at API 35). */
public class AppUsageTrackerTest extends TrackingTestBase {

    void foreground(String packageName, long at) {
        // Records usage stats for the minute ending at at, plus a foreground event at that moment,
        // so the tracker sees packageName as the app last brought forward.
        usageStats().addUsageStats(4, UsageStatsBuilder.newBuilder().setPackageName(packageName)
                .setFirstTimeStamp(at - 60_000).setLastTimeStamp(at).setLastTimeUsed(at).build());
        usageStats().addEvent(packageName, at, Event.MOVE_TO_FOREGROUND);
    }

    /** The game, active since the last run, was left for another app: its 400 s are sent. */
    @Test
    public void collectUsageSendsThePlaytimeOfTheAppJustLeft() throws Exception {
        campaign(GAME, 60);
        clickAndInstall(GAME);
        PrivonorPackageInstallReceiver.checkInstalledApps(context);
        // The install check stores the game's reward levels in the background; waiting for a top
        // level keeps the test from racing it.
        Wait.until(() -> Utils.getTopRewardLevel(context, GAME) != null);
        long now = System.currentTimeMillis();
        // An open log entry for the game, started 400 s ago and marked as a partner app.
        AppActivityLogEntry playing = new AppActivityLogEntry(GAME, now - 400_000, now - 400_000);
        playing.setPartnerApp(true);
        Utils.insertActivityLogEntry(context, playing);
        // A later foreground app makes the game the app just left.
        foreground("com.other", now - 1000);

        new AppUsageTracker().collectUsage(context);
        assertEquals("com.other", Utils.getLastActivityLog(context).getPackageName());
        // Preference "p" must be false afterwards, and "q" must be at least the time taken before
        // collection.
        assertFalse(SharedPreferencesProvider.getBoolean(context, "p", true));
        assertTrue(number("q") >= now);
        // The send completes in the background, so the test waits for the stored usage to reach
        // 400 s in milliseconds.
        Wait.until(() -> partnerApp(GAME).getUsage() >= 400_000);
        assertTrue(tracked().usage.get(GAME) >= 400_000);
        // Entries that were sent are removed from the game's log.
        assertTrue(Utils.getActivityLogs(context, GAME).isEmpty());
    }

    void levels(long... seconds) {
        List<UsageRecord> records = new ArrayList<>();
        for (int i = 0; i < seconds.length; i++) {
            UsageRecord level = new UsageRecord();
            level.setPackageName(GAME);
            // Levels are numbered from 1 in argument order.
            level.setLevel(i + 1);
            level.setSeconds(seconds[i]);
            records.add(level);
        }
        Utils.insertRewardLevels(context, records);
    }

    /** Levels of 60, 120 and 300 s are reached at 60, 180 and 480 s of usage. */
    @Test
    public void rewardLevelIsTheHighestWhoseCumulativeSecondsAreReached() {
        levels(60, 120, 300);
        long[] seconds = {59, 60, 179, 180, 479, 480, 100_000};
        // The levels add up to 60, 180 and 480 s, so 59 s reaches none (0), 179 s is still level
        // 1, and 480 s and anything above is level 3.
        int[] expected = {0, 1, 1, 2, 2, 3, 3};
        for (int i = 0; i < seconds.length; i++) {
            UsageRecord level = Utils.getRewardLevelForSeconds(context, GAME, seconds[i]);
            assertEquals(expected[i], level == null ? 0 : level.getLevel());
        }
        assertEquals(3, Utils.getTopRewardLevel(context, GAME).getLevel());
        // Deleting above level 1 leaves level 1 as the top.
        Utils.deleteRewardLevelsAbove(context, GAME, 1);
        assertEquals(1, Utils.getTopRewardLevel(context, GAME).getLevel());
    }

    /** Whether leaving the game after playing sends its usage, given the seconds counted before. */
    boolean sends(long countedSeconds, long playedSeconds, boolean partnerApp) {
        // Each call starts from an empty log and a fresh game record holding countedSeconds in
        // milliseconds.
        Utils.clearActivityLog(context);
        PartnerApp game = new PartnerApp();
        game.setPackageName(GAME);
        game.setUsage(countedSeconds * 1000);
        Utils.insertPartnerApp(context, game);
        AppActivityLogEntry last = new AppActivityLogEntry(GAME, 1000, 1000);
        last.setPartnerApp(partnerApp);
        // The game was entered at 1000 ms, so leaving at 1000 + playedSeconds * 1000 ms means
        // playedSeconds of play.
        long left = 1000 + playedSeconds * 1000;
        return AppUsageTracker.findUsageToSend(context, last, new AppActivityLogEntry("com.other", left, left)) != null;
    }

    @Test
    public void usageIsSentAfterTheSendIntervalOrOnANewRewardLevel() {
        levels(60, 120, 300);
        // Totals: 30 s reaches no level and is not sent; 70 s passes level 1 at 60 s; 170 s stays
        // below 180 s; 180 s reaches level 2; 800 s is past the top level, yet 300 s of play is
        // sent; a non-partner app is not sent even after 600 s.
        assertFalse(sends(0, 30, true));
        assertTrue(sends(0, 70, true));
        assertFalse(sends(70, 100, true));
        assertTrue(sends(70, 110, true));
        assertTrue(sends(500, 300, true));
        assertFalse(sends(0, 600, false));

        pref("config_UsageCollectionSendInterval", 400_000);
        // With a 400 s interval, 300 s of play past the top level is no longer sent.
        assertFalse(sends(500, 300, true));
        pref("config_RepeatMaxLevel", true);
        // With the max level repeating, 300 s of play after 500 s is sent again, while 200 s is
        // not.
        assertTrue(sends(500, 300, true));
        assertFalse(sends(500, 200, true));
        assertFalse(sends(70, 100, true));
    }
}
