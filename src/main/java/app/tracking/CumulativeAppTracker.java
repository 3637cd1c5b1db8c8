package app.tracking;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import io.privonor.sdk.PrivonorPackageInstallReceiver;
import io.privonor.sdk.BaseAppTracker;
import io.privonor.sdk.SharedPreferencesProvider;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Implementation of usage collection using `UsageEvents` and `UsageEvent`.
 */
public final class CumulativeAppTracker extends BaseAppTracker {

    /**
     * A helper enum to combine the info whether a {@link android.app.usage.UsageEvents.Event} starts or stops tracking
     * usage of an app.
     */
    public enum AppUsageEventType {
        /**
         * The codes order events that share a timestamp in compareTo, so renumbering changes which
         * of two simultaneous events is aggregated first.
         */
        IGNORE(0),
        APP_TO_BACKGROUND_ANY(1),
        APP_TO_BACKGROUND_MATCH_PACKAGE(2),
        APP_TO_FOREGROUND(3),
        APP_TO_FOREGROUND_NO_CLOSE(4);

        AppUsageEventType(int code) {
            this.code = code;
        }

        public final int code;

        public static int getCode(AppUsageEventType type) {
            return type.code;
        }

        /**
         * Both foreground kinds can open an interval in aggregateUsageIntervals; the background
         * kinds only close one.
         */
        public boolean isForeground() {
            return this == APP_TO_FOREGROUND || this == APP_TO_FOREGROUND_NO_CLOSE;
        }
    }

    /**
     * A class to combine event data from {@link android.app.usage.UsageEvents.Event} and {@link AppUsageEventType}
     */
    public static final class AppHistoryEvent implements Comparable {

        public AppHistoryEvent(String packageName, long timestamp, AppUsageEventType type, String name, String activityName) {
            this.packageName = packageName;
            this.timestamp = timestamp;
            this.type = type;
            this.eventName = name;
            this.activityName = activityName;
        }

        public final String packageName;
        public final long timestamp;
        public final AppUsageEventType type;
        // For Logging
        public final String eventName;
        public final String activityName;

        public static AppUsageEventType getType(AppHistoryEvent event) {
            return event.type;
        }

        public static String getPackageName(AppHistoryEvent event) {
            return event.packageName;
        }

        public static String getActivityName(AppHistoryEvent event) {
            return event.activityName;
        }

        public static long getTimestamp(AppHistoryEvent event) {
            return event.timestamp;
        }

        /**
         * Sort Events by the following criteria;
         *
         * 1. timestampMillis
         * 2. eventType
         * 3. packageName (asc)
         * 4. activityName (asc)
         */
        @Override
        public int compareTo(Object o) {
            AppHistoryEvent that = (AppHistoryEvent) o;
            int cmp;
            // Events equal in timestamp, type code, package and activity compare as 0, so a
            // TreeSet keeps only the first of them.
            if (this.timestamp == that.timestamp) {
                if (AppUsageEventType.getCode(this.type) == AppUsageEventType.getCode(that.type)) {
                    // packageName must be non-null here; parseUsageEvents never adds an event
                    // without one.
                    if (this.packageName.equals(that.packageName)) {
                        // Compare Activities lexicographically:
                        //    -   Null value first
                        //    -   Everything else compared normally
                        if (activityName != null && that.activityName != null) {
                            cmp = activityName.compareTo(that.activityName);
                        } else if (activityName == null && that.activityName == null) {
                            cmp = 0;
                        } else {
                            // One of the activities is null
                            cmp = activityName == null ? -1 : 1;
                        }
                    } else {
                        cmp = this.packageName.compareTo(that.packageName);
                    }
                } else {
                    cmp = Utils.compareInts(AppUsageEventType.getCode(this.type), AppUsageEventType.getCode(that.type));
                }
            } else {
                cmp = Utils.compareLongs(this.timestamp, that.timestamp);
            }

            return cmp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AppHistoryEvent that = (AppHistoryEvent) o;
            // activityName takes no part in equality or hashCode, while compareTo still uses it
            // for ordering.
            return timestamp == that.timestamp
                    && packageName.equals(that.packageName)
                    && type == that.type;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit timestamp into 32 bits the same way Long.hashCode does.
            int result = (int)(timestamp ^ timestamp >>> 32);
            result = 31 * result + packageName.hashCode();
            result = 31 * result + type.hashCode();
            return result;
        }

