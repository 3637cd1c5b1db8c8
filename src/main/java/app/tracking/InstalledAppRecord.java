package app.tracking;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import io.privonor.sdk.BasePrivonorModel;

/**
 * An installed app with its install time, flags and usage sum.
 */
public final class InstalledAppRecord extends BasePrivonorModel {


    public String packageName;
    public long installedAt;
    public int flags;
    public long secondsSum;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InstalledAppRecord that = (InstalledAppRecord) o;
        // Identity is package name plus install time; flags and secondsSum are ignored, so the
        // same package with a new install time is a different record.
        return installedAt == that.installedAt
                && packageName.equals(that.packageName);
    }

    public int getFlags() {
        return flags;
    }

    @Override
    public int hashCode() {
        // packageName must be set before hashing or comparing, or a NullPointerException is
        // thrown.
        int result = packageName.hashCode();
        result = 31 * result + (int) (installedAt ^ installedAt >>> 32);
        return result;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setInstalledAt(long installedAt) {
        this.installedAt = installedAt;
    }

    public void readPackageInfo(PackageInfo packageInfo) {
        this.packageName = packageInfo.packageName;
        this.installedAt = packageInfo.firstInstallTime;

        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            // The bit is ORed in, so flags set earlier are kept.
            this.flags |= 1;
        }
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getInstalledAt() {
        return installedAt;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public void setSecondsSum(long newSum) {
        this.secondsSum = newSum;
    }

    public long getSecondsSum() {
        return secondsSum;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSystemApp() {
        return (flags & 1) != 0;
    }

    public boolean isTracked() {
        // 0xa & ~2 is 8, so bit 8 alone marks the app tracked, while bit 2 counts only once
        // secondsSum is positive.
        return ((this.flags & 0xa & ~2) != 0)
                || (((flags & 2) != 0) && secondsSum > 0);
    }

    public Bundle toBundle() {
        Bundle b = new Bundle(4);
        b.putString("package_name", packageName);
        b.putLong("installed_at", installedAt);
        b.putInt("flags", flags);
        b.putLong("seconds_sum", secondsSum);
        return b;
    }

}
