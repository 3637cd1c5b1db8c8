/*
 * Drives post-install rewards from install to display. installPirApps marks two partner apps as
 * clicked and installed and has the backend owe both. It then waits until the install check has
 * been recorded. checkPirProgress asks the backend, and its answer is shown as toasts or
 * notifications while the apps are marked. Preference "bl" gates the request, "bn" is stamped with
 * a time whenever progress is asked, and config_AdvanceProgressSyncIntervalMillis overrides the
 * gap between requests.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import app.tracking.UsageCollector.Utils;

import io.privonor.sdk.PrivonorPackageInstallReceiver;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import testsupport.Wait;

/** Post-install rewards: checkPirProgress -> RewardProgressResponseHandler -> toast or notification. */
public class PirProgressTest extends TrackingTestBase {
    static final String TWO = "com.partner.two";

    /** Two offerwall apps with install rewards, clicked and installed; the backend owes both. */
    void installPirApps() throws Exception {
        pref("bl", true);
        // These amounts match PostInstallRewardCoins below and reappear as +50 and +70 in the
        // shown rewards.
        backend.tracking.postInstallRewards.put(GAME, 50);
        backend.tracking.postInstallRewards.put(TWO, 70);
        Utils.savePartnerApps(context, new JSONArray()
                .put(new JSONObject().put("PackageName", GAME).put("AppTitle", "Game").put("PostInstallRewardCoins", 50))
                .put(new JSONObject().put("PackageName", TWO).put("AppTitle", "Two").put("PostInstallRewardCoins", 70)));
        clickAndInstall(GAME);
        clickAndInstall(TWO);
        shadowOf(context.getPackageManager()).setApplicationIcon(context.getPackageName(), new ColorDrawable(0xff000000));
        // Reports the clicked installs to the backend. Both owed rewards and the "an" flag are set
        // in the background, hence the wait.
        PrivonorPackageInstallReceiver.checkInstalledApps(context);
        Wait.until(() -> tracked().owedRewards.size() == 2 && flag("an"));
    }

    @Test
    public void rewardsAreToastedAndTheAppsMarkedSent() throws Exception {
        installPirApps();
        // With notifications disabled, the rewards fall back to toasts.
        shadowOf(notifications()).setNotificationsEnabled(false);
        Utils.checkPirProgress(context);
        // isHideEngagementNotif turning true on both apps is how the test sees them marked as
        // sent.
        Wait.until(() -> partnerApp(GAME).isHideEngagementNotif() && partnerApp(TWO).isHideEngagementNotif());
        // The toasts are posted to the main looper, so it must run before they can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> shown = new HashSet<>();
        for (Toast toast : shadowOf(context).getShownToasts()) {
            // The text and timeAgo views are joined with a space, and the set ignores the order in
            // which the two rewards came.
            shown.add(((TextView) toast.getView().findViewById(R.id.text)).getText() + " "
                    + ((TextView) toast.getView().findViewById(R.id.timeAgo)).getText());
            assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        }
        assertEquals(Set.of("+50 rewards", "+70 rewards"), shown);
    }

    /** From Android 11, with notifications allowed, each reward is a notification per app. */
    @Test
    public void rewardsAreNotifiedWhenNotificationsAreAllowed() throws Exception {
        installPirApps();
        Utils.checkPirProgress(context);
        Wait.until(() -> partnerApp(GAME).isHideEngagementNotif());
        // The reward notification uses the package as its tag and the package hash plus 84751 as
        // its id, distinct from the engagement id.
        Notification reward = shadowOf(notifications()).getNotification(GAME, GAME.hashCode() + 84751);
        assertEquals("You earned a reward for installing an app", shadowOf(reward).getContentTitle());
        assertEquals("+50 rewards", shadowOf(reward).getContentText());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Asked only with PIR enabled, a PIR app installed, and once per sync interval (5 min by default). */
    @Test
    public void progressIsAskedAtMostOncePerSyncInterval() throws Exception {
        pref("bl", true);
        // Nothing is asked while "bl" is true but no PIR app is installed, nor with a PIR app
        // while "bl" is false; "bn" stays 0 both times.
        Utils.checkPirProgress(context);
        assertEquals(0, number("bn"));
        installPirApps();
        pref("bl", false);
        Utils.checkPirProgress(context);
        assertEquals(0, number("bn"));

        pref("bl", true);
        // The first eligible call asks and stamps "bn". An immediate repeat falls inside the
        // interval and leaves the stamp alone.
        Utils.checkPirProgress(context);
        long first = number("bn");
        assertTrue(first > 0);
        Utils.checkPirProgress(context);
        assertEquals(first, number("bn"));

        // Moving "bn" back 300,001 ms, just past the 300,000 ms default, lets the next call ask
        // again and restamp it.
        pref("bn", first - 300_001);
        Utils.checkPirProgress(context);
        assertTrue(number("bn") >= first);
        // With the interval raised to 600,000 ms, the same 300,001 ms gap is too short, so "bn"
        // keeps the moved value. That makes two progress requests in all.
        pref("config_AdvanceProgressSyncIntervalMillis", 600_000);
        pref("bn", first - 300_001);
        Utils.checkPirProgress(context);
        assertEquals(first - 300_001, number("bn"));
        Wait.until(() -> requests("/progress") == 2);
    }
}
