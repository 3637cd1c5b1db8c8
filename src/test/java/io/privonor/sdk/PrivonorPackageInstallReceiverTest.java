/*
 * Tests how PrivonorPackageInstallReceiver reconciles installed packages with tracked partner
 * apps. A PACKAGE_ADDED for a clicked app marks it installed, reports it to the tracking backend
 * and restores the earlier usage, reward levels and install flags kept there. checkInstalledApps
 * is also driven directly, with and without a result callback, to show when it asks the backend
 * and how failures arrive. Completion is detected by polling the "an" flag.
 */
package io.privonor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import app.tracking.PartnerApp;
import app.tracking.TrackingTestBase;
import app.tracking.UsageCollector.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

import testsupport.Wait;

public class PrivonorPackageInstallReceiverTest extends TrackingTestBase {

    /** PACKAGE_ADDED of a clicked partner app: installed, told to the backend, levels and earlier usage restored. */
    @Test
    public void packageAddedMarksTheClickedAppInstalledAndRestoresItsState() throws Exception {
        campaign(GAME, 60);
        // 90 000 ms of earlier usage is held by the backend for the game and must come back after
        // the install.
        tracked().usage.put(GAME, 90_000L);
        // A second app already recorded as installed, with its engagement notification hidden,
        // shows that flags of other apps are restored as well.
        tracked().installs.put("com.old.app", new JSONObject().put("AppTitle", "Old").put("InstalledAt", "2024-01-02T03:04:05.000Z")
                .put("HideEngagementNotification", true));
        clickAndInstall(GAME);
        // A package flagged FLAG_SYSTEM is installed so the app list can be shown to mark it as a
        // system app.
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.settings";
        settings.applicationInfo = new ApplicationInfo();
        settings.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(settings);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME));
        // Confirms that the manifest routes PACKAGE_ADDED to this receiver before the broadcast is
        // handed over by hand.
        assertEquals(PrivonorPackageInstallReceiver.class.getName(),
                context.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);

        // Robolectric registers the manifest receiver without its data scheme, so the broadcast is handed over directly.
        new PrivonorPackageInstallReceiver().onReceive(context, added);
        Wait.until(() -> flag("an"));
        PartnerApp game = partnerApp(GAME);
        assertTrue(game.isInstalled());
        assertEquals(5000L, game.installedAt);
        assertEquals(90_000L, game.getUsage());
        assertEquals("click-" + GAME, game.clickUuid);
        assertEquals(1, Utils.getTopRewardLevel(context, GAME).getLevel());
        assertTrue(partnerApp("com.old.app").isHideEngagementNotif());
        assertEquals(5000L, Utils.getAppList(context).get(GAME).getInstalledAt());
        assertTrue(Utils.getAppList(context).get("com.android.settings").isSystemApp());
        assertTrue(tracked().installs.has(GAME));
    }

    /** With a callback the backend is asked even without new installs; no usage there (404) also counts as restored. */
    @Test
    public void callbackHearsTheAnswerOrTheFailure() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        // The callback records whether the call succeeded and the class of the result it was
        // given.
        PrivonorPackageInstallReceiver.checkInstalledApps(context, (ok, result) -> results.add(ok + " " + result.getClass().getSimpleName()));
        Wait.until(() -> !results.isEmpty() && flag("an"));
        // A backend answer arrives as true together with the JSONObject.
        assertEquals(List.of("true JSONObject"), results);

        PrivonorPackageInstallReceiver.checkInstalledApps(context);
        // Without a callback and with no new installs the backend is not asked, so the request
        // count stays at 1.
        assertEquals(1, requests("/installed"));

        // Clearing "f" makes the next call fail before any request is made.
        pref("f", null);
        results.clear();
        PrivonorPackageInstallReceiver.checkInstalledApps(context, (ok, result) -> results.add(ok + " " + result.getClass().getSimpleName()));
        // Checked with no wait, because the failure reaches the callback before checkInstalledApps
        // returns.
        assertEquals(List.of("false PrivonorClientException"), results);
    }
}
