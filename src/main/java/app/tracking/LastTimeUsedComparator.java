/*
 * Orders UsageStats entries for sorting and hands the long comparison to Utils.compareLongs. As a
 * raw Comparator, it throws ClassCastException on any element that is not a UsageStats.
 */
package app.tracking;

import android.app.usage.UsageStats;

import app.tracking.UsageCollector.Utils;

import java.util.Comparator;

/**
 * The arguments are swapped, so this sorts by last time used, most recent first.
 */
public final class LastTimeUsedComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        UsageStats first = (UsageStats)o1;
        UsageStats second = (UsageStats)o2;
        return Utils.compareLongs(
                second.getLastTimeUsed(),
                first.getLastTimeUsed());
    }
}
