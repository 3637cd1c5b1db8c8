/*
 * Static steps shared by the usage trackers. A run first checks the collection lock with
 * canCollect, then hands its sorted intervals to storeAndSendUsage. That method keeps only
 * intervals of tracked partner apps, uploads every stored interval of those packages, and passes
 * the answer to saveUsageResponse, which writes it into partner apps and reward levels. Rows of
 * the activity log table carry a sending flag and a transaction id that tie each upload to its
 * rows. The preference "bg" tells the next run where to resume.
 */
package io.privonor.sdk;

import android.content.Context;

import app.core.network.RequestError;
import app.tracking.AppActivityLogEntry;
import app.tracking.BackendApi;
import app.tracking.BackendResponseHandler;
import app.tracking.ErrorReport;
import app.tracking.Logger;
import app.tracking.PartnerApp;
import app.tracking.UsageCollector;
import app.tracking.UsageRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The steps both usage trackers share: the collection lock, which packages are tracked, and storing
 * and sending the collected intervals.
 */
public abstract class BaseAppTracker implements UsageCollector {

    /**
     * Whether this run may collect: false while another run holds the collection lock, which then
     * could not be taken (lock is null).
     */
    public static boolean canCollect(Context context, SharedPreferencesProvider.Lock lock) {
        // The caller takes the lock; a null lock means another run holds it. The context is not
        // used.
        if (lock == null) {
            Logger.info("Privonor", "Usage collection is already running");
            return false;
        }
        return true;
    }

    /**
     * Whether the usage of the package is tracked: an installed partner app rewarded for playtime
     * (one without a post-install reward).
     */
    public static boolean isTracked(Context context, String packageName) {
        return Utils.getPendingPartnerApp(context, packageName) != null;
    }

    /**
     * Logs and reports a problem of the usage collection.
     */
    public static void reportProblem(Context context, Throwable throwable, String message) {
        Logger.warn("Privonor", message);
        ErrorReport report = ErrorReport.create("usage-collection");
        report.setMessage(message);
        // A report is sent even without a throwable, carrying only the message.
        if (throwable != null) {
            report.setThrowable(throwable);
        }
        report.send();
    }

    /**
     * Stores the intervals of tracked apps in the activity log and sends all unsent intervals of
     * those apps to the backend, marked as sending under one transaction id. The answer sets the
     * apps' usage, last reward times and reward levels and removes the sent intervals; after an
     * error they are unmarked, so they are sent again next time. Intervals of other apps are not
     * kept. The next query of usage events ("bg") starts where the last interval ends.
     */
    public static void storeAndSendUsage(final Context context, SortedSet<AppActivityLogEntry> intervals) {
        // Null or empty input changes nothing, not even "bg".
        if (intervals == null || intervals.isEmpty()) {
            return;
        }
        Set<String> packages = new LinkedHashSet<>();
        for (AppActivityLogEntry interval : intervals) {
            // Intervals of untracked packages are neither stored nor sent; they are dropped here.
            if (isTracked(context, interval.getPackageName())) {
                interval.setPartnerApp(true);
                Utils.insertActivityLogEntry(context, interval);
                packages.add(interval.getPackageName());
            }
        }
        SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
        // last() is the greatest element in the set's ordering. Its stop time is saved before any
        // upload, so a failed upload does not make the next run reread these events; the stored
        // rows are retried instead. Untracked intervals also move "bg" forward.
        editor.putLong("bg", intervals.last().getStop());
        editor.apply(context);
        // No tracked package means no request is made.
        if (packages.isEmpty()) {
            return;
        }
        // One random id per upload, so the success handler deletes exactly the rows tagged with
        // it.
        final String transactionId = UUID.randomUUID().toString();
        final List<AppActivityLogEntry> sending = new ArrayList<>();
        try {
            JSONArray usages = new JSONArray();
            for (String packageName : packages) {
                // Reads the stored intervals of the package, not just this run's, so rows unmarked
                // after an earlier failure go out again.
                for (AppActivityLogEntry entry : Utils.getActivityLogs(context, packageName)) {
                    entry.setSending(true);
                    entry.setTransactionId(transactionId);
                    entry.setUpdatedAt(System.currentTimeMillis());
                    // Each row is rewritten as in flight before the request, and kept in sending
                    // so it can be rolled back.
                    Utils.insertActivityLogEntry(context, entry);
                    sending.add(entry);
                    // Each usage looks like {"AppID":"com.example.game","Start":…,"Stop":…}, one
                    // per stored interval.
                    usages.put(new JSONObject().put("AppID", packageName).put("Start", entry.getStart()).put("Stop", entry.getStop()));
                }
            }
            JSONObject body = new JSONObject().put("TransactionID", transactionId).put("Usages", usages);
            BackendApi backendApi = BackendApi.getInstance(context);
            // If this throws, the catch below unmarks the rows marked so far.
            backendApi.checkInitialized(context);
            // The user id comes from preference "f" and may be null.
            String userId = SharedPreferencesProvider.getString(context, "f", null);
            backendApi.postJson(context, Utils.buildUrl("/v2/usage/sdk/%s/user/%s/device/%s", backendApi.sdkId, userId, backendApi.deviceId), body, true,
                    new BackendResponseHandler(context) {
                        @Override
                        public void onResponse(JSONObject response) {
                            super.onResponse(response);
                            saveUsageResponse(context, response);
                            // Deleting by transaction id removes only this upload's rows, even if
                            // new intervals were stored meanwhile.
                            context.getContentResolver().delete(DatabaseContentProvider.getTableUri(context, "AppActivityLog"), "transaction_id = ?", new String[] { transactionId });
                        }

                        @Override
                        public void onError(RequestError requestError) {
                            // The rows are unmarked before the base handler runs, so the next run
                            // sends them again.
                            unmarkSending(context, sending);
                            super.onError(requestError);
                        }
                    });
        } catch (Exception ex) {
            Logger.warnWithCause("Privonor", "Could not send usage", ex);
            // This also covers JSON errors; sending holds only rows already marked, so nothing
            // else is touched.
            unmarkSending(context, sending);
        }
    }

