package app.tracking;

import android.os.Bundle;

/**
 * One interval in which an app was in the foreground, from start to stop (epoch milliseconds).
 * Stored in the AppActivityLog table, where the package name and start time identify it.
 */
public final class AppActivityLogEntry implements Comparable<AppActivityLogEntry> {
    public String packageName;
    /**
     * Only kept while intervals are built from usage events; not stored.
     */
    public String activityName;
    public long start;
    public long stop;
    public boolean partnerApp;
    public boolean sending;
    public String transactionId;
    public long updatedAt;

    public AppActivityLogEntry() {
    }

    public AppActivityLogEntry(String packageName, long start, long stop) {
        this(packageName, null, start, stop);
    }

    public AppActivityLogEntry(String packageName, String activityName, long start, long stop) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.start = start;
        this.stop = stop;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getStop() {
        return stop;
    }

    public void setStop(long stop) {
        this.stop = stop;
    }

    public boolean isPartnerApp() {
        return partnerApp;
    }

    public void setPartnerApp(boolean partnerApp) {
        this.partnerApp = partnerApp;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Only an interval that ends after it starts holds usage.
     */
    public boolean isValidInterval() {
        return stop > start;
    }

    /**
     * Orders by start, then package name (a missing one first), then stop; entries equal in all
     * three compare as 0 and a TreeSet keeps one of them.
     */
    @Override
    public int compareTo(AppActivityLogEntry other) {
        int cmp = Long.compare(start, other.start);
        if (cmp == 0 && packageName != other.packageName) {
            cmp = packageName == null ? -1 : other.packageName == null ? 1 : packageName.compareTo(other.packageName);
        }
        return cmp != 0 ? cmp : Long.compare(stop, other.stop);
    }

    /**
     * The row of the AppActivityLog table.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle(7);
        b.putString("package_name", packageName);
        b.putLong("start", start);
        b.putLong("stop", stop);
        b.putBoolean("is_partner_app", partnerApp);
        b.putBoolean("is_sending", sending);
        b.putString("transaction_id", transactionId);
        b.putLong("updated_at", updatedAt);
        return b;
    }

    @Override
    public String toString() {
        return "AppActivityLogEntry{packageName='" + packageName + "', activityName='" + activityName + "', start=" + start
                + ", stop=" + stop + ", partnerApp=" + partnerApp + ", sending=" + sending + ", transactionId='" + transactionId
                + "', updatedAt=" + updatedAt + '}';
    }
}
