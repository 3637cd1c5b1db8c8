/*
 * Exercises the JavaScript interface that the offerwall screen adds to its WebView under the name
 * PrivonorJSI. The first test plays one page session in order: terms acceptance, saving campaigns
 * and an install click, an icon download, a refresh after install, toasts, a snackbar,
 * notifications, app launch and icon, device facts, config and preferences, then fraud blocking.
 * Each step relies on state that earlier steps left in preferences, the content provider database
 * or the backend. The second test closes and destroys the screen, then checks that calls needing
 * it do nothing while calls needing only the app still answer.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import io.privonor.sdk.OfferwallTestBase;
import io.privonor.sdk.PrivonorActivity;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import testsupport.Wait;

/**
 * The page's calls on the bridge that the offerwall screen added to its WebView.
 */
public class WebBridgeTest extends OfferwallTestBase {
    static final String GAME = "com.partner.game";

    @Test
    public void pageRunsTheOfferwallThroughTheBridge() throws Exception {
        // Two levels: 60 s for 10 coins and 120 s for 20 coins. After the refresh, level 0 with
        // 60000 ms to go is read from these.
        backend.tracking.rewardLevels.put(GAME, new JSONArray()
                .put(new JSONObject().put("Level", 1).put("Seconds", 60).put("Coins", 10).put("Currency", "coins"))
                .put(new JSONObject().put("Level", 2).put("Seconds", 120).put("Coins", 20).put("Currency", "coins")));
        backend.configs.put(new JSONObject().put("Name", "Currency").put("Value", "coins"));
        List<Map<String, String>> initQueries = new CopyOnWriteArrayList<>();
        // The route wraps backend.init and records each call's query, so the acquisition
        // parameters of the acceptance init can be checked.
        backend.route("POST", "/v2/init/sdk/([^/]+)", call -> {
            initQueries.add(call.query);
            return backend.init(call);
        });
        init();
        PrivonorActivity activity = open();
        WebBridge js = bridge(activity);

        // terms: the acceptance goes to the backend with the page's acquisition params
        assertTrue(js.shouldAskTOS());
        js.acceptTOS(true, "network-a", "channel-b");
        // The first init request comes from opening the offerwall and the second from acceptTOS.
        Wait.until(() -> backend.initRequests.size() == 2);
        assertTrue(backend.initRequests.get(1).getBoolean("Accepted"));
        // A TreeMap sorts the keys, so the string form is fixed: ua_channel before ua_network.
        assertEquals("{ua_channel=channel-b, ua_network=network-a}", new TreeMap<>(initQueries.get(1)).toString());
        assertFalse(js.shouldAskTOS());
        assertEquals(js.getUserUUID(), backend.users.values().iterator().next().uuid);

        // campaigns, an install click and their icons
        js.savePartnerAppsToDatabase(new JSONArray().put(new JSONObject().put("PackageName", GAME).put("AppTitle", "Game")
                .put("CreativeSetUUID", "cs-1").put("TargetingGroupUUID", "tg-1")).toString());
        // The page's literal "undefined" view id is stored as null, as the next assertion shows.
        js.registerPartnerAppInstallClick(GAME, 1234L, "click-1", "undefined");
        PartnerApp game = UsageCollector.Utils.getPartnerApp(app, GAME);
        assertEquals("Game 1234 click-1 null cs-1", game.getAppName() + " " + game.installClicked + " " + game.getClickUuid()
                + " " + game.viewUuid + " " + game.getCreativeSetUuid());
        js.downloadCampaignIcons(new JSONArray().put(new JSONObject().put("PackageName", GAME).put("IconURL", backend.url + "/icons/game.png")).toString());
        // The icon is downloaded in the background, so the test waits for its row in the
        // PartnerAppIcon table.
        Wait.until(() -> rows("PartnerAppIcon") == 1);

        // the clicked app got installed: a refresh reports it, stores its reward levels and reloads the page
        PackageInfo installed = new PackageInfo();
        installed.packageName = GAME;
        installed.firstInstallTime = System.currentTimeMillis();
        shadowOf(app.getPackageManager()).installPackage(installed);
        js.onRefresh();
        // One reload of the offerwall WebView marks the end of the refresh, after the install is
        // reported and the reward levels are stored.
        Wait.until(() -> shadowOf(activity.webView).getReloadInvocations() == 1);
        assertTrue(backend.tracking.users.get(js.getUserUUID()).installs.has(GAME));
        assertEquals(0, js.getCurrentRewardLevel(GAME));
        assertEquals(60000, js.getRemainingTimeUntilNextReward(GAME));
        // A package with no stored levels gives -1.
        assertEquals(-1, js.getCurrentRewardLevel("com.unknown"));

        // toasts, snackbars, a reward and notifications
        js.showAdvancedToast("Saved", true, 48, 0, 10, 0f, 0f);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The last argument is inserted into the script run when the action is tapped, giving
        // onSnackbarClick('undo');.
        js.showAdvancedSnackbar("Offer added", true, "Undo", "#ff0000", "'undo'");
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The snackbar is the last child added to the content view: child 0 holds the message and
        // child 1 the action.
        ViewGroup bar = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals("Offer added", ((TextView) bar.getChildAt(0)).getText().toString());
        bar.getChildAt(1).performClick();
        assertEquals("onSnackbarClick('undo');", shadowOf(activity.webView).getLastEvaluatedJavascript());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        js.showRewardToast(GAME, 10, app.getPackageName(), "just now");
        Notification reward = shadowOf(notifications).getAllNotifications().get(0);
        // The reward is posted as a notification whose title and text both name the currency and
        // amount.
        assertEquals("You earned coins +10 coins", reward.extras.getString("android.title") + " " + reward.extras.getString("android.text"));
        js.createNotificationChannel("offers", "Offers", "New offers", 3, false, null, "#00ff00", 1, true, "[0,100]");
        // On success the id passed in is returned. The second test shows -1 once the screen is
        // gone.
        assertEquals(1, js.showSimpleNotification(1, "offers", "New offer", "Play Game", "[{\"offer\":\"game\"}]"));
        assertEquals(R.drawable.app_icon, shadowOf(notifications).getNotification(1).getSmallIcon().getResId());
        assertEquals(2, js.showProgressNotification(2, "offers", null, "Playtime", 100, true, 0, true, 0L, "30 of 60 min", 1, false,
                null, null, true, null, false, 50, false, false, 0L, false, 0, 0, 0, null, false, 100, 50, false));
        js.cancelNotification(1);
        // After cancelling id 1, the reward notification and progress notification 2 remain, and
        // the progress one is on the offers channel.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        assertEquals("offers", shadowOf(notifications).getAllNotifications().get(1).getChannelId());
        // an action's tap keeps its own extras beside the content tap's
        assertEquals(4, js.showNotification(4, null, null, null, "offers", null, "New offer", 0, false, 0, false, 0L, "Play Game", 0,
                true, null, null, true, null, false, 0, false, false, 0L, false, 0, 0, 0, null, false,
                "[{\"offer\":\"game\"}]", "[{\"icon\":0,\"title\":\"Play\",\"extras\":[{\"offer\":\"play\"}]}]", 0));
        Notification offer = shadowOf(notifications).getNotification(4);
        assertEquals("game", shadowOf(offer.contentIntent).getSavedIntent().getStringExtra("offer"));
        assertEquals("play", shadowOf(offer.actions[0].actionIntent).getSavedIntent().getStringExtra("offer"));
        js.deleteNotificationChannel("offers");
        assertNull(notifications.getNotificationChannel("offers"));

        // the app icon as base64 PNG, and starting an installed app
        ComponentName launcher = new ComponentName(GAME, GAME + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // startApp resolves the activity that declares MAIN and LAUNCHER for the package and
        // starts it.
        js.startApp(GAME);
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        shadowOf(app.getPackageManager()).setApplicationIcon(GAME, new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // getAppIcon returns the icon encoded as base64 PNG bytes. Decoding gives back the
        // 8-pixel-wide bitmap set just above.
        byte[] png = Base64.decode(js.getAppIcon(GAME), Base64.DEFAULT);
        assertEquals(8, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

        // device facts, config, preferences and flags
        assertEquals("320X470 US en", js.getDisplayResolution() + " " + js.getCountryCode() + " " + js.getLanguage());
        assertEquals("coins", js.getConfigString("Currency", null));
        js.setSharedPreferencesLong("lastVisit", 42L);
        assertEquals(42L, js.getSharedPreferencesLong("lastVisit", 0L));
        assertFalse(js.advanceOffersAvailable());
        // a user the backend refuses is blocked where legacy protection is configured
        js.setSharedPreferencesBoolean("config_UseLegacyProtection", true);
        assertFalse(js.isFraudBlocked());
        // The device hash from the first init is marked as fraudulent, and a new acceptance sends
        // another init. The test polls until the bridge reports the block.
        backend.fraudDevices.add(backend.initRequests.get(0).getString("DeviceIDHash"));
        js.acceptTOS(true);
        Wait.until(() -> js.isFraudBlocked());
    }

    @Test
    public void refusesScreenCallsOnceTheOfferwallIsGone() throws Exception {
        init();
        PrivonorActivity activity = open();
        WebBridge js = bridge(activity);
        // A session is opened before the screen goes away, so a late callback from it can be
        // delivered afterwards.
        js.executeAutoClick("http://ads.example/auto");
        ActionKinds.TrackingSession session = activity.trackingSessions.get(0);
        android.webkit.WebView view = session.webViewRef.get();
        js.close();
        controller.pause().stop().destroy();
        controller = null;
        // a late market link of a session the screen released reaches nobody
        shadowOf(view).getWebViewClient().onReceivedError(view, android.webkit.WebViewClient.ERROR_UNSUPPORTED_SCHEME, "", "market://details?id=x");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());
        js.showToast("gone", false);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(-1, js.showSimpleNotification(3, "offers", "Title", "Text", null));
        js.executeAutoClick("http://ads.example/auto/2");
        js.trackS2SClick(GAME, backend.url + "/s2s/click/" + GAME, "click-1");
        js.showUsagePermissionScreen();
        shadowOf(Looper.getMainLooper()).idle();
        // Still only the first session, and no S2S click, toast or notification: each call needing
        // the screen was refused.
        assertEquals(1, activity.trackingSessions.size());
        assertTrue(backend.s2sClicks.isEmpty());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        // what needs only the app still answers
        assertEquals(36, js.getUserUUID().length());
    }

    int rows(String table) {
        // try-with-resources closes the cursor after counting; all rows of the table are queried
        // with no filter.
        try (android.database.Cursor cursor = app.getContentResolver().query(
                io.privonor.sdk.DatabaseContentProvider.getTableUri(app, table), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    static WebBridge bridge(PrivonorActivity activity) {
        // The shadow returns the object registered under that interface name, cast back to the
        // bridge type.
        return (WebBridge) shadowOf(activity.webView).getJavascriptInterface("PrivonorJSI");
    }
}
