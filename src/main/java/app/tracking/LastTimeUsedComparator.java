package app.tracking;

import android.app.usage.UsageStats;

import app.tracking.UsageCollector.Utils;

import java.util.Comparator;

/**
 * The arguments are swapped, so this sorts by last time used, most recent first.
 */
public final class LastTimeUsedComparator implements Comparator {

    @Override
    public int compare(Object obj, Object obj1) {
        UsageStats usagestats1 = (UsageStats)obj;
        UsageStats usagestats2 = (UsageStats)obj1;
        return Utils.compareLongs(
                usagestats2.getLastTimeUsed(),
                usagestats1.getLastTimeUsed());
    }
}