        /**
         * Decides whether an APP_TO_BACKGROUND_MATCH_PACKAGE event closes the open entry: both
         * package and activity must match it.
         */
        public boolean matchesUsage(AppActivityLogEntry entry) {
            return Utils.equalsNullable(packageName, entry.getPackageName())
                    && Utils.equalsNullable(activityName, entry.getActivityName());
        }

        @Override
        public String toString() {
            return "AppHistoryEvent{" +
                    "packageName='" + packageName + '\'' +
                    ", eventType=" + type +
                    ", eventTimestampMillis=" + Utils.formatTime(timestamp) +
                    ", activityName=" + activityName +
                    ", eventName='" + eventName + '\'' +
                    '}';
        }
    }

    /**
     * Returns without collecting on a null context, a missing usage permission, or an API level
     * below 22.
     */
    @Override
    public final void collectUsage(Context context) {
        if (context == null) {
            Logger.warn("PrivonorCAT", "Null context passed to collectUsage");
            return;
        }

        if (!Utils.isUsagePermissionAccepted(context)) {
            Logger.warn("PrivonorCAT", "Not collecting usage, Permission not accepted");
            return;
        }

        context = context.getApplicationContext();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            Logger.info("PrivonorCAT", "Launched Cumulative App Tracking on Android v" + Build.VERSION.SDK_INT);
            return;
        }

