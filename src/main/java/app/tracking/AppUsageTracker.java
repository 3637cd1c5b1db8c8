/*
 * Samples the foreground app on each collectUsage call, records activity log entries across app
 * switches, and decides when a partner app's usage should be sent to the backend. collectUsage
 * takes a preference-backed lock and builds an entry for the current package. It pairs that entry
 * with the last stored one, or with an empty one if the previous sample saw the device locked, and
 * passes both to findUsageToSend. That method closes and stores the previous entry and returns the
 * partner app's logs when new usage reaches the send interval or a higher reward level. The lock
 * state and sample time are then saved under "p" and "q" for the next call.
 */
package app.tracking;

import android.content.Context;

import io.privonor.sdk.BaseAppTracker;
import io.privonor.sdk.SharedPreferencesProvider;

import java.util.SortedSet;

public class AppUsageTracker extends BaseAppTracker {

    /**
     * Returns the previous partner app's sorted usage logs when they should be sent, otherwise
     * null; lastActiveApp gets its stop time changed and both entries are stored even when null is
     * returned.
     */
    public static SortedSet<AppActivityLogEntry> findUsageToSend(Context context, AppActivityLogEntry lastActiveApp, AppActivityLogEntry currentActiveApp) {
        PartnerApp lastActivePartnerApp = null;
        try {

            String lastActiveKey = lastActiveApp.getPackageName();
            String currentActiveKey = currentActiveApp.getPackageName();

            if (lastActiveKey == null && currentActiveKey == null) {
                return null;
            }

            // The previous entry ends where the current one starts, so consecutive samples form
            // back-to-back intervals.
            lastActiveApp.setStop(currentActiveApp.getStart());

            UsageCollector.Utils.insertActivityLogEntry(context, lastActiveApp);
            Logger.debug("Privonor", "Cached last active app " + lastActiveApp);
            // While the same package stays in front, no new entry is added; only the previous
            // entry is written again with the later stop time.
            if (lastActiveKey == null || !lastActiveKey.equals(currentActiveKey)) {
                UsageCollector.Utils.insertActivityLogEntry(context, currentActiveApp);
                Logger.debug("Privonor", "Cached current active app " + currentActiveApp);
            }

            // Compare
            Logger.debug("Privonor", "Compare " + lastActiveKey + " - " + currentActiveKey);
            // The reward check runs only when the previous entry belonged to a partner app.
            if (lastActiveKey != null && lastActiveApp.isPartnerApp()) {
                Logger.debug("Privonor", "Checking for rewards");
                // check if this goes over a reward boundary
                lastActivePartnerApp = UsageCollector.Utils.getPartnerApp(context, lastActiveKey);

                if (lastActivePartnerApp == null) {
                    Logger.error("Privonor", "Partner App with Usage Missing from Device DB!");
                    return null;
                }

                // get all usage logs of this app
                SortedSet<AppActivityLogEntry> usages = UsageCollector.Utils.getActivityLogs(context, lastActiveKey);

                // New usage is summed from the logs since the last reward time, while getUsage
                // holds usage already collected earlier.
                long lastEventEndTime = lastActivePartnerApp.getLastRewardTime();
                Logger.debug("Privonor", "Last reward time was " + lastEventEndTime);
                long usageSinceLastReward = Utils.getUsageSince(usages, lastEventEndTime);
                long prevUsage = lastActivePartnerApp.getUsage();
                Logger.debug("Privonor", "Usage: " + usageSinceLastReward + ", collected usage " + prevUsage);

                // Levels are looked up in whole seconds: with 90000 ms collected and 30000 ms new,
                // the levels for 90 s and 120 s are compared, so a level starting at 100 s makes
                // the current level higher.
                UsageRecord prevUsageLevel = UsageCollector.Utils.getRewardLevelForSeconds(context, lastActiveKey, prevUsage / 1000);
                UsageRecord currUsageLevel = UsageCollector.Utils.getRewardLevelForSeconds(context, lastActiveKey, (prevUsage + usageSinceLastReward) / 1000);

                boolean shouldSendUsage = false;
                SharedPreferencesProvider.Values prefs = SharedPreferencesProvider.getValues(context, new SharedPreferencesProvider.Key("config_UsageCollectionSendInterval", "int"), new SharedPreferencesProvider.Key("config_RepeatMaxLevel", "boolean"));
                long usageCollectionSendInterval = prefs.getLong("config_UsageCollectionSendInterval", 300000L);
                // New usage of at least the interval (default 300000 ms) always sends; otherwise a
                // rise in level sends, with no level counting as 0; if neither total reaches any
                // level, null is returned without the repeat check.
                if (usageSinceLastReward >= usageCollectionSendInterval) {
                    shouldSendUsage = true;
                } else if (prevUsageLevel != null || currUsageLevel != null) {
                    int prevLevel = prevUsageLevel == null ? 0 : prevUsageLevel.getLevel();
                    int currLevel = currUsageLevel == null ? 0 : currUsageLevel.getLevel();
                    shouldSendUsage = currLevel > prevLevel;
                } else {
                    return null;
                }

                // With config_RepeatMaxLevel set, an app already at its top level sends again once
                // new usage reaches that level's seconds, e.g. 600000 ms for a top level of 600 s.
                if (!shouldSendUsage && prefs.getBoolean("config_RepeatMaxLevel", false)) {
                    UsageRecord topReward = UsageCollector.Utils.getTopRewardLevel(context, lastActiveKey);

                    if (topReward != null) {
                        if (topReward.equals(currUsageLevel) &&
                                usageSinceLastReward >= topReward.getSeconds() * 1000) {
                            shouldSendUsage = true;
                        }
                    }
                }


                if (shouldSendUsage) {
                    Logger.debug("Privonor", "Should send usage now");
                    return usages;
                }
            }
        } catch (NullPointerException npe) {
            ErrorReport report = ErrorReport.create("usage-collection");
            report.setMessage("NPE in compareAppActivityLogEntries");
            report.setThrowable(npe);
            report.putString("LastActiveApp", lastActiveApp.toString());
            report.putString("CurrentActiveApp", currentActiveApp.toString());
            report.putString("LastActivePartnerApp", lastActivePartnerApp != null ? lastActivePartnerApp.toString() : null);
            report.send();

            throw npe;
        }

        return null;
    }

