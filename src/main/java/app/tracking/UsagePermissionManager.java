/*
 * Obtains the usage access permission and reacts once the user grants it. If access is already
 * granted, requestUsagePermission reports it at once through the callback. Otherwise it starts one
 * polling timer per manager and sends the user to the usage access settings screen, trying several
 * intents in turn. The timer checks the permission until it is granted, which starts the usage
 * task and activity tracking, or until maxChecks runs out, which reports a timeout; both paths
 * cancel and clear the timer. The static helpers bring the host activity back, either directly or
 * through a notification.
 */
package app.tracking;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.tracking.UsageCollector.Utils;

import io.privonor.sdk.PrivonorException;
import io.privonor.sdk.PrivonorParams;
import io.privonor.sdk.PrivonorUsageManagerCallback;
import io.privonor.sdk.BaseAppTrackingSetup;
import io.privonor.sdk.SharedPreferencesProvider;

import java.util.Timer;
import java.util.TimerTask;

public final class UsagePermissionManager {

    public final PrivonorUsageManagerCallback callback;
    /**
     * 238 checks at the 500 ms period, plus the 1 s initial delay, come to about 120 s.
     */
    public int maxChecks = 238; // ~2 min
    /**
     * Non-null only while polling. It is written both from the caller's thread and from the timer
     * thread.
     */
    public Timer timer;

    public UsagePermissionManager(PrivonorUsageManagerCallback callback) {
        this.callback = callback;
    }

    public UsagePermissionManager(PrivonorUsageManagerCallback callback, int maxChecks) {
        this.callback = callback;
        // Zero or negative values keep the default of 238.
        if (maxChecks > 0) {
            this.maxChecks = maxChecks;
        }
    }

    public static void openUsageSettings(Activity activity, boolean useModernTitle) {
        try {
            // Above API 28 a notification is posted instead of starting the activity directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                showNotification(activity, useModernTitle);
            } else {
                UsageCollector.Utils.cancelNotification(activity.getApplicationContext());

                Intent intent = activity.getIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // The request code records useModernTitle: 5346 when true, 5347 when false.
                // showNotification uses the same codes.
                activity.startActivityForResult(intent, useModernTitle ? 5346 : 5347);
            }
        } catch (Exception ex) {
            Logger.logException("Pokemon", ex);
        }
    }

    public static void showNotification(Activity activity, boolean useModernTitle) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            UsageCollector.Utils.ensureNotificationChannel(activity);
            // On API 26 and later the channel must exist before the builder uses its id.
            builder = new Notification.Builder(activity, "playtime_default");

        } else {
            builder = new Notification.Builder(activity);
        }
        final Bitmap icon = UsageCollector.Utils.getPackageIcon(activity, activity.getPackageName());

        Intent intent = activity.getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // FLAG_UPDATE_CURRENT makes a repeated call refresh the extras of the existing pending
        // intent instead of keeping the old ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, useModernTitle ? 5346 : 5347, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(DrawableIds.notificationIcon)
                .setContentText(activity.getString(R.string.playtimeText, activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString()))
                .setContentTitle(activity.getString(R.string.playtimeTitle))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if (icon != null) {
            builder.setLargeIcon(icon);
        }
        // With a fixed notification id, a repeated call replaces the shown notification instead of
        // adding another.
        manager.notify(17789, builder.build());
    }

    public void scheduleNotification(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return;
        }
        try {
            String showNotification =
                    SharedPreferencesProvider.getString(context,
                            "config_HeadsUpNotificationVisibility",  "");
            // Only a stored value of show, in any letter case, lets the notification through. An
            // empty or absent value returns here.
            if (context == null || !"show".equalsIgnoreCase(showNotification)) {
                return;
            }
            final Context appContext = context.getApplicationContext();
            // The runnable is posted to the calling thread's looper 700 ms later and gets the
            // application context, so no activity is held.
            final Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(new NotificationRunnable(this, appContext), 700L);
        } catch (Throwable throwable) {
            ErrorReport errorReport = ErrorReport.create("usage-permission-manager");
            errorReport.setPriority(ErrorReport.ErrorPriority.HIGH);
            errorReport.setMessage("Showing Usage Access Notification Failed With PackageName.");
            errorReport.setCause(throwable);
            errorReport.send();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void requestUsagePermission(final Context context, final PrivonorParams params) {
        if (Utils.hasUsagePermission(context)) {
            if (callback != null) {
                callback.onUsagePermissionAccepted();
            }
            return;
        }

        // A second call while polling reuses the running timer, but still opens the settings
        // screen below.
        if (timer == null) {
            timer = new Timer();
            // Runs on the Timer's own background thread, so the callback methods are invoked off
            // the main thread.
            timer.scheduleAtFixedRate(new TimerTask() {

                public int checks;

                @Override
                public void run() {
                    try {
                        if (Utils.hasUsagePermission(context)) {
                            timer.cancel();
                            timer.purge();
                            timer = null;
                            new UsageManagerTask("supa", callback, params).execute(context);
                            BaseAppTrackingSetup.startAppActivityTracking(context);
                        } else {
                            // checks rises by one per run. With maxChecks 2, the runs at 1.0 s and
                            // 1.5 s keep polling, and the run at 2.0 s reports the timeout.
                            if (checks >= maxChecks) {
                                timer.cancel();
                                timer.purge();
                                timer = null;
                                if (callback != null) {
                                    callback.onUsagePermissionError(new PrivonorException("timed out"));
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.logException("Pokemon", e);
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                            timer = null;
                        }

                        if (callback != null) {
                            callback.onUsagePermissionError(new PrivonorException(e));
                        }
                    }
                    checks++;
                }
            }, 1000L, 500L);
        }

        Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        // NEW_TASK is required because context may not be an activity.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        intent.setFlags(flags);
        try {
            // scheduleNotification catches its own failures, so the catch below mainly handles a
            // failed startActivity.
            scheduleNotification(context);
            context.startActivity(intent);
        } catch (Throwable e) {
            // The fallbacks run in order: the same action without package data, then the
            // SubSettings component, then the security settings activity. A failure of the last
            // one propagates to the caller.
            try {
                intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                intent.setFlags(flags);
                context.startActivity(intent);
                Logger.error("Privonor", "Usage Permission Redirect Failed With PackageName", e);
            } catch (Throwable subE) {
                try {
                    intent = new Intent();
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.SubSettings"));
                    intent.setFlags(flags);
                    context.startActivity(intent);
                } catch (Throwable ignored) {
                    intent = new Intent();
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$SecuritySettingsActivity"));
                    intent.setFlags(flags);
                    context.startActivity(intent);
                }
            }
        }
    }

}