        // From here on every return, including the early ones inside try, runs the finally block
        // that calls lock.release.
        SharedPreferencesProvider.Lock lock = SharedPreferencesProvider.acquireLock(context, "bf", 60 * 1000L);
        try {
            if (!BaseAppTracker.canCollect(context, lock))
                return;


            Logger.debug("PrivonorCAT", "Checking Installed Apps before Usage Collection");
            PrivonorPackageInstallReceiver.checkInstalledApps(context);

            UsageEvents queryEvents = queryUsageEvents(context);
            // An empty result also stops here, so aggregation never runs on a query with no
            // events.
            if (queryEvents == null || !queryEvents.hasNextEvent()) {
                Logger.info("PrivonorCAT", "USM#queryEvents is null or usage manager returned no events. events == null: " + (queryEvents == null));
                return;
            }

            final SortedSet<AppHistoryEvent> usageEvents = parseUsageEvents(queryEvents);
            if (!usageEvents.isEmpty()) {
                // last() is the latest event in compareTo order.
                AppHistoryEvent lastEvent = usageEvents.last();
                String activePackage = UsageCollector.Utils.getActivePackage(context);
                boolean isForegroundAppTracked = false;
                // The last event's package is checked only when the active package is null or
                // fails e and that event is a foreground one; a pass either way ends this run
                // without aggregating.
                if (activePackage != null && isTracked(context, activePackage)) {
                    isForegroundAppTracked = true;
                } else if (AppHistoryEvent.getType(lastEvent).isForeground()) {
                    isForegroundAppTracked = isTracked(context, AppHistoryEvent.getPackageName(lastEvent));
                }

                if (isForegroundAppTracked)
                    return;
            }

            // Map the USM UsageEvent to common types
            final SortedSet<AppActivityLogEntry> appActivityLog = aggregateUsageIntervals(context, usageEvents);
            storeAndSendUsage(context, appActivityLog);

        } catch (Exception e) {
            // Any exception is logged and reported instead of propagating to the caller.
            Logger.error("PrivonorCAT", "Caught Unhandled Exception During Usage Collection", e);
            ErrorReport report = ErrorReport.create("usage-collection");
            report.setMessage("Exception in Cumulative App Tracker");
            report.setException(e);
            report.send();
        } finally {
            if (lock != null) {
                lock.release(context);
            }
        }
    }

    /**
     * Returns null when the service is missing or any exception is thrown, so callers must check
     * for null.
     */
    public static UsageEvents queryUsageEvents(Context context) {
        try {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm == null) {
                Logger.warn("PrivonorCAT", "Context#getSystemService(Context.USAGE_STATS_SERVICE) returned null");
                return null;
            }

            final long queryStartTime;
            final long now = System.currentTimeMillis();

            // A stored value of 0 means no start time is set, and this app's first install time is
            // used instead.
            final long usageTrackingStartTime = SharedPreferencesProvider.getLong(context, "bg", 0L);
            if (usageTrackingStartTime == 0) {
                // Try to get the package info to get the installation time to use as starting point
                long firstInstallTime = 0;
                try {
                    PackageManager pm = context.getPackageManager();
                    firstInstallTime = pm.getPackageInfo(context.getPackageName(), 0).firstInstallTime;
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.warnWithException("Privonor", "Could not retrieve install time for running app package.", e);
                }
                // If the package lookup fails, firstInstallTime stays 0 and the query covers
                // everything from the epoch up to now.
                queryStartTime = firstInstallTime;
            } else {
                queryStartTime = usageTrackingStartTime;
            }

            Logger.debug("PrivonorCAT", "retrieveSystemUsageEvents: Usage Tracking Start time: " + Utils.formatTime(queryStartTime));

            return usm.queryEvents(queryStartTime, now);

        } catch (Exception e) {
            Logger.warnWithException("PrivonorCAT", "Caught Exception When Retrieving Usage Events", e);
            return null;
        }
    }

    public static SortedSet<AppHistoryEvent> parseUsageEvents(UsageEvents usageEvents) {
        // One Event is reused and overwritten by each getNextEvent call, so its fields are copied
        // into locals before the next call.
        final UsageEvents.Event event = new UsageEvents.Event();

        // Stores all Usage Events in a Sorted Set
        final SortedSet<AppHistoryEvent> processedEvents = new TreeSet<>();

        while (usageEvents.hasNextEvent()) {
            // getNextEvent returning false ends parsing early; the events gathered so far are
            // still returned.
            if (!usageEvents.getNextEvent(event)) {
                Logger.info("PrivonorCAT", "UsageEvents#hasNextEvent returned null");
                return processedEvents;
            }

            final String packageName = event.getPackageName();
            final String activityName = event.getClassName();
            final AppUsageEventType usageType;
            final long timestamp = event.getTimeStamp();

            // Map android.app.usage.UsageEvent types to tracking types
            AppHistoryEvent entry = null;
            switch (event.getEventType()) {
                case UsageEvents.Event.MOVE_TO_FOREGROUND:
                    usageType = AppUsageEventType.APP_TO_FOREGROUND;
                    break;
                // Day-continuation and unlock events open an interval just like a move to
                // foreground.
                case 4: // CONTINUE_PREVIOUS_DAY
                case 28: // USER_UNLOCKED
                    usageType = AppUsageEventType.APP_TO_FOREGROUND;
                    break;
                // These close the open interval only when package and activity match it.
                case UsageEvents.Event.ACTIVITY_PAUSED:
                case 3: // END_OF_DAY
                case UsageEvents.Event.ACTIVITY_STOPPED:
                case 24: // ACTIVITY_DESTROYED
                    usageType = AppUsageEventType.APP_TO_BACKGROUND_MATCH_PACKAGE;
                    break;
                // Screen-off, lock screen, shutdown, startup and user stop close any open interval
                // regardless of package.
                case UsageEvents.Event.SCREEN_NON_INTERACTIVE:
                case UsageEvents.Event.KEYGUARD_SHOWN:
                case UsageEvents.Event.DEVICE_SHUTDOWN:
                case UsageEvents.Event.DEVICE_STARTUP:
                case 29: // USER_STOPPED
                    usageType = AppUsageEventType.APP_TO_BACKGROUND_ANY;
                    break;
                default:
                    usageType = AppUsageEventType.IGNORE;
                    break;
            }

            entry = new AppHistoryEvent(
                    packageName,
                    timestamp,
                    usageType,
                    eventTypeToString(event.getEventType()),
                    activityName
            );

            // Events without a package name and ignored types are dropped; the TreeSet also drops
            // events that compare equal to one already added.
            if (packageName != null && !packageName.isEmpty() && usageType != AppUsageEventType.IGNORE) {
                processedEvents.add(entry);
            }
        }

        return processedEvents;
    }

    /**
     * Turn UsageEvent {@link AppHistoryEvent} into {@link AppActivityLogEntry} using the following criteria:
     *
     *   1. A foreground event starts a new log entry when none is open
     *   2. APP_TO_FOREGROUND_NO_CLOSE stores the open log entry and starts a new one
     *   3. APP_TO_FOREGROUND sets the stop time of the open log entry; for another package the entry is stored and a new one started
     *   4. APP_TO_BACKGROUND_ANY closes the open log entry
     *   5. APP_TO_BACKGROUND_MATCH_PACKAGE closes the open log entry, if package and activity name match
     */
    public static SortedSet<AppActivityLogEntry> aggregateUsageIntervals(Context context, SortedSet<AppHistoryEvent> historyEvents) {
        final TreeSet<AppActivityLogEntry> resultLog = new TreeSet<>();
        if (historyEvents.isEmpty()) return resultLog;

        AppActivityLogEntry currentLogItem = null;
        for (AppHistoryEvent historyEvent : historyEvents) {
            // parseUsageEvents never adds IGNORE events, so this branch is reached only by input
            // from other callers and merely logs and skips.
            if (!AppHistoryEvent.getType(historyEvent).isForeground()
                    && AppHistoryEvent.getType(historyEvent) != AppUsageEventType.APP_TO_BACKGROUND_ANY
                    && AppHistoryEvent.getType(historyEvent) != AppUsageEventType.APP_TO_BACKGROUND_MATCH_PACKAGE) {

                Logger.info("PrivonorCAT", "Found Expected Event Type '" + AppHistoryEvent.getType(historyEvent).name() + "' while Aggregating Usage Intervals");
                continue;
            }

            // A background event arriving while no entry is open matches none of the branches and
            // is skipped.
            if (currentLogItem == null && AppHistoryEvent.getType(historyEvent).isForeground()) {
                currentLogItem = new AppActivityLogEntry(
                        AppHistoryEvent.getPackageName(historyEvent),
                        AppHistoryEvent.getActivityName(historyEvent),
                        AppHistoryEvent.getTimestamp(historyEvent),
                        0);
            } else if (currentLogItem != null && AppHistoryEvent.getType(historyEvent) == AppUsageEventType.APP_TO_FOREGROUND_NO_CLOSE) {
                // Entries failing isValidInterval are dropped; only those with start after stop
                // are passed to reportProblem.
                if (currentLogItem.isValidInterval()) {
                    resultLog.add(currentLogItem);
                } else if (currentLogItem.getStart() > currentLogItem.getStop()) {
                    reportProblem(context, null, "Skipped Usage Entry with Stop < Start");
                }

                currentLogItem = new AppActivityLogEntry(
                        AppHistoryEvent.getPackageName(historyEvent),
                        AppHistoryEvent.getActivityName(historyEvent),
                        AppHistoryEvent.getTimestamp(historyEvent),
                        0);
            } else if (currentLogItem != null && AppHistoryEvent.getType(historyEvent) == AppUsageEventType.APP_TO_FOREGROUND) {
                // A foreground event for the same package only moves the stop time, and the entry
                // stays open.
                currentLogItem.setStop(AppHistoryEvent.getTimestamp(historyEvent));

                // If the package changes, we store the current entry
                // and start a new one
                if (!AppHistoryEvent.getPackageName(historyEvent).equals(currentLogItem.getPackageName())) {
                    if (currentLogItem.isValidInterval()) {
                        resultLog.add(currentLogItem);
                    } else if (currentLogItem.getStart() > currentLogItem.getStop()) {
                        reportProblem(context, null, "Skipped Usage Entry with Stop < Start");
                    }
                    currentLogItem = new AppActivityLogEntry(
                            AppHistoryEvent.getPackageName(historyEvent),
                            AppHistoryEvent.getActivityName(historyEvent),
                            AppHistoryEvent.getTimestamp(historyEvent),
                            0);
                }
            } else if (currentLogItem != null && (AppHistoryEvent.getType(historyEvent) == AppUsageEventType.APP_TO_BACKGROUND_ANY || historyEvent.matchesUsage(currentLogItem))) {
                // Update the Stop interval and store the event.
                currentLogItem.setStop(AppHistoryEvent.getTimestamp(historyEvent));
                // Reached for APP_TO_BACKGROUND_ANY, or for a package-matched event whose package
                // and activity both match; other package-matched events leave the entry open.
                if (currentLogItem.isValidInterval()) {
                    resultLog.add(currentLogItem);
                } else if (currentLogItem.getStart() > currentLogItem.getStop()) {
                    reportProblem(context, null, "Skipped Usage Entry with Stop < Start");
                }
                // With no open entry, the next foreground event starts a fresh one.
                currentLogItem = null;
            }
        }

        // An entry still open when the events run out is not added to the result.
        return resultLog;
    }

    /**
     * Names are for logging only; values outside 0 to 30 give "unknown (n)", so 31 gives "unknown
     * (31)".
     */
    private static String eventTypeToString(int eventType) {
        switch (eventType) {
            case 0 :
                return "NONE";
            case 1:
                return "MOVE_TO_FOREGROUND";
            case 2:
                return "ACTIVITY_PAUSED";
            case 3:
                return "END_OF_DAY";
            case 4:
                return "CONTINUE_PREVIOUS_DAY";
            case 5:
                return "CONFIGURATION_CHANGE";
            case 6:
                return "SYSTEM_INTERACTION";
            case 7:
                return "USER_INTERACTION";
            case 8:
                return "SHORTCUT_INVOCATION";
            case 9:
                return "CHOOSER_ACTION";
            case 10:
                return "NOTIFICATION_SEEN";
            case 11:
                return "STANDBY_BUCKET_CHANGED";
            case 12:
                return "NOTIFICATION_INTERRUPTION";
            case 13:
                return "SLICE_PINNED_PRIV";
            case 14:
                return "SLICE_PINNED";
            case 15:
                return "SCREEN_INTERACTIVE";
            case 16:
                return "SCREEN_NON_INTERACTIVE";
            case 17:
                return "KEYGUARD_SHOWN";
            case 18:
                return "KEYGUARD_HIDDEN";
            case 19:
                return "FOREGROUND_SERVICE_START";
            case 20:
                return "FOREGROUND_SERVICE_STOP";
            case 21:
                return "CONTINUING_FOREGROUND_SERVICE";
            case 22:
                return "ROLLOVER_FOREGROUND_SERVICE";
            case 23:
                return "ACTIVITY_STOPPED";
            case 24:
                return "ACTIVITY_DESTROYED";
            case 25:
                return "FLUSH_TO_DISK";
            case 26:
                return "DEVICE_SHUTDOWN";
            case 27:
                return "DEVICE_STARTUP";
            case 28:
                return "USER_UNLOCKED";
            case 29:
                return "USER_STOPPED";
            case 30:
                return "LOCUS_ID_SET";
            default:
                return "unknown (" + eventType + ")";
        }
    }

}
