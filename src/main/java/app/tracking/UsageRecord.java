/*
 * A usage record for a package, holding level, seconds, value and currency; it can be ordered,
 * compared and packed into a Bundle. Ordering uses only level, while equality checks all five
 * fields. So two records with the same level compare as 0 even when equals returns false.
 */
package app.tracking;

import android.os.Bundle;

import app.tracking.UsageCollector.Utils;

import io.privonor.sdk.BasePrivonorModel;

public class UsageRecord extends BasePrivonorModel implements Comparable {

    public int level;
    public String packageName;
    public long seconds;
    public long value;
    public String currency;

    @Override
    public int compareTo(Object obj) {
        // Any other type throws ClassCastException, and null throws NullPointerException.
        UsageRecord other = (UsageRecord)obj;
        return Utils.compareInts(level, other.level);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Because this uses getClass rather than instanceof, a subclass instance never equals a
        // plain UsageRecord.
        if (obj == null || UsageRecord.class != obj.getClass()) {
            return false;
        } else {
            UsageRecord other = (UsageRecord)obj;
            return level == other.level && seconds == other.seconds && value == other.value && Utils.equalsNullable(packageName, other.packageName) && Utils.equalsNullable(currency, other.currency);
        }
    }

    public String getCurrency() {
        return currency;
    }

    public int hashCode() {
        int result = 31 * level;
        result = 31 * (result + (packageName != null ? packageName.hashCode() : 0));
        // The shift binds tighter than the XOR, so the high 32 bits are folded into the low 32
        // before the cast drops them. value is folded the same way.
        result = result + (int)(seconds ^ seconds >>> 32);
        result = 31 * result + (int)(value ^ value >>> 32);
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        return result;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getLevel() {
        return level;
    }

    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getSeconds() {
        return seconds;
    }

    public long getValue() {
        return value;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle(5);
        // A null packageName or currency is stored as a null string under its key rather than left
        // out.
        bundle.putInt("level", level);
        bundle.putString("package_name", packageName);
        bundle.putLong("seconds", seconds);
        bundle.putLong("value", value);
        bundle.putString("currency", currency);
        return bundle;
    }

}
