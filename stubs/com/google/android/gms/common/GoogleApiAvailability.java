// Stand-in for Google Play services' GoogleApiAvailability (not available to this build).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /**
     * The ConnectionResult code i() answers: 0 (available) unless a test sets another.
     */
    public int status;

    /**
     * getInstance.
     */
    public static GoogleApiAvailability q() {
        return INSTANCE;
    }

    /**
     * isGooglePlayServicesAvailable.
     */
    public int i(Context context) {
        return status;
    }
}
