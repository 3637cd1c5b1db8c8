/*
 * Snapshot of playtime reward progress for one package: totals, completed and remaining seconds
 * and days, the current interval, level, coin multiplier, and base versus boosted coins. All
 * values come in through the constructor and are final, except lastRewardTime, which stays a
 * public mutable field. toBundle exports each field under a snake_case key, and equals and
 * hashCode cover all fifteen fields.
 */
package app.tracking;

import android.os.Bundle;

import io.privonor.sdk.BasePrivonorModel;

public final class PlaytimeProgress extends BasePrivonorModel {
    public final String packageName;
    public final int totalSeconds;
    public final int totalCoins;
    public final int completedSeconds;
    public final int remainingSeconds;
    public final int activeDays;
    public final int remainingDays;
    public final int intervalTotalSeconds;
    public final int currentSeconds;
    public final int currentCoins;
    public final int level;
    public final double multiplier;
    public final int baseCoins;
    public final int boostedCoins;
    /**
     * The zero initializer is always overwritten by the constructor. Because the field is not
     * final and feeds equals and hashCode, an instance must not be changed while it sits in a
     * hash-based set or map.
     */
    public long lastRewardTime = 0;

    /**
     * Stores the arguments exactly as given, with no range checks; callers own the consistency
     * between totals, completed and remaining values. packageName must be non-null for equals and
     * hashCode to work.
     */
    public PlaytimeProgress(String packageName,
                     int totalSeconds,
                     int totalCoins,
                     int completedSeconds,
                     int remainingSeconds,
                     int activeDays,
                     int remainingDays,
                     int intervalTotalSeconds,
                     int currentSeconds,
                     int currentCoins,
                     int level,
                     double multiplier,
                     int baseCoins,
                     int boostedCoins, long lastRewardTime) {
        this.packageName = packageName;
        this.totalSeconds = totalSeconds;
        this.totalCoins = totalCoins;
        this.completedSeconds = completedSeconds;
        this.remainingSeconds = remainingSeconds;
        this.activeDays = activeDays;
        this.remainingDays = remainingDays;
        this.intervalTotalSeconds = intervalTotalSeconds;
        this.currentSeconds = currentSeconds;
        this.currentCoins = currentCoins;
        this.level = level;
        this.multiplier = multiplier;
        this.baseCoins = baseCoins;
        this.boostedCoins = boostedCoins;
        this.lastRewardTime = lastRewardTime;
    }

    /**
     * Uses a default-capacity Bundle whose keys mirror the field names in snake_case, such as
     * total_seconds and last_reward_time; a reader must use the same strings.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("package_name", packageName);
        b.putInt("total_seconds", totalSeconds);
        b.putInt("total_coins", totalCoins);
        b.putInt("completed_seconds", completedSeconds);
        b.putInt("remaining_seconds", remainingSeconds);
        b.putInt("active_days", activeDays);
        b.putInt("remaining_days", remainingDays);
        b.putInt("interval_total_seconds", intervalTotalSeconds);
        b.putInt("current_seconds", currentSeconds);
        b.putInt("current_coins", currentCoins);
        b.putInt("level", level);
        b.putDouble("multiplier", multiplier);
        b.putInt("base_coins", baseCoins);
        b.putInt("boosted_coins", boostedCoins);
        b.putLong("last_reward_time", lastRewardTime);
        return b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlaytimeProgress that = (PlaytimeProgress) o;

        if (totalSeconds != that.totalSeconds) return false;
        if (totalCoins != that.totalCoins) return false;
        if (completedSeconds != that.completedSeconds) return false;
        if (remainingSeconds != that.remainingSeconds) return false;
        if (activeDays != that.activeDays) return false;
        if (remainingDays != that.remainingDays) return false;
        if (intervalTotalSeconds != that.intervalTotalSeconds) return false;
        if (currentSeconds != that.currentSeconds) return false;
        if (currentCoins != that.currentCoins) return false;
        if (level != that.level) return false;
        // Double.compare is used instead of != so that two NaN multipliers count as equal and 0.0
        // differs from -0.0, matching the doubleToLongBits hash below.
        if (Double.compare(that.multiplier, multiplier) != 0) return false;
        if (baseCoins != that.baseCoins) return false;
        if (boostedCoins != that.boostedCoins) return false;
        if (lastRewardTime != that.lastRewardTime) return false;
        // packageName is compared last and dereferenced on this side, so it must be non-null.
        return packageName.equals(that.packageName);
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = packageName.hashCode();
        result = 31 * result + totalSeconds;
        result = 31 * result + totalCoins;
        result = 31 * result + completedSeconds;
        result = 31 * result + remainingSeconds;
        result = 31 * result + activeDays;
        result = 31 * result + remainingDays;
        result = 31 * result + intervalTotalSeconds;
        result = 31 * result + currentSeconds;
        result = 31 * result + currentCoins;
        result = 31 * result + level;
        // doubleToLongBits gives the raw bit pattern, which is then folded to an int like the long
        // fields. For example, 1.0 has bits 0x3FF0000000000000, which gives 0x3FF00000.
        temp = Double.doubleToLongBits(multiplier);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + baseCoins;
        result = 31 * result + boostedCoins;
        // Applies the same high-low XOR fold as for multiplier, here to the long lastRewardTime.
        result = 31 * result + (int) (lastRewardTime ^ (lastRewardTime >>> 32));
        return result;
    }

    public int getCompletedSeconds() {
        return completedSeconds;
    }

    public int getActiveDays() {
        return activeDays;
    }

    public int getTotalSeconds() { return totalSeconds; }
}
