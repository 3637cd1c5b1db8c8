/*
 * Orders UsageStats by last time used, newest first.
 */
package app.tracking;

import android.app.usage.UsageStats;

import java.util.Comparator;

public final class UsageStatsComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        UsageStats first = (UsageStats) o1;
        UsageStats second = (UsageStats) o2;
        // Arguments are swapped to sort in descending order, so times 500 and 900 put the 900
        // entry first; input that is not UsageStats throws ClassCastException.
        return Long.valueOf(second.getLastTimeUsed())
                .compareTo(Long.valueOf(first.getLastTimeUsed()));
    }
}
