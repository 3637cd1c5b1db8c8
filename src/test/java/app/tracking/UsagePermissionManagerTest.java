/*
 * Tests how UsagePermissionManager asks for usage access: when access is already granted, when it
 * is granted later in settings, and when it is never granted and every screen launch fails in
 * turn. It also checks the notifications the manager posts. A shared callback records "accepted"
 * or "error: " plus the message into a copy-on-write list that the tests poll with Wait.until. The
 * manager's timer field is expected to be null once a request has ended. Access is switched with
 * usageAccess from the base class, which starts each test with access granted.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import androidx.work.WorkManager;

import io.privonor.sdk.PrivonorException;
import io.privonor.sdk.PrivonorUsageManagerCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Wait;

public class UsagePermissionManagerTest extends TrackingTestBase {
    final List<String> told = new CopyOnWriteArrayList<>();
    final PrivonorUsageManagerCallback callback = new PrivonorUsageManagerCallback() {
        @Override
        public void onUsagePermissionAccepted() {
            told.add("accepted");
        }

        @Override
        public void onUsagePermissionError(PrivonorException exception) {
            told.add("error: " + exception.getMessage());
        }
    };

    @Test
    public void grantedAccessIsAcceptedAtOnce() {
        UsagePermissionManager manager = new UsagePermissionManager(callback);
        // With access already granted, the callback fires before requestUsagePermission returns:
        // no poll timer is left and no settings screen is started.
        manager.requestUsagePermission(context, null);
        assertEquals(List.of("accepted"), told);
        assertNull(manager.timer);
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    /** The poll sees the grant made in settings: the init tells the backend, tracking starts. */
    @Test
    public void grantInSettingsIsSavedAndStartsTracking() {
        usageAccess(false);
        UsagePermissionManager manager = new UsagePermissionManager(callback);
        manager.requestUsagePermission(context, null);
        // With access refused, the request first opens the usage access settings, with this app's
        // package as the intent data, and the callback stays silent.
        Intent settings = shadowOf(context).getNextStartedActivity();
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", settings.getAction());
        assertEquals("package:app.ralberia.android", settings.getDataString());
        assertTrue(told.isEmpty());

        // Granting access after the request lets the manager's poll see the change and report
        // acceptance.
        usageAccess(true);
        Wait.until(() -> !told.isEmpty());
        assertEquals(List.of("accepted"), told);
        assertNull(manager.timer);
        // One init request comes from the base setup and the second from the grant, which also
        // enqueues the RUN_TRIGGER and IdleDeviceWorker unique work.
        assertEquals(2, backend.initRequests.size());
        assertTrue(WorkManager.instance.uniqueWork.keySet().containsAll(List.of("RUN_TRIGGER", "IdleDeviceWorker")));
    }

    /** Each refused launch tries a broader screen; a poll that never sees the grant times out. */
    @Test
    public void refusedScreensFallBackAndThePollTimesOut() {
        usageAccess(false);
        List<Intent> tried = new ArrayList<>();
        // The wrapper throws ActivityNotFoundException for the first three launches and passes the
        // fourth to the real context, whose shadow records it.
        ContextWrapper refusing = new ContextWrapper(context) {
            @Override
            public void startActivity(Intent intent) {
                tried.add(intent);
                if (tried.size() < 4) {
                    throw new ActivityNotFoundException();
                }
                super.startActivity(intent);
            }
        };
        new UsagePermissionManager(callback, 2).requestUsagePermission(refusing, null);
        // The order of fallbacks the asserts trace: usage settings with package data, then the
        // same screen without data, then SubSettings, then security settings, which finally opens.
        assertNotNull(tried.get(0).getData());
        assertNull(tried.get(1).getData());
        assertEquals("com.android.settings.SubSettings", tried.get(2).getComponent().getClassName());
        assertEquals("com.android.settings.Settings$SecuritySettingsActivity",
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        // Access is never granted, so the poll ends by reporting "timed out".
        Wait.until(() -> !told.isEmpty());
        assertEquals(List.of("error: timed out"), told);
    }

    @Test
    public void openUsageSettingsPostsTheUsageAccessNotification() {
        // The activity is started with action app.OPEN, and the notification's content intent
        // carries that same action back.
        Activity activity = Robolectric.buildActivity(Activity.class, new Intent("app.OPEN")).setup().get();
        UsagePermissionManager.openUsageSettings(activity, true);
        Notification notification = shadowOf(notifications()).getNotification(17789);
        assertEquals("Allow usage access", shadowOf(notification).getContentTitle());
        assertEquals("Turn on usage access for Security to earn rewards for playtime.", shadowOf(notification).getContentText());
        assertEquals("app.OPEN", shadowOf(notification.contentIntent).getSavedIntent().getAction());
    }

    /** Below API 29 (lowered for this test) a playtime notice follows 700 ms later. */
    @Test
    public void scheduledNotificationShowsThePlaytimeNoticeBelowApi29() {
        pref("config_HeadsUpNotificationVisibility", "SHOW");
        UsagePermissionManager manager = new UsagePermissionManager(null);
        manager.scheduleNotification(context);
        // At the default SDK level nothing is posted, even a full second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // SDK_INT is changed by reflection. The finally block sets it to 35 even if an assertion
        // fails, so the lowered value of 28 is not left in place.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            manager.scheduleNotification(context);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
            assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
            // Nothing is posted at 650 ms and the notice exists after 750 ms, which brackets the
            // 700 ms delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // The notice is posted with tag "Security" and id 1144789018 on the playtime_default
        // channel.
        Notification notice = shadowOf(notifications()).getNotification("Security", 1144789018);
        assertEquals("Security tracks your playtime", shadowOf(notice).getContentTitle());
        assertEquals("Keep playing: Security rewards your playtime with rewards.", shadowOf(notice).getContentText());
        assertEquals("playtime_default", notice.getChannelId());
    }
}
