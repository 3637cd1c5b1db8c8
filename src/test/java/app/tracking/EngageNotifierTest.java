/*
 * Checks the engagement reminder. installPartnerApps stores four installed partner apps, each with
 * a stale notification whose id is its package hash plus 4367. It gives one app pending usage and
 * registers a launcher activity for the game. showEngageNotifications then decides which app keeps
 * a reminder. Posted reminders and their taps are reported to the local backend as events, which
 * the tests await. EngageNotifier.notificationsShown stops a second posting until it is reset to
 * false.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import app.tracking.UsageCollector.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import testsupport.Wait;

public class EngageNotifierTest extends TrackingTestBase {
    /** Installed partner apps, each with a notification left from an earlier run, and the game's launcher. */
    void installPartnerApps() throws Exception {
        pref("config_EnableEngageNotification", true);
        pref("config_Currency", "coins");
        // Only the game qualifies: com.partner.busy gets a pending activity log entry below,
        // com.partner.hidden hides engagement, and com.partner.pir has a post-install reward.
        Utils.savePartnerApps(context, new JSONArray().put(new JSONObject().put("PackageName", GAME).put("AppTitle", "Game"))
                .put(new JSONObject().put("PackageName", "com.partner.busy").put("AppTitle", "Busy"))
                .put(new JSONObject().put("PackageName", "com.partner.hidden").put("HideEngagementNotification", true))
                .put(new JSONObject().put("PackageName", "com.partner.pir").put("PostInstallRewardCoins", 40)));
        for (PartnerApp app : Utils.getAllPartnerApps(context).values()) {
            app.setInstalled(true);
            Utils.insertPartnerApp(context, app);
            // The stale notifications use the same tag and id a new reminder would use, so the
            // test sees which ones are removed or replaced.
            notifications().notify(app.getPackageName(), app.getPackageName().hashCode() + 4367, new Notification());
        }
        Utils.insertActivityLogEntry(context, new AppActivityLogEntry("com.partner.busy", 1000, 5000));
        PackageInfo game = install(GAME, 5000L);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = GAME;
        launcher.activityInfo.name = GAME + ".Main";
        launcher.activityInfo.applicationInfo = game.applicationInfo;
        // A tap resolves this launcher entry, and the test reads its class name back from the
        // started intent.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(GAME), launcher);
    }

    /** One notification for the engageable app without pending usage; its tap opens the app and is told to the backend. */
    @Test
    public void engageNotificationIsPostedOnceAndItsTapOpensTheApp() throws Exception {
        installPartnerApps();
        EngageNotifier.showEngageNotifications(context);
        // A single notification remains, so the stale notifications of the other three apps were
        // removed.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Notification engage = shadowOf(notifications()).getNotification(GAME, GAME.hashCode() + 4367);
        // The title takes the currency from config_Currency, and the text takes the app's title.
        assertEquals("Earn more coins", shadowOf(engage).getContentTitle());
        assertEquals("Open Game and keep playing.", shadowOf(engage).getContentText());
        Wait.until(() -> backend.events.size() == 1);
        assertEquals("app_engage_created", backend.events.get(0).getString("Message"));
        assertEquals(GAME, backend.events.get(0).getJSONObject("Context").getString("app_id"));

        // Once notificationsShown is set by the first pass, a second call posts nothing, even with
        // the tray emptied.
        notifications().cancelAll();
        EngageNotifier.showEngageNotifications(context);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // Firing the content intent like a tap sends app_engage_clicked on the user channel. It
        // also starts the game's launcher activity with FLAG_ACTIVITY_NEW_TASK, which a start from
        // a non-activity context requires.
        engage.contentIntent.send();
        Wait.until(() -> backend.events.size() == 2);
        assertEquals("app_engage_clicked", backend.events.get(1).getString("Message"));
        assertEquals("user", backend.events.get(1).getString("Channel"));
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(GAME + ".Main", opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** A tapped app's reminders are suppressed by the backend for a while; then its notification is removed. */
    @Test
    public void suppressedOrDisabledEngagementPostsNothing() throws Exception {
        installPartnerApps();
        // The click event makes the backend suppress the game, and fetching the suppression stores
        // it locally, so no reminder is posted.
        BackendApi.getInstance(context).sendEvent(context, "app_engage_clicked", "user", new JSONObject().put("app_id", GAME), null, null, false);
        BackendApi.getInstance(context).fetchEngagementSuppression(context, false);
        EngageNotifier.showEngageNotifications(context);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // Resetting the once-only flag and the stored suppression isolates the config switch. With
        // config_EnableEngageNotification false, the game's existing notification is cancelled and
        // no created event is sent, leaving only the click event.
        EngageNotifier.notificationsShown.set(false);
        pref("engagement_suppressed_until_" + GAME, null);
        pref("config_EnableEngageNotification", false);
        notifications().notify(GAME, GAME.hashCode() + 4367, new Notification());
        EngageNotifier.showEngageNotifications(context);
        assertNull(shadowOf(notifications()).getNotification(GAME, GAME.hashCode() + 4367));
        assertEquals(1, backend.events.size());
    }
}
