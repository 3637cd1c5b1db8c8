/*
 * Immutable holder of a profile string and a Date, both set in the constructor. The Date is kept
 * as passed, not copied, so later changes to it by the caller show here.
 */
package io.privonor.sdk;

import java.util.Date;

/**
 * What the app knows of its user and hands to init: a profile value (the gender) and a date (the
 * day of birth). The backend echoes both, and a repeat init with the same profile is skipped.
 */
public class PrivonorUserProfile {
    public final String value;
    public final Date date;

    public PrivonorUserProfile(String value, Date date) {
        this.value = value;
        this.date = date;
    }

    public String getValue() {
        return value;
    }

    public Date getDate() {
        return date;
    }
}
