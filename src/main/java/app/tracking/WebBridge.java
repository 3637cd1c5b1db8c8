/*
 * Gives JavaScript in the host activity's WebView a set of callable methods. Through them the page
 * can read and write stored preferences and config values, post, update and cancel notifications
 * and channels, show toasts and snackbars, record partner-app install clicks, load tracking links
 * and ask for usage-access permission. The activity and the context are both held weakly, so every
 * entry point first fetches them through getActivity or getContext. When they are gone it returns
 * a neutral value: nothing, -1, an empty string, null or the caller's default. The notification
 * methods share buildNotification for common builder settings, addExtrasFromJson for intent extras
 * and postNotification for delivery. Most bodies catch and log errors so a failure ends as a
 * logged entry and a fallback value instead of an exception.
 */
package app.tracking;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.tracking.UsageCollector.Utils;

import com.google.android.material.snackbar.Snackbar;

import io.privonor.sdk.PrivonorActivity;
import io.privonor.sdk.PrivonorPackageInstallReceiver;
import io.privonor.sdk.PrivonorParams;
import io.privonor.sdk.BaseAppTrackingSetup;
import io.privonor.sdk.SharedPreferencesProvider;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are registered on a WebView as a JavaScript interface. Only methods marked
 * JavascriptInterface can be reached from the page; the public final helpers without that
 * annotation serve the bridge's own methods and Java callers.
 */
public final class WebBridge {
    /**
     * Weak so the bridge, which the WebView keeps alive, does not keep a dead context in memory;
     * get can return null at any time, hence the null checks in every caller.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Read only through getActivity, which also treats finishing or destroyed activities as
     * absent.
     */
    public final WeakReference<PrivonorActivity> activityRef;

    /**
     * Takes both an activity and a separate context. Methods that only need preferences or system
     * services use the context, so they keep working while the activity is finishing, as long as
     * the context is still reachable.
     */
    public WebBridge(PrivonorActivity activity, Context context) {
        this.activityRef = new WeakReference<>(activity);
        this.contextRef = new WeakReference<>(context);
    }

