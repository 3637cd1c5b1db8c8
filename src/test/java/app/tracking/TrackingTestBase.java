/*
 * Base for tracking tests. Before each test it starts a new rewards backend, grants network
 * permission and usage access, sets an 80% battery, clears the SDK's cached singletons, stores the
 * "h" and "i" preferences and initialises BackendApi for player-1. Helpers then shape device state
 * (installed packages, usage access, backend campaigns, install clicks) and read results back
 * (preferences, partner apps, backend tracking records and request counts). After each test the
 * remote log sink is cleared, any WorkManager executor is shut down and dropped, and the backend
 * is stopped.
 */
package app.tracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;

import androidx.work.WorkManager;

import app.tracking.UsageCollector.Utils;

import io.privonor.sdk.SharedPreferencesProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import standin.rewards.RewardsBackend;
import standin.rewards.TrackingEndpoints;

/** A fresh stand-in rewards backend and an SDK initialised against it, terms accepted, usage access granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackingTestBase {
    public static final String GAME = "com.partner.game";

    public RewardsBackend backend;
    public Application context;

    @Before
    public void initSdk() throws Exception {
        backend = new RewardsBackend();
        System.setProperty("rewards.backend.url", backend.start());
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions("android.permission.INTERNET");
        // Level 80 of scale 100 is an 80% charge, kept as a sticky broadcast for later readers.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        // The singletons are cleared before the initialize call below, so the getInstance calls
        // build new instances bound to this test's context and backend.
        BackendApi.instance = null;
        Utils.instance = null;
        AppStateStore.instance = null;
        AppStateStore.contextRef = null;
        EngageNotifier.notificationsShown.set(false);
        // Usage access and the two preferences are set before initialize, so it runs with them
        // already in place.
        usageAccess(true);
        pref("h", "sdk-hash");
        pref("i", true);
        BackendApi.getInstance(context).initialize(context, "player-1", false, null, null, false, false);
    }

    @After
    public void stopBackend() {
        Logger.remoteSink.set(null);
        // WorkManager keeps a static instance with its own executor. Shutting the executor down
        // stops work queued in this test, and clearing the instance makes the next test start a
        // new one.
        if (WorkManager.instance != null) {
            WorkManager.instance.executor.shutdownNow();
            WorkManager.instance = null;
        }
        backend.stop();
    }

    public void pref(String key, Object value) {
        // Each call builds a new editor and applies a single key, so calls act one after another
        // in the order they are made.
        SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
        editor.put(key, value);
        editor.apply(context);
    }

    public long number(String key) {
        // Absent keys read as 0 here and as false in flag.
        return SharedPreferencesProvider.getLong(context, key, 0L);
    }

    public boolean flag(String key) {
        return SharedPreferencesProvider.getBoolean(context, key, false);
    }

    public void usageAccess(boolean allowed) {
        // The app op is set for this process's uid and the app's package: MODE_ALLOWED grants
        // usage stats access, and MODE_IGNORED refuses it.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Installs the package, with an icon. */
    public PackageInfo install(String packageName, long installedAt) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = installedAt;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        // Every installed package gets a solid-colour icon, so code that loads an app icon finds
        // one.
        shadowOf(context.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(0xff2266aa));
        return info;
    }

    /** A campaign of the backend: its reward levels' seconds. */
    public void campaign(String packageName, long... seconds) throws Exception {
        JSONArray levels = new JSONArray();
        for (int i = 0; i < seconds.length; i++) {
            // Levels are numbered from 1 and pay 10 coins per level number. For example,
            // campaign(GAME, 60, 120) stores level 1 at 60 seconds for 10 coins and level 2 at 120
            // seconds for 20 coins.
            levels.put(new JSONObject().put("Level", i + 1).put("Seconds", seconds[i]).put("Coins", 10 * (i + 1)).put("Currency", "coins"));
        }
        backend.tracking.rewardLevels.put(packageName, levels);
    }

    /** The user clicked the app's install link and installed it. */
    public void clickAndInstall(String packageName) {
        // The click is recorded before the install, under the id "click-" plus the package name,
        // and the package is then installed with firstInstallTime 5000.
        AppStateStore.getInstance(context).updateAppState("click-" + packageName, packageName);
        install(packageName, 5000L);
    }

    public ShadowUsageStatsManager usageStats() {
        return shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
    }

    public NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public TrackingEndpoints.Tracking tracked() {
        // The backend record is looked up by the id stored under preference "f". Null is passed
        // when that preference is absent.
        return backend.tracking.tracking(SharedPreferencesProvider.getString(context, "f", null));
    }

    public PartnerApp partnerApp(String packageName) {
        return Utils.getPartnerApp(context, packageName);
    }

    public long requests(String pathPart) {
        // Counts requests whose text contains the fragment anywhere, so a short fragment can match
        // several endpoints.
        return backend.requests.stream().filter(r -> r.contains(pathPart)).count();
    }
}