    /**
     * Clears the sending flag and transaction id of each entry and writes it back, after a failed
     * upload.
     */
    public static void unmarkSending(Context context, List<AppActivityLogEntry> entries) {
        for (AppActivityLogEntry entry : entries) {
            entry.setSending(false);
            entry.setTransactionId(null);
            Utils.insertActivityLogEntry(context, entry);
        }
    }

    /**
     * Applies the backend's answer to a usage upload: "AppUsages" (total usage in milliseconds) and
     * "LastRewardTimes" per package of a stored partner app, and "RewardConfigs", the package's
     * reward levels, which replace the stored ones.
     */
    public static void saveUsageResponse(Context context, JSONObject response) {
        // Each of the three parts is optional; a missing one skips its loop.
        JSONObject usages = response.optJSONObject("AppUsages");
        JSONObject rewardTimes = response.optJSONObject("LastRewardTimes");
        JSONObject rewardConfigs = response.optJSONObject("RewardConfigs");
        List<PartnerApp> partnerApps = new ArrayList<>();
        for (Iterator<String> keys = usages != null ? usages.keys() : null; keys != null && keys.hasNext(); ) {
            String packageName = keys.next();
            PartnerApp partnerApp = Utils.getPartnerApp(context, packageName);
            // Packages the backend names but which are not stored locally are skipped.
            if (partnerApp == null) {
                continue;
            }
            // Usage is always overwritten, but the last reward time only when the backend sends
            // one for the package.
            partnerApp.setUsage(usages.optLong(packageName));
            if (rewardTimes != null && rewardTimes.has(packageName)) {
                partnerApp.setLastRewardTime(rewardTimes.optLong(packageName));
            }
            partnerApps.add(partnerApp);
        }
        Utils.insertPartnerApps(context, partnerApps);
        List<UsageRecord> levels = new ArrayList<>();
        for (Iterator<String> keys = rewardConfigs != null ? rewardConfigs.keys() : null; keys != null && keys.hasNext(); ) {
            String packageName = keys.next();
            JSONArray rewards = rewardConfigs.optJSONArray(packageName);
            // maxLevel starts at 0, so an empty or missing array removes every stored level above
            // 0.
            int maxLevel = 0;
            for (int i = 0; rewards != null && i < rewards.length(); i++) {
                JSONObject reward = rewards.optJSONObject(i);
                UsageRecord level = new UsageRecord();
                level.setPackageName(packageName);
                level.setLevel(reward.optInt("Level"));
                level.setSeconds(reward.optLong("Seconds"));
                level.setValue(reward.optLong("Coins"));
                level.setCurrency(reward.optString("Currency"));
                maxLevel = Math.max(maxLevel, level.getLevel());
                levels.add(level);
            }
            // Levels above the highest received are removed. For example, stored levels 1 to 5 and
            // received levels 1 to 3 lose 4 and 5, and the insert below rewrites 1 to 3.
            Utils.deleteRewardLevelsAbove(context, packageName, maxLevel);
        }
        // The levels of all packages are written in one call.
        Utils.insertRewardLevels(context, levels);
    }
}