    @Override
    public void collectUsage(Context context) {
        if (context == null) {
            Logger.warn("Privonor", "Null context passed to collectUsage");
            return;
        }
        if (!Utils.hasUsagePermission(context)) {
            Logger.warn("Privonor", "Not collecting usage, Permission not accepted");
            return;
        }
        // The lock is released in the finally block on every path, including the early returns.
        SharedPreferencesProvider.Lock lock = SharedPreferencesProvider.acquireLock(context, "bf", 60000L);
        try {
            if (!canCollect(context, lock)) {
                return;
            }
            long nowTime = System.currentTimeMillis();

            String currentActiveKey = UsageCollector.Utils.getActivePackage(context);
            // Returning here skips the writes of "p" and "q", so the next call still sees the
            // previous lock state.
            if (currentActiveKey == null) {
                Logger.warn("Privonor", "collectUsageIndividual: no current active package; screen might be off.");
                return;
            }
            AppActivityLogEntry lastActiveApp;
            AppActivityLogEntry currentActiveApp = new AppActivityLogEntry(currentActiveKey, nowTime, nowTime);

            boolean wasDeviceLocked = SharedPreferencesProvider.getBoolean(context, "p", false);

            // After a locked sample, the stored last entry is not continued; an empty entry with a
            // null package stands in, so the locked time is added to no app.
            if (wasDeviceLocked) {
                lastActiveApp = new AppActivityLogEntry(null, 0, 0);
            } else {
                lastActiveApp = UsageCollector.Utils.getLastActivityLog(context);
                if (lastActiveApp == null) lastActiveApp = new AppActivityLogEntry(null, 0, 0);
            }


            // The partner flag is set before findUsageToSend stores this entry, which a later
            // sample reads back as the previous app.
            currentActiveApp.setPartnerApp(isTracked(context, currentActiveKey));
            if (currentActiveApp.isPartnerApp()) {
                Logger.debug("Privonor", "Active partner app " + currentActiveKey);
            }


            SortedSet<AppActivityLogEntry> reportableUsage = findUsageToSend(context, lastActiveApp, currentActiveApp);

            if (reportableUsage != null) {
                BaseAppTracker.storeAndSendUsage(context, reportableUsage);
            }

            // Saved after the check so the next call reads this sample's lock state.
            boolean isDeviceLocked = !Utils.isDeviceUnlocked(context);
            SharedPreferencesProvider.Editor shared = new SharedPreferencesProvider.Editor();
            shared.putBoolean("p", isDeviceLocked);
            shared.putLong("q", nowTime);
            shared.apply(context);

        } catch (Exception e) {
            // Exceptions are reported and logged but not rethrown, so a failed sample does not
            // reach the caller.
            ErrorReport report = ErrorReport.create("usage-collection");
            report.setMessage("Unhandled Exception in Individual App Tracker");
            report.setThrowable(e);
            report.send();

            Logger.errorWithException("Privonor", "Unhandled Exception in Usage Collection", e);
        } finally {
            if (lock != null)
                lock.release(context);
        }
    }
}
