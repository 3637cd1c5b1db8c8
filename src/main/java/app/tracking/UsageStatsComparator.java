package app.tracking;

import android.app.usage.UsageStats;

import java.util.Comparator;

public final class UsageStatsComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        UsageStats a = (UsageStats) o1;
        UsageStats b = (UsageStats) o2;
        // Arguments are swapped so the most recently used stats sort first. Non-UsageStats
        // arguments throw ClassCastException.
        return Long.valueOf(b.getLastTimeUsed())
                .compareTo(Long.valueOf(a.getLastTimeUsed()));
    }
}
