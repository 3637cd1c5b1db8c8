/*
 * Posts notifications that invite the user to open partner apps, and cancels those that no longer
 * qualify. Only the first call with a non-null context does any work. That call gathers the
 * installed partner apps. If the config flag is off, it cancels each app's notification. Otherwise
 * it posts a notification for each engageable, unsuppressed app with no logged activity time, then
 * sends an "app_engage_created" event. Notifications use the package name as tag and its hash code
 * plus 4367 as id, and cancelNotification computes the same pair, so the two must stay in step.
 */
package app.tracking;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import app.tracking.UsageCollector.Utils;

import io.privonor.sdk.NotificationBroadcastReceiver;
import io.privonor.sdk.SharedPreferencesProvider;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class EngageNotifier {
    /**
     * Set by the first call with a non-null context and never cleared, so later calls return at
     * once even if the config has changed.
     */
    public static final AtomicBoolean notificationsShown = new AtomicBoolean();

    public static void showEngageNotifications(final Context context) {
        if (null == context) {
            return;
        }

        // getAndSet makes check-and-mark one atomic step, so two threads calling at the same time
        // still produce a single pass.
        if (notificationsShown.getAndSet(true)) {
            return;
        }

        Collection<PartnerApp> partnerApps = UsageCollector.Utils
                .getInstalledPartnerApps(context).values();

        boolean enableNotification = SharedPreferencesProvider
                .getBoolean(context,
                        "config_EnableEngageNotification", false);

        // With the feature off, existing notifications for every partner app are removed rather
        // than left visible.
        if (!enableNotification) {
            for (PartnerApp app : partnerApps) {
                cancelNotification(context, app.getPackageName());
            }
            return;
        }

        for (PartnerApp app : partnerApps) {
            // An app flagged to hide engagement notifications has its notification cancelled and
            // also skips the update step.
            if (app.isHideEngagementNotif()) {
                cancelNotification(context, app.getPackageName());
                continue;
            }

            // All three conditions must hold: engageable, not suppressed, and no logged activity
            // time; any positive pending time blocks a new notification.
            if (app.isEngageable() && !Utils
                    .isEngagementSuppressed(context, app)
                    && getPendingRewards(context, app.getPackageName()) <= 0) {

                try {
                    final String packageName = app.getPackageName();
                    // Falls back to "rewards" when no currency name is configured; the value fills
                    // the title's format argument.
                    final String currencyName = SharedPreferencesProvider.getString(context,
                            "config_Currency", "rewards");
                    final String applicationName = app.getAppName();
                    final String title = context.getResources()
                            .getString(StringIds.engageNotificationTitle, currencyName);
                    final String subtitle = context.getResources()
                            .getString(StringIds.engageNotificationMessage, applicationName);
                    Bitmap icon = UsageCollector.Utils
                            .getPackageIcon(context, packageName);

                    // The channel must exist before the builder uses the "playtime_default"
                    // channel id, or the notification is not shown on API 26 and later.
                    UsageCollector.Utils.ensureNotificationChannel(context);

                    NotificationCompat.Builder
                            builder = new NotificationCompat.Builder(context, "playtime_default");
                    builder.setContentTitle(title);
                    builder.setContentText(subtitle);
                    builder.setTicker(subtitle);
                    builder.setSmallIcon(DrawableIds.engageNotificationIcon);
                    // The app icon is cropped to a circle, then turned back into a bitmap for the
                    // large icon.
                    RoundedBitmapDrawable roundIcon = RoundedBitmapDrawableFactory.create(context.getResources(), icon);

                    roundIcon.setCircular(true);
                    builder.setLargeIcon(UsageCollector.Utils.drawableToBitmap(roundIcon));
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    builder.setOnlyAlertOnce(true);
                    builder.setAutoCancel(true);

                    // A click goes to a broadcast receiver rather than launching the app directly;
                    // the extras tell it to open the package and report "app_engage_clicked" with
                    // the app id as JSON context.
                    Intent openIntent = new Intent(context,
                            NotificationBroadcastReceiver.class);
                    openIntent.putExtra("privonor_action",
                            "open_app");
                    openIntent.putExtra("app_id", packageName);
                    openIntent.putExtra("privonor_user_event", "app_engage_clicked");
                    openIntent.putExtra("privonor_user_event_context",
                            "{\"app_id\":\"" + packageName + "\"}");

                    // The same hash serves as the PendingIntent request code, so with
                    // FLAG_CANCEL_CURRENT a newer notification for the package replaces the
                    // earlier intent.
                    int id = packageName.hashCode();

                    PendingIntent openPendingIntent = PendingIntent.getBroadcast(context,
                            id, openIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    builder.setContentIntent(openPendingIntent);

                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context
                                    .NOTIFICATION_SERVICE);
                    if (null != notificationManager) {
                        notificationManager.notify(packageName, id + 4367, builder.build());
                    }

                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("app_id", packageName);

                    // Any exception in this block is logged by the catch, and the loop continues
                    // with the next app.
                    BackendApi.getInstance(context)
                            .sendEvent(
                                    context,
                                    "app_engage_created",
                                    "system",
                                    jsonObject,
                                    null,
                                    null,
                                    true);
                } catch (Exception e) {
                    Logger.logException("Pokemon", e);
                }
            }

            // Runs for every app that gets this far, including one just notified, and cancels its
            // notification if it no longer qualifies.
            updateNotification(context, app);
        }
    }

    /**
     * Cancels when any single condition fails (not engageable, suppressed, or pending time above
     * zero); this method never posts.
     */
    public static void updateNotification(Context ctx,
                                          PartnerApp partnerApp) {
        if (!partnerApp.isEngageable() ||
                Utils.isEngagementSuppressed(ctx, partnerApp) ||
                getPendingRewards(ctx, partnerApp.getPackageName()) > 0) {
            cancelNotification(ctx, partnerApp.getPackageName());
        }
    }

    public static void cancelNotification(Context ctx, String packageName) {
        try {
            NotificationManager notificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Tag and id mirror the notify call; a mismatch would leave the notification
                // showing.
                notificationManager.cancel(packageName, packageName.hashCode() + 4367);
            }
        } catch (Exception e) {
            Logger.logException("Pokemon", e);
        }
    }

    /**
     * Sums stop minus start over every log entry for the package; for example, entries 100→400 and
     * 500→600 give 400. An empty set yields 0.
     */
    public static long getPendingRewards(
            Context context,
            String packageName) {
        long result = 0;

        Set<AppActivityLogEntry> entries = UsageCollector.Utils
                .getActivityLogs(context, packageName);

        for (AppActivityLogEntry entry : entries) {
            result += entry.getStop() - entry.getStart();
        }

        return result;
    }
}