    public final PrivonorActivity getActivity() {
        try {
            PrivonorActivity activity = this.activityRef.get();
            if (activity == null) {
                return null;
            }
            // isDestroyed exists only from API 17, so older devices rely on isFinishing alone. An
            // activity that is finishing or destroyed is reported as null, so no UI work starts on
            // it.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) && !activity.isFinishing()) {
                return activity;
            }
            return null;
        } catch (Throwable e) {
            Logger.error("PrivonorJSI", "Error in retrieving PrivonorActivity", e);
            return null;
        }
    }

    /**
     * Returns whatever the weak reference still holds, possibly null; unlike getActivity it does
     * no lifecycle check.
     */
    public final Context getContext() {
        try {
            return this.contextRef.get();
        } catch (Throwable e) {
            Logger.error("PrivonorJSI", "Error in retrieving App Context", e);
            return null;
        }
    }

    /**
     * Reads a JSON array of single-entry objects such as [{"screen":"offers"},{"id":"42"}] and
     * adds each one as a string extra. Values go through getString, so a number like 42 arrives as
     * the text "42". A null or non-array input, or a non-object element, is logged and skipped
     * rather than thrown.
     */
    public final void addExtrasFromJson(Intent intent, String extrasJson) {
        if (extrasJson == null) {
            return;
        }
        try {
            JSONArray extrasJsonArray = null;
            try {
                extrasJsonArray = new JSONArray(extrasJson);
            } catch (JSONException e) {
                Logger.warnWithCause("PrivonorJI", "Cannot add extras from JSON array " + extrasJson, e);
            }
            if (extrasJsonArray == null) {
                return;
            }
            for (int i = 0; i < extrasJsonArray.length(); i++) {
                JSONObject extraJson = null;
                try {
                    extraJson = extrasJsonArray.getJSONObject(i);
                } catch (JSONException e2) {
                    Logger.warn("PrivonorJI", "Expected a JSON object at index " + i + " in extras, got " + extrasJsonArray.opt(i) + " instead");
                }
                if (extraJson != null) {
                    // Only the first key of each object is used. An empty object {} makes next()
                    // throw NoSuchElementException, which is not a JSONException, so it reaches
                    // the outer catch and ends the loop with later extras unread.
                    String extraName = extraJson.keys().next();
                    try {
                        intent.putExtra(extraName, extraJson.getString(extraName));
                    } catch (JSONException e3) {
                        Logger.warn("PrivonorJI", "Could not read extra " + i + ": " + extraJson);
                    }
                }
            }
        } catch (Throwable e4) {
            Logger.logException("Pokemon", e4);
        }
    }

    /**
     * Turns a JSON array of millisecond values such as [0,250,100,250] into a long[] of the same
     * length, for setVibrate and setVibrationPattern. An unparsable string or any non-numeric
     * element yields an empty array, never null, so callers can pass the result straight on.
     */
    public final long[] parseVibratePattern(String inputJson) {
        JSONArray vibratePatternJsonArray = null;
        try {
            vibratePatternJsonArray = new JSONArray(inputJson);
        } catch (JSONException e) {
            Logger.warnWithCause("PrivonorJI", "Cannot parse vibrate pattern as a JSON array: " + inputJson, e);
        }
        if (vibratePatternJsonArray != null) {
            // The array is allocated before the loop, so a failure partway through drops the
            // partly filled array and the empty fallback below is returned.
            long[] pattern = new long[vibratePatternJsonArray.length()];
            try {
                for (int i = 0; i < vibratePatternJsonArray.length(); i++) {
                    pattern[i] = vibratePatternJsonArray.getLong(i);
                }
                return pattern;
            } catch (JSONException e2) {
                Logger.warnWithCause("PrivonorJI", "Cannot parse JSON vibrate pattern " + vibratePatternJsonArray, e2);
            }
        }
        return new long[0];
    }

    /**
     * Applies the notification settings shared by showNotification and showProgressNotification
     * and returns the builder for the caller to finish and post. It returns null when the activity
     * is unavailable or any builder call throws, so callers must handle a null result.
     */
    public final NotificationCompat.Builder buildNotification(String channelId, String tag, String contentTitle, boolean ongoing, int priority, boolean onlyAlertOnce, long when, String contentText, int visibility, boolean autoCancel, String group, String color, boolean showWhen, String ticker, boolean useChronometer, int progress, boolean indeterminate, boolean showBigArrow, long timeoutAfter, boolean localOnly, int lightsColor, int lightsOnMs, int lightsOffMs, String vibratePattern, boolean usesChronometer) {
        NotificationCompat.Builder builder;
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        try {
            builder = new NotificationCompat.Builder(activity, channelId);
            // The app's own icon serves as the small icon; the system rejects a notification
            // posted without a valid small icon.
            builder.setSmallIcon(activity.getApplicationInfo().icon);
            builder.setContentTitle(contentTitle);
            builder.setAutoCancel(ongoing);
            if (tag != null) {
                builder.setSortKey(tag);
            }
            // Only -1, 0 and 1 are forwarded; any other value, including the platform's -2 and 2
            // extremes, leaves the builder's default priority.
            if (priority == -1 || priority == 0 || priority == 1) {
                builder.setPriority(priority);
            }
            builder.setOnlyAlertOnce(onlyAlertOnce);
            if (when > 0) {
                builder.setTimeoutAfter(when);
            }
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB. A string it rejects is
            // logged and ignored, so the rest of the notification still builds.
            if (color != null) {
                try {
                    builder.setColor(Color.parseColor(color));
                } catch (Exception e) {
                    Logger.warn("PrivonorJI", "Cannot parse color " + color + " for notification");
                }
            }
            // Zero means no light color, so the on and off durations are used only together with a
            // non-zero color.
            if (lightsColor != 0) {
                builder.setLights(lightsColor, lightsOnMs, lightsOffMs);
            }
            builder.setShowWhen(showWhen);
            if (ticker != null) {
                builder.setTicker(ticker);
            }
            if (contentText != null) {
                builder.setContentText(contentText);
                // Visibility is applied only when content text is present and only for -1, 0 or 1,
                // the secret, private and public levels.
                if (visibility == -1 || visibility == 0 || visibility == 1) {
                    builder.setVisibility(visibility);
                }
                // Runs after the earlier setAutoCancel, so whenever content text is present this
                // flag replaces the value set above.
                builder.setAutoCancel(autoCancel);
            }
            builder.setUsesChronometer(useChronometer);
            // A positive progress draws a determinate bar out of 100, so 40 shows 40 percent; zero
            // or a negative value adds no bar. showProgressNotification later replaces this bar
            // with its own maximum.
            if (progress > 0) {
                builder.setProgress(100, progress, false);
            }
            builder.setOnlyAlertOnce(indeterminate);
            builder.setColorized(showBigArrow);
            if (timeoutAfter > 0) {
                builder.setTimeoutAfter(timeoutAfter);
            }
            if (group != null) {
                builder.setGroup(group);
            }
            builder.setLocalOnly(localOnly);
            // "default" in any letter case, like null, leaves vibration to the channel or
            // defaults. Any other string goes through parseVibratePattern, so a malformed one sets
            // an empty pattern.
            if (vibratePattern != null && !vibratePattern.equalsIgnoreCase("default")) {
                builder.setVibrate(parseVibratePattern(vibratePattern));
            }
            return builder;
        } catch (Throwable e2) {
            Logger.logException("Pokemon", e2);
            return null;
        }
    }

    /**
     * Returns the id on success and -1 when the activity is gone or notify throws, giving
     * JavaScript one number to check. Posting again with the same id replaces the earlier
     * notification.
     */
    public final int postNotification(int id, Notification notification) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return -1;
        }
        try {
            NotificationManagerCompat.from(activity).notify(id, notification);
            return id;
        } catch (Throwable e) {
            Logger.logException("Pokemon", e);
            return -1;
        }
    }

    @JavascriptInterface
    public void close() {
        // Closes the host screen and then tells it the offerwall was closed. Nothing happens when
        // getActivity reports the activity as finishing or gone, so a second close call has no
        // effect.
        PrivonorActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
            activity.notifyOfferwallClosed();
        }
    }

    /**
     * These overloads let the page pass only as many attribution fields as it has; the missing
     * ones reach the params builder as null.
     */
    @JavascriptInterface
    public void acceptTOS(boolean accepted) {
        acceptTosWithParams(accepted, null, null);
    }

    @JavascriptInterface
    public void acceptTOS(boolean accepted, String uaNetwork, String uaChannel) {
        acceptTosWithParams(accepted, uaNetwork, uaChannel);
    }

    @Deprecated
    public final void acceptTosWithParams(boolean accepted, String uaNetwork, String uaChannel) {
        PrivonorParams params = new PrivonorParams.Builder().setUaNetwork(uaNetwork).setUaChannel(uaChannel).build();
        if (accepted) {
            Context context = getContext();
            if (context != null) {
                Utils.acceptTermsOfService(context, params, null);
                BaseAppTrackingSetup.startAppActivityTracking(context);
            }
        }
    }

    @JavascriptInterface
    public void acceptTOS(boolean accepted, String uaNetwork, String uaChannel, String uaSubPublisherEncrypted, String uaSubPublisherCleartext, String placement) {
        // Same flow as acceptTosWithParams, but the params also carry both sub-publisher values
        // and the placement.
        PrivonorParams params = new PrivonorParams.Builder().setUaNetwork(uaNetwork).setUaChannel(uaChannel).setUaSubPublisherCleartext(uaSubPublisherCleartext).setUaSubPublisherEncrypted(uaSubPublisherEncrypted).setPlacement(placement).build();
        if (accepted) {
            Context context = getContext();
            if (context != null) {
                Utils.acceptTermsOfService(context, params, null);
                BaseAppTrackingSetup.startAppActivityTracking(context);
            }
        }
    }

    /**
     * Creates or updates the stored record for a partner app. An existing record is loaded and
     * only its click time and, when valid, its UUIDs are overwritten, so other stored fields are
     * kept. An unknown package gets a new record holding just the package name. The result is
     * written back with insertPartnerApp.
     */
    @JavascriptInterface
    public void registerPartnerAppInstallClick(String packageName, long installClicked, String clickUuid, String viewUuid) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        try {
            Logger.debug("PrivonorJSI", "Registering partner app install click for " + packageName + " at " + installClicked + ", clickUUID = " + clickUuid + ", viewUUID = " + viewUuid);
            PartnerApp partnerApp = UsageCollector.Utils.getPartnerApp(context, packageName);
            if (partnerApp == null) {
                partnerApp = new PartnerApp();
                partnerApp.setPackageName(packageName);
            }
            partnerApp.setInstallClicked(installClicked);
            // The literal strings undefined and null are treated like a Java null, so they never
            // overwrite a UUID already stored.
            if (clickUuid != null && !clickUuid.equals("undefined") && !clickUuid.equals("null")) {
                partnerApp.setClickUuid(clickUuid);
            }
            if (viewUuid != null && !viewUuid.equals("undefined") && !viewUuid.equals("null")) {
                partnerApp.setViewUuid(viewUuid);
            }
            UsageCollector.Utils.insertPartnerApp(context, partnerApp);
        } catch (Exception e2) {
            Logger.logException("Pokemon", e2);
        }
    }

    @JavascriptInterface
    public void showToast(String text, boolean showAsSnackbar) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            // The boolean only picks LENGTH_LONG over LENGTH_SHORT; a toast is shown either way.
            Toast.makeText(activity, text, showAsSnackbar ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Logger.logException("Pokemon", e);
        }
    }

    @JavascriptInterface
    public void showAdvancedToast(String text, boolean showAsSnackBar, int toastGravity, int horizontalOffset, int verticalOffset, float horizontalMargin, float verticalMargin) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            Toast toast = Toast.makeText(activity, text, showAsSnackBar ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            // Gravity takes android.view.Gravity constants, and the offsets are pixels. Margins
            // are fractions of the container size, so 0.1f shifts the toast by a tenth of the
            // width or height.
            toast.setGravity(toastGravity, horizontalOffset, verticalOffset);
            toast.setMargin(horizontalMargin, verticalMargin);
            toast.show();
        } catch (Throwable e) {
            Logger.logException("Pokemon", e);
        }
    }

    @JavascriptInterface
    public void showSnackbar(String text, boolean showAsSnackbar) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            // Anchored to the activity's WebView, so the snackbar shows inside the offerwall
            // screen; the flag picks LENGTH_LONG or LENGTH_SHORT.
            Snackbar.make(activity.webView, text, showAsSnackbar ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Logger.logException("Pokemon", e);
        }
    }

    @JavascriptInterface
    public void showAdvancedSnackbar(String text, boolean showAsSnackBar, String actionText, String actionTextColor, final String actionJavascriptArg) {
        final PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            // Without action text the snackbar has no button, and the action color set below has
            // nothing visible to style.
            final Snackbar bar = Snackbar.make(activity.webView, text, showAsSnackBar ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
            if (actionText != null) {
                bar.setAction(actionText, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The argument is inserted into the script unquoted, so the page must pass
                        // a valid JavaScript expression, such as the quoted string "buy" including
                        // its quotes, or a number, for onSnackbarClick to receive it as meant.
                        activity.executeJavascript("onSnackbarClick(" + actionJavascriptArg + ");");
                    }
                });
            }
            if (actionTextColor != null) {
                try {
                    bar.setActionTextColor(Color.parseColor(actionTextColor));
                } catch (Exception e) {
                    Logger.warnWithCause("PrivonorJI", "Cannot parse action text color " + actionTextColor, e);
                }
            }
            bar.show();
        } catch (Throwable e2) {
            Logger.logException("Pokemon", e2);
        }
    }

    /**
     * Expects a JSON array of objects with PackageName and IconURL fields and collects them into a
     * package-to-URL map that is handed to fetchAndSaveIcons in one call. Elements that are not
     * objects, lack a field or have an empty one are skipped. A later duplicate package replaces
     * the earlier URL. An unparsable top-level string aborts with nothing fetched.
     */
    @JavascriptInterface
    public void downloadCampaignIcons(String icons) {
        if (Utils.isNullOrEmpty(icons)) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        Map<String, String> iconsMap = new HashMap<>();
        try {
            JSONArray campaignIconsArray = new JSONArray(icons);
            int length = campaignIconsArray.length();
            for (int idx = 0; idx < length; idx++) {
                try {
                    JSONObject campaignIcon = campaignIconsArray.getJSONObject(idx);
                    String packageName = campaignIcon.getString("PackageName");
                    String url = campaignIcon.getString("IconURL");
                    if (!Utils.isNullOrEmpty(packageName) && !Utils.isNullOrEmpty(url)) {
                        iconsMap.put(packageName, url);
                    }
                } catch (JSONException exception) {
                    Log.w("Privonor", "Could not parse campaign icon " + idx, exception);
                }
            }
        } catch (JSONException e) {
            Log.w("Privonor", "Could not parse campaign icons json array " + icons, e);
            return;
        }
        // Skips the fetch entirely when no valid entry was collected.
        if (iconsMap.size() > 0) {
            UsageCollector.Utils.fetchAndSaveIcons(context, iconsMap);
        }
    }

    @JavascriptInterface
    public void showRewardToast(String packageName, int coins, String privonorPackageName, String uuId) {
        try {
            PrivonorActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            PartnerApp partnerApp = UsageCollector.Utils.getPartnerApp(activity, packageName);
            if (Utils.useNotifications(activity)) {
                UsageCollector.Utils.showRewardNotification(activity, partnerApp, coins, 0L);
                return;
            }
            UsageCollector.Utils.showCustomRewardToast(activity, packageName, coins, privonorPackageName, uuId);
        } catch (Throwable e) {
            Logger.logException("Pokemon", e);
        }
    }

    @JavascriptInterface
    public void showInternalRewardToast(long rewardCoins, String uuId, String viewUUId) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            // Hands the coin count and both UUIDs straight to showRewardToast; failures are only
            // logged.
            UsageCollector.Utils.showRewardToast(activity, rewardCoins, uuId, viewUUId);
        } catch (Throwable e) {
            Logger.logException("Pokemon", e);
        }
    }

    @JavascriptInterface
    public boolean shouldAskUsagePermission() {
        Context context = getContext();
        // A missing context reads as permission still needed; otherwise this is true only while
        // usage access has not been granted.
        return context == null || !Utils.hasUsagePermission(context);
    }

    @JavascriptInterface
    public void showUsagePermissionScreen() {
        launchUsagePermission(null, null);
    }

    @JavascriptInterface
    public void showUsagePermissionScreen(String uaNetwork, String uaChannel) {
        launchUsagePermission(uaNetwork, uaChannel);
    }

    /**
     * Builds the full params, including sub-publisher values and placement. It then makes the same
     * request as launchUsagePermission, with a callback bound to this bridge and the current
     * activity.
     */
    @JavascriptInterface
    public void showUsagePermissionScreen(String uaNetwork, String uaChannel, String uaSubPublisherEncrypted, String uaSubPublisherCleartext, String placement) {
        PrivonorParams params = new PrivonorParams.Builder().setUaNetwork(uaNetwork).setUaChannel(uaChannel).setUaSubPublisherCleartext(uaSubPublisherCleartext).setUaSubPublisherEncrypted(uaSubPublisherEncrypted).setPlacement(placement).build();
        PrivonorActivity activity = getActivity();
        if (activity != null) {
            new UsagePermissionManager(new UsagePermissionCallback(this, activity)).requestUsagePermission(activity, params);
        }
    }

    /**
     * Only network and channel go into the params, and the other attribution fields stay unset.
     * Without a live activity the request is dropped silently.
     */
    public final void launchUsagePermission(String network, String channel) {
        PrivonorParams params = new PrivonorParams.Builder().setUaNetwork(network).setUaChannel(channel).build();
        PrivonorActivity activity = getActivity();
        if (activity != null) {
            new UsagePermissionManager(new UsagePermissionCallback(this, activity)).requestUsagePermission(activity, params);
        }
    }

    @JavascriptInterface
    public boolean shouldAskTOS() {
        Context context = getContext();
        // True only while the stored flag "i" is false or absent. A missing context gives false,
        // the opposite of shouldAskUsagePermission's choice for the same case.
        return context != null && !SharedPreferencesProvider.getBoolean(context, "i", false);
    }

    /**
     * Fixed at false; no stored state is consulted.
     */
    @JavascriptInterface
    public boolean isNewUser() {
        return false;
    }

    @JavascriptInterface
    public void logP(String log) {
        Logger.publicMessage(log);
    }

    /**
     * Starts from buildNotification, then sets the main text, an optional big-text style, a tap
     * intent that reopens the host activity with the given extras, optional action buttons and
     * defaults. It posts under the given id and returns that id, or -1 on any failure.
     */
    @JavascriptInterface
    public int showNotification(int id, final String text, final String bigText, String summary, String channelId, String tag, String contentTitle, int option, boolean ongoing, int priority, boolean onlyAlertOnce, long when, String contentText, int visibility, boolean autoCancel, String group, String color, boolean showWhen, String ticker, boolean useChronometer, int progress, boolean indeterminate, boolean showBigArrow, long timeoutAfter, boolean localOnly, int lightsColor, int lightsOnMs, int lightsOffMs, String vibratePattern, boolean usesChronometer, String extras, String actions, int defaults) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return -1;
        }
        try {
            NotificationCompat.Builder builder = buildNotification(
                    channelId, tag, contentTitle, ongoing, priority, onlyAlertOnce, when, contentText,
                    visibility, autoCancel, group, color, showWhen, ticker, useChronometer, progress, indeterminate, showBigArrow, timeoutAfter, localOnly, lightsColor, lightsOnMs, lightsOffMs, vibratePattern, usesChronometer
            );
            // Runs after buildNotification, so this text replaces any contentText set there. A
            // null builder makes this call throw, which the outer catch turns into -1.
            builder.setContentText(text);
            if (bigText != null) {
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(bigText);
                builder.setStyle(style);
            }
            Intent intent = new Intent(activity.getApplicationContext(), PrivonorActivity.class);
            // NEW_TASK allows the start from outside an activity; with CLEAR_TASK, a tap clears
            // the existing task and opens a fresh host activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            addExtrasFromJson(intent, extras);
            // The request code is the base plus id, so each notification id gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT makes a repost with the same id carry the new
            // extras instead of the old ones.
            PendingIntent contentPendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 1410155 + id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentPendingIntent);
            // Expects an array such as [{"icon":123,"title":"Open","extras":[{"k":"v"}]}], where
            // icon is a drawable resource id. Each element becomes one action button whose intent
            // reopens the host activity with that element's own extras.
            if (actions != null) {
                JSONArray actionsJson = null;
                try{
                    actionsJson = new JSONArray(actions);
                } catch (JSONException e) {
                    Logger.warnWithCause("PrivonorJI", "Action arguments passed to showNotification are not a valid JSON array", e);
                }
                if (actionsJson != null) {
                    for (int i = 0; i < actionsJson.length(); i++) {
                        JSONObject actionJson = null;
                        try {
                            actionJson = actionsJson.getJSONObject(i);
                            // A missing extras array, icon or title throws JSONException inside
                            // this block, so only that action is logged and skipped; the other
                            // actions are still added.
                            try {
                                Intent actionIntent = new Intent(activity.getApplicationContext(), PrivonorActivity.class);
                                actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                addExtrasFromJson(actionIntent, actionJson.getJSONArray("extras").toString());
                                // Action i uses the base plus id plus i plus 1. For id 3 the
                                // content intent takes base+3 and actions 0 and 1 take base+4 and
                                // base+5, so each button keeps distinct extras.
                                PendingIntent actionPendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 1410155 + id + i + 1, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                builder.addAction(actionJson.getInt("icon"), actionJson.getString("title"), actionPendingIntent);
                            } catch (JSONException e2) {
                                Logger.warn("PrivonorJI", "Could not read action " + i + ": " + actionJson);
                            }
                        } catch (JSONException e3) {
                            Logger.warn("PrivonorJI", "Expected a JSON object at index " + i + " in action arguments, got " + actionsJson.opt(i) + " instead");
                        }
                    }
                }
            }
            // Only 0, 1 and 2 are forwarded, meaning none, sound alone or vibrate alone. Combined
            // flags such as DEFAULT_ALL (-1) or sound plus vibrate (3) are ignored.
            if (defaults == 0 || defaults == 1 || defaults == 2) {
                builder.setDefaults(defaults);
            }
            return postNotification(id, builder.build());
        } catch (Throwable e4) {
            Logger.logException("Pokemon", e4);
            return -1;
        }
    }

    @JavascriptInterface
    public int showSimpleNotification(int id, String channelId, String title, String text, String args) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return -1;
        }
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, channelId);
            Intent intent = new Intent(activity.getApplicationContext(), PrivonorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            addExtrasFromJson(intent, args);
            builder.setSmallIcon(activity.getApplicationInfo().icon);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            builder.setContentIntent(PendingIntent.getActivity(activity.getApplicationContext(), 1410155 + id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            return postNotification(id, builder.build());
        } catch (Throwable e) {
            Logger.logException("Pokemon", e);
            return -1;
        }
    }

    /**
     * Builds through buildNotification and then replaces its out-of-100 bar with progressMax,
     * progressActual and progressIndeterminate. For example, 512 of 2048 shows a quarter-filled
     * bar, and a true last flag shows an indeterminate bar whatever the numbers. No tap intent is
     * attached.
     */
    @JavascriptInterface
    public int showProgressNotification(int id, String channelId, String tag, String contentTitle, int maxProgress, boolean ongoing, int priority, boolean onlyAlertOnce, long when, String contentText, int visibility, boolean autoCancel, String group, String color, boolean showWhen, String ticker, boolean useChronometer, int progress, boolean indeterminate, boolean showBigArrow, long timeoutAfter, boolean localOnly, int lightsColor, int lightsOnMs, int lightsOffMs, String vibratePattern, boolean usesChronometer, int progressMax, int progressActual, boolean progressIndeterminate) {
        try {
            NotificationCompat.Builder builder = buildNotification(
                    channelId, tag, contentTitle, ongoing, priority, onlyAlertOnce, when, contentText,
                    visibility, autoCancel, group, color, showWhen, ticker, useChronometer, progress,
                    indeterminate, showBigArrow, timeoutAfter, localOnly, lightsColor, lightsOnMs, lightsOffMs, vibratePattern, usesChronometer
            );
            if (builder == null) {
                return -1;
            }
            builder.setProgress(progressMax, progressActual, progressIndeterminate);
            return postNotification(id, builder.build());
        } catch (Throwable e2) {
            Logger.logException("Pokemon", e2);
            return -1;
        }
    }

    /**
     * -1 stands both for a missing context and for a failed lookup, so the returned value cannot
     * tell the two apart.
     */
    @JavascriptInterface
    public int getCurrentRewardLevel(String uuId) {
        Context context = getContext();
        if (context == null) {
            return -1;
        }
        try {
            return Utils.getCurrentRewardLevel(context, uuId);
        } catch (Exception e) {
            Logger.logException("Pokemon", e);
            return -1;
        }
    }

    /**
     * Returns the Utils value unchanged, or -1 when the context is gone or the lookup throws.
     */
    @JavascriptInterface
    public long getRemainingTimeUntilNextReward(String uuId) {
        Context context = getContext();
        if (context == null) {
            return -1;
        }
        try {
            return Utils.getRemainingTimeUntilNextReward(context, uuId);
        } catch (Exception e) {
            Logger.logException("Pokemon", e);
            return -1;
        }
    }

    /**
     * Returns an app icon as Base64 PNG text. A null or empty name, or a package that is not
     * installed, falls back to this app's own icon. An empty string is returned only when even
     * that icon is missing or rendering fails.
     */
    @JavascriptInterface
    public String getAppIcon(String packageName) {
        Context context = getContext();
        if (context == null) {
            return "";
        }
        try {
            if (packageName == null || packageName.isEmpty()) {
                packageName = context.getPackageName();
            }
            Drawable drawable;
            try {
                drawable = context.getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // if the provided packageName is not found, fallback to our own package name for our own icon
                try {
                    drawable = context.getPackageManager().getApplicationIcon(context.getPackageName());
                } catch (PackageManager.NameNotFoundException e2) {
                    Logger.logException("PrivonorJSI", e);
                    return "";
                }
            }
            // Draws the drawable at its intrinsic size onto an ARGB bitmap, so non-bitmap
            // drawables can be encoded too. A drawable without an intrinsic size reports -1,
            // createBitmap then throws, and the method returns an empty string.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 has no effect. Base64.DEFAULT wraps lines
            // every 76 characters, which the page must tolerate or strip when it builds a data
            // URL.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        } catch (Exception exception) {
            Logger.logException("Pokemon", exception);
            return "";
        }
    }

    @JavascriptInterface
    public void deleteNotificationChannel(String channelId) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        try {
            // Channels exist only from API 26, so older devices and a null id leave everything
            // unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId != null) {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).deleteNotificationChannel(channelId);
            }
        } catch (Throwable e) {
            Logger.logException("Pokemon", e);
        }
    }

    @JavascriptInterface
    public void cancelNotification(int id) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        try {
            // Uses the same id space as postNotification; cancelling an id that is not showing has
            // no effect.
            NotificationManagerCompat.from(context).cancel(id);
        } catch (Throwable e) {
            Logger.logException("Pokemon", e);
        }
    }

    /**
     * Creates a channel on API 26 and later; earlier versions return at once. Once a channel
     * exists, the system keeps most of its settings, so calling again with the same id changes
     * little beyond name and description.
     */
    @JavascriptInterface
    public void createNotificationChannel(String channelId, String channelName, String channelDescription, int channelImportance, boolean channelBypassDnd, String group, String color, int lockscreenVisibility, boolean showBadge, String vibratePattern) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return;
            }
            NotificationChannel channel = new NotificationChannel(channelId, channelName, channelImportance);
            if (channelDescription != null) {
                channel.setDescription(channelDescription);
            }
            channel.setBypassDnd(channelBypassDnd);
            if (group != null) {
                channel.setGroup(group);
            }
            if (color != null) {
                try {
                    channel.setLightColor(Color.parseColor(color));
                } catch (Exception e) {
                    Logger.warnWithCause("PrivonorJI", "Cannot parse light color " + color, e);
                }
            }
            // Forwarded only for the three Notification visibility levels (-1, 0 or 1); any other
            // value leaves the channel default.
            if (lockscreenVisibility == Notification.VISIBILITY_SECRET || lockscreenVisibility == Notification.VISIBILITY_PRIVATE || lockscreenVisibility == Notification.VISIBILITY_PUBLIC) {
                channel.setLockscreenVisibility(lockscreenVisibility);
            }
            channel.setShowBadge(showBadge);
            // Any non-null string is parsed, and one that is not a numeric array becomes an empty
            // pattern.
            if (vibratePattern != null) {
                channel.setVibrationPattern(parseVibratePattern(vibratePattern));
            }
            ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        } catch (Throwable e2) {
            Logger.logException("Pokemon", e2);
        }
    }

    @JavascriptInterface
    public void startApp(String packageName) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (packageName != null) {
            try {
                // Launching is left to Utils.launchApp; a null package is ignored and any
                // exception is logged.
                Utils.launchApp(activity, packageName);
            } catch (Exception e) {
                Logger.logException("Pokemon", e);
            }
        }
    }

    @JavascriptInterface
    public void executeAutoClick(String clickUrl) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Loads the URL through the activity as an AUTO action with no package or UUIDs. A new
        // JsActionListener moves the outcome onto the UI thread.
        activity.loadTrackingLink(clickUrl, null, null, null, null, ActionKinds.ActionType.AUTO, new JsActionListener());
    }

    @JavascriptInterface
    public void executeAutoClickWithAppID(String clickUrl, String appID) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Same as executeAutoClick, but appID fills the package slot of loadTrackingLink.
        activity.loadTrackingLink(clickUrl, appID, null, null, null, ActionKinds.ActionType.AUTO, new JsActionListener());
    }

    @JavascriptInterface
    public void trackS2SClick(String packageName, String trackingLink, String clickUUID) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Arguments pass to the activity unchanged; nothing happens when it is finishing or gone.
        // trackS2SView below mirrors this with a view UUID.
        activity.trackS2sClick(packageName, trackingLink, clickUUID);
    }

    @JavascriptInterface
    public void trackS2SView(String packageName, String trackingLink, String viewUUID) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.trackS2sView(packageName, trackingLink, viewUUID);
    }

    @JavascriptInterface
    public void loadViewTrackingLink(String trackingLink, String packageName) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Loads the link as a VIEW action. Note the order: tracking link first, then package name.
        activity.loadTrackingLink(trackingLink, packageName, null, null, null, ActionKinds.ActionType.VIEW, new JsActionListener());
    }

    @JavascriptInterface
    public void onClickInstall(String clickTrackingUrl, String partnerPackageName) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // This short form reads the targeting group, click and view UUIDs from the stored partner
        // record and forwards them to the full overload. With no record for the package, no link
        // is loaded at all.
        PartnerApp app = UsageCollector.Utils.getPartnerApp(activity, partnerPackageName);
        if (app != null) {
            onClickInstall(clickTrackingUrl, partnerPackageName, app.getTargetingGroupUuid(), app.getClickUuid(), app.getViewUuid());
        }
    }

    @JavascriptInterface
    public void onClickInstall(String clickTrackingUrl, String partnerPackageName, String targetingGroupUUID, String clickUUID, String viewUUID) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The full form loads the click link as a CLICK action with every identifier supplied by
        // the caller.
        activity.loadTrackingLink(clickTrackingUrl, partnerPackageName, targetingGroupUUID, clickUUID, viewUUID, ActionKinds.ActionType.CLICK, new JsActionListener());
    }

    @JavascriptInterface
    public String getDisplayResolution() {
        Context context = getContext();
        if (context == null) {
            return "";
        }
        // Formatted as width, capital X, height, for example 1080X2340; an empty string when the
        // context is gone.
        Point size = Utils.getDisplaySize(context);
        return size.x + "X" + size.y;
    }

    @JavascriptInterface
    public String getSystemUserAgent() {
        // The VM's default HTTP agent property, which can differ from the WebView's own user agent
        // and is null if the property is unset.
        return System.getProperty("http.agent");
    }

    @JavascriptInterface
    public String getCountryCode() {
        // Passes the context on even when it is null, leaving that case to Utils.getCountry.
        return Utils.getCountry(getContext());
    }

    @JavascriptInterface
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @JavascriptInterface
    public String getNetworkConnectionType() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        return Utils.getNetworkConnectionType(context);
    }

    @JavascriptInterface
    public String getLanguage() {
        // Only the language code of the default locale, such as "en", without region.
        return Locale.getDefault().getLanguage();
    }

    @JavascriptInterface
    public String getUserUUID() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        // Read from stored key "f"; null when the context is gone or nothing is stored.
        // getExternalUserID does the same with key "g".
        return SharedPreferencesProvider.getString(context, "f", null);
    }

    @JavascriptInterface
    public String getExternalUserID() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        return SharedPreferencesProvider.getString(context, "g", null);
    }

    @JavascriptInterface
    public void onRefresh() {
        Context context = getContext();
        // The activity is captured before the scan starts. The callback refreshes it whatever
        // success reports, provided it was live when onRefresh was called; a missing context skips
        // the scan altogether.
        final PrivonorActivity hostActivity = getActivity();
        if (context == null) {
            return;
        }
        PrivonorPackageInstallReceiver.checkInstalledApps(context, new ResultCallback() {
            @Override
            public void onResult(boolean success, Object result) {
                if (hostActivity != null) {
                    hostActivity.onOfferwallRefresh();
                }
            }
        });
    }

    /**
     * Parses the page's partner list and hands the whole JSONArray to Utils.savePartnerApps. An
     * empty string is ignored and an unparsable one is logged; in both cases nothing is saved.
     */
    @JavascriptInterface
    public void savePartnerAppsToDatabase(String webArray) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (Utils.isNullOrEmpty(webArray)) {
            return;
        }
        JSONArray partnerAppsArray;
        try {
            partnerAppsArray = new JSONArray(webArray);
        } catch (JSONException exception) {
            Logger.warnWithCause("PrivonorJSI", "Could not parse partner apps json array " + webArray, exception);
            return;
        }
        Utils.savePartnerApps(context, partnerAppsArray);
    }

    @JavascriptInterface
    public boolean isFraudBlocked() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        // Both values come from one getValues call; an absent status reads as code 0 and an absent
        // flag as false.
        SharedPreferencesProvider.Values prefs = SharedPreferencesProvider.getValues(context, new SharedPreferencesProvider.Key(
                "m", "int"), new SharedPreferencesProvider.Key(
                "config_UseLegacyProtection", "boolean"));
        FraudStatus status = FraudStatus.fromCode(prefs.getInt("m", 0));
        boolean legacyProtection = prefs.getBoolean("config_UseLegacyProtection", false);
        // True only when the status maps to FraudStatus.FRAUD and legacy protection is also
        // switched on.
        return (status == FraudStatus.FRAUD && legacyProtection);
    }

    @Deprecated
    @JavascriptInterface
    public String getConfig(String option, String defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        try {
            // Scans every stored entry for the key config_ plus option. A match that is not a
            // String throws ClassCastException, which is logged, and the default is returned
            // instead.
            Map<String, ?> map = SharedPreferencesProvider.getAll(context);
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                if (entry.getKey().equals("config_" + option)) {
                    return (String) entry.getValue();
                }
            }
        } catch (Exception e) {
            Logger.logException("Pokemon", e);
        }
        return defaultValue;
    }

    /**
     * The typed config readers prefix the option with config_, so getConfigInt("Limit", 5) reads
     * config_Limit. It falls back to 5 when the context is gone or the key is absent.
     */
    @JavascriptInterface
    public boolean getConfigBoolean(String option, boolean defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getBoolean(context, "config_" + option, defaultValue);
    }

    @JavascriptInterface
    public int getConfigInt(String option, int defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getInt(context, "config_" + option, defaultValue);
    }

    @JavascriptInterface
    public long getConfigLong(String option, long defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getLong(context, "config_" + option, defaultValue);
    }

    @JavascriptInterface
    public float getConfigFloat(String option, float defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getFloat(context, "config_" + option, defaultValue);
    }

    @JavascriptInterface
    public String getConfigString(String option, String defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getString(context, "config_" + option, defaultValue);
    }

    /**
     * Writes use the exact key given, without the config_ prefix. A value saved under "x" is read
     * back by getSharedPreferencesString("x", d), not by getConfigString("x", d). Each call builds
     * its own editor and applies that single value.
     */
    @JavascriptInterface
    public void setSharedPreferencesString(String key, String value) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
        editor.putString(key, value);
        editor.apply(context);
    }

    @JavascriptInterface
    public void setSharedPreferencesInt(String key, int value) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
        editor.putInt(key, value);
        editor.apply(context);
    }

    @JavascriptInterface
    public void setSharedPreferencesLong(String key, long value) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
        editor.putLong(key, value);
        editor.apply(context);
    }

    @JavascriptInterface
    public void setSharedPreferencesBoolean(String key, boolean value) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
        editor.putBoolean(key, value);
        editor.apply(context);
    }

    @JavascriptInterface
    public void setSharedPreferencesFloat(String key, float value) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
        editor.putFloat(key, value);
        editor.apply(context);
    }

    /**
     * The plain readers also use the key exactly as given. A missing context returns the caller's
     * default, just as an absent key does.
     */
    @JavascriptInterface
    public String getSharedPreferencesString(String option, String defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getString(context, option, defaultValue);
    }

    @JavascriptInterface
    public int getSharedPreferencesInt(String option, int defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getInt(context, option, defaultValue);
    }

    @JavascriptInterface
    public long getSharedPreferencesLong(String option, long defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getLong(context, option, defaultValue);
    }

    @JavascriptInterface
    public boolean getSharedPreferencesBoolean(String option, boolean defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getBoolean(context, option, defaultValue);
    }

    @JavascriptInterface
    public float getSharedPreferencesFloat(String option, float defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getFloat(context, option, defaultValue);
    }

    @JavascriptInterface
    public boolean advanceOffersAvailable() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        SharedPreferencesProvider.Values prefs = SharedPreferencesProvider.getValues(context,
                new SharedPreferencesProvider.Key("bl", "boolean"),
                new SharedPreferencesProvider.Key("bm", "boolean"));
        // Flag "bl" must be set first. Then either flag "bm" alone or at least one app returned by
        // getInstalledPirPartnerApps makes the result true; both flags default to false.
        if (!prefs.getBoolean("bl", false)) {
            return false;
        }
        if (prefs.getBoolean("bm", false)) {
            return true;
        } else {
            return !UsageCollector.Utils.getInstalledPirPartnerApps(context).isEmpty();
        }
    }

    @JavascriptInterface
    public boolean advanceOfferwallAvailable() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        // Checks "bl" only, so this can be true while advanceOffersAvailable is false, when "bm"
        // is off and no such app is installed.
        return SharedPreferencesProvider.getBoolean(context, "bl", false);
    }

    @JavascriptInterface
    public boolean useForegroundService() {
        // Fixed at false; no state is consulted.
        return false;
    }

    /**
     * A non-static inner class, so each callback calls the bridge's getActivity and sees the
     * activity as it is when the result arrives, not when the link was loaded.
     */
    public class JsActionListener implements ActionKinds.ActionListener {

        @Override
        public void onError(String url) {
            PrivonorActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Posting through runOnUiThread keeps the follow-up on the main thread, whichever
            // thread delivered the result. Success and error post the same runnable, so
            // TrackingLinkRunnable alone decides what the URL leads to.
            activity.runOnUiThread(new TrackingLinkRunnable(this, url, activity));
        }

        @Override
        public void onSuccess(String url) {
            PrivonorActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new TrackingLinkRunnable(this, url, activity));
        }
    }
}
