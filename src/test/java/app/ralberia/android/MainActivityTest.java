/*
 * Exercises MainActivity's channel handler under Robolectric. Each test builds the activity, sends
 * method calls through the engine's DartExecutor as Dart would, and asserts the single reply.
 * Calls sent back to Dart and activities started become visible only after the main looper is
 * idled, which sent and started do before reading. Static SDK fields and AdsConfig are reset in
 * start, because they outlive any one activity.
 */
package app.ralberia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.tracking.BackendApi;
import app.tracking.SdkInitTask;
import app.tracking.UsageCollector;

import com.fyber.Fyber;
import com.tapr.sdk.TapResearch;
import com.unity3d.ads.UnityAds;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import quiz.core.common.config.AdsConfig;
import standin.rewards.RewardsBackend;
import testsupport.Wait;

/** Each channel job as the Flutter host calls it: through the "ralberia.channel.common" handler. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A user that initUser accepts: a positive id and a non-empty add date.
     */
    static final Map<String, Object> USER = Map.of("userId", 7, "userAddDate", "2024-01-01");

    Application app;
    TelephonyManager telephony;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    DartExecutor dart;

    @Before
    public void start() {
        // Static fields carry over from one activity to the next, so each test begins with no
        // started Fyber SDK, no TapResearch user and test mode on.
        Fyber.started = null;
        TapResearch.getInstance().userIdentifier = null;
        AdsConfig.testMode = true;
        app = (Application) RuntimeEnvironment.getApplication();
        // a device without SIM, as the telephony hints expect
        telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimOperatorName("");
        shadowOf(telephony).setNetworkOperatorName("");
        // Created before the activity, so the first test can see that creating the activity
        // deletes it.
        app.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("offline_notification_channel", "Offline", NotificationManager.IMPORTANCE_LOW));
        startActivity();
    }

    void startActivity() {
        // setup drives the activity through create, start and resume. A later call builds a new
        // activity and repoints dart without destroying the earlier activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.flutterEngine.getDartExecutor();
    }

    /** Sends a call as Dart does and returns its one answer. */
    DartExecutor.Reply call(String method, Object arguments) {
        List<DartExecutor.Reply> replies = dart.handleMessageFromDart("ralberia.channel.common", new MethodCall(method, arguments));
        // Exactly one reply is required, so a handler that answers twice or never answers fails
        // here.
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    Object success(String method, Object arguments) {
        DartExecutor.Reply reply = call(method, arguments);
        // Any other kind, such as error or notImplemented, fails the test.
        assertEquals("success", reply.kind);
        return reply.value;
    }

    /** The calls the activity sent back to Dart once posted work has run, then forgets them. */
    List<String> sent() {
        // Idling first lets posted callbacks reach sentToDart; clearing the list means each
        // assertion sees only new calls.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        dart.sentToDart.forEach(c -> calls.add(c.method + "(" + c.arguments + ")"));
        dart.sentToDart.clear();
        return calls;
    }

    Intent started() {
        // Returns null when no activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void createRemovesTheOfflineChannelAndStartsUnityInTheConfiguredMode() {
        assertNull(app.getSystemService(NotificationManager.class).getNotificationChannel("offline_notification_channel"));
        // outside test mode the Unity start fails, and every Unity error reaches Dart as an unfinished mission
        AdsConfig.testMode = false;
        startActivity();
        // Creating the activity in that mode reports one unfinished mission.
        assertEquals(List.of("isUnityVideoMissionCompleted(false)"), sent());
        assertEquals(true, success("loadUnityVideoMission", null));
        // Loading still answers true, but the failed load reports false again.
        assertEquals(List.of("isUnityVideoMissionCompleted(false)"), sent());
    }

    @Test
    public void serialNumberIsAnsweredAndUnknownMethodsAreNotImplemented() {
        // from API 26 apps see "unknown" here, as on devices
        assertEquals(Build.SERIAL, success("getSerialNo", null));
        // A method the handler does not know gets the notImplemented reply, not an error.
        assertEquals("notImplemented", call("getBatteryLevel", null).kind);
    }

    @Test
    public void checkAppSumsOneDigitPerFailedCheck() throws Exception {
        byte[] certificate = "app signing certificate".getBytes();
        // The certificate becomes the package's only signature. Its digest, the form pSig is
        // compared against, is the Base64 of its SHA-1 hash.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(certificate));
        assertEquals(0, success("checkApp", Map.of("pName", "app.ralberia.android", "pSig", digest)));
        // The digits add up per check: 11 is a wrong name (1) plus a wrong signature (10); 100 is
        // the generic fingerprint alone; 1101 adds the "Android" operator (1000) and the wrong
        // name (1) to the fingerprint, which stays set.
        assertEquals(11, success("checkApp", Map.of("pName", "com.repackaged.quiz", "pSig", "forged")));
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/user/release-keys");
        assertEquals(100, success("checkApp", Map.of("pName", "app.ralberia.android", "pSig", digest)));
        shadowOf(telephony).setNetworkOperatorName("Android");
        assertEquals(1101, success("checkApp", Map.of("pName", "com.repackaged.quiz", "pSig", digest)));
    }

    @Test
    public void initUserRefusesBadUsersAndTheAdInitsNeedOne() {
        // Before any user has been accepted, each ad init answers false.
        for (String init : new String[] {"initFyber", "initAdGem", "initPrivonor"}) {
            assertEquals(false, success(init, null));
        }
        // These are refused: a zero or negative id, an empty add date and a missing add date.
        assertEquals(false, success("initUser", Map.of("userId", 0, "userAddDate", "2024-01-01")));
        assertEquals(false, success("initUser", Map.of("userId", -3, "userAddDate", "2024-01-01")));
        assertEquals(false, success("initUser", Map.of("userId", 7, "userAddDate", "")));
        assertEquals(false, success("initUser", Map.of("userId", 7)));
        assertEquals(false, success("initFyber", null));
        assertEquals(true, success("initUser", USER));
        // a refused user leaves the accepted one in place
        assertEquals(false, success("initUser", Map.of("userId", 0, "userAddDate", "2024-02-02")));
        assertEquals(true, success("initFyber", null));
        // The int id reaches Fyber as the string "7".
        assertEquals("7", Fyber.started.userId);
    }

    @Test
    public void fyberWallOpensOnceStartedForTheUser() {
        // without a started SDK the request's error is only logged
        assertEquals(true, success("showFyber", null));
        assertNull(started());
        success("initUser", USER);
        assertEquals(true, success("initFyber", null));
        assertEquals(true, success("showFyber", null));
        Intent wall = started();
        assertEquals("com.fyber.ads.ofw.OfferWallActivity", wall.getComponent().getClassName());
        // The wall intent carries the user id as a string extra.
        assertEquals("7", wall.getStringExtra("userId"));
    }

    @Test
    public void adGemWallOpensForTheUser() {
        success("initUser", USER);
        assertEquals(true, success("initAdGem", null));
        assertEquals(true, success("showAdGem", null));
        Intent wall = started();
        assertEquals("com.adgem.android.OfferWallActivity", wall.getComponent().getClassName());
        // AdGem gets the same id under the extra name playerId.
        assertEquals("7", wall.getStringExtra("playerId"));
    }

    @Test
    public void privonorInitialisesTheUserAndThenOpensTheOfferwall() throws Exception {
        RewardsBackend backend = new RewardsBackend();
        System.setProperty("rewards.backend.url", backend.start());
        // Resets the SDK's static init flags and singletons, so that initialisation runs again
        // against this test's backend.
        SdkInitTask.initialized.set(false);
        SdkInitTask.initializing.set(false);
        BackendApi.instance = null;
        UsageCollector.Utils.instance = null;
        // The same device facts that Launcher provides: INTERNET granted and a battery status of
        // 80 of 100.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        try {
            // Showing before initialisation answers false.
            assertEquals(false, success("showPrivonor", null));
            success("initUser", USER);
            assertEquals(true, success("initPrivonor", null));
            // Initialisation finishes in the background, so the test polls until it reports done.
            Wait.until(SdkInitTask::isInitialized);
            // The backend's first registered user carries the app's user id as its external id.
            assertEquals("7", backend.users.values().iterator().next().externalUserId);
            assertEquals(true, success("showPrivonor", null));
            assertEquals("io.privonor.sdk.PrivonorActivity", started().getComponent().getClassName());
        } finally {
            // Runs even when an assertion fails, so the server does not outlive the test.
            backend.stop();
        }
    }

    @Test
    public void tapResearchWallNeedsTheStoredUserAndReloadsWhenDismissed() {
        // With no user stored, the init result is not asserted; loading answers true but sends
        // nothing, and showing gives an error.
        success("initTapResearch", null);
        assertEquals(true, success("loadTapResearch", null));
        assertEquals(List.of(), sent());
        assertEquals("error", call("showTapResearch", null).kind);

        // Written the way Dart's plugin stores an int: a long under "flutter.userId".
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putLong("flutter.userId", 42L).apply();
        assertEquals(true, success("initTapResearch", null));
        // The stored id 42 becomes the TapResearch user identifier as the string "42".
        assertEquals("42", TapResearch.getInstance().userIdentifier);
        success("loadTapResearch", null);
        assertEquals(List.of("setIsTapResearchEnabled(true)"), sent());
        assertEquals(true, success("showTapResearch", null));
        // Showing disables the wall, and its dismissal then reloads it and enables it again.
        assertEquals(Arrays.asList("setIsTapResearchEnabled(false)", "setIsTapResearchEnabled(true)"), sent());
    }

    @Test
    public void unityVideosAreOfferedWhenLoadedAndReportedWhenFinished() {
        // Showing before a load answers false.
        assertEquals(false, success("showUnityQuizVideo", "QuizVideo"));
        assertEquals(true, success("loadUnityQuizVideo", null));
        // Loading offers the placement by name, and that name is the argument later passed to
        // show.
        assertEquals(List.of("shouldShowUnityQuizVideo(QuizVideo)"), sent());
        assertEquals(true, success("showUnityQuizVideo", "QuizVideo"));
        // A completed view reports true.
        assertEquals(List.of("isUnityQuizVideoCompleted(true)"), sent());

        assertEquals(true, success("loadUnityVideoMission", null));
        assertEquals(List.of("shouldShowUnityVideoMission(VideoMission)"), sent());
        assertEquals(true, success("showUnityVideoMission", "VideoMission"));
        assertEquals(List.of("isUnityVideoMissionCompleted(true)"), sent());
        // a skipped video is closed, not completed
        activity.onUnityAdsFinish("VideoMission", UnityAds.FinishState.SKIPPED);
        activity.onUnityAdsFinish("QuizVideo", UnityAds.FinishState.SKIPPED);
        // Each skip sends a close call with a null argument, in the order the finishes arrived.
        assertEquals(List.of("closeUnityVideoMission(null)", "closeUnityQuizVideo(null)"), sent());

        // recreated as on rotation: the destroyed activity hears no more ads
        DartExecutor destroyed = dart;
        // recreate destroys the old activity and creates a new one with a new executor.
        activity = controller.recreate().get();
        dart = activity.flutterEngine.getDartExecutor();
        assertEquals(true, success("loadUnityVideoMission", null));
        assertEquals(List.of("shouldShowUnityVideoMission(VideoMission)"), sent());
        // The old executor's list was emptied by sent() before recreation, so an empty list shows
        // that the destroyed activity received nothing afterwards.
        assertEquals(List.of(), destroyed.sentToDart);
    }
}
