// Stand-in for Google Play services' GoogleApiAvailability (not available to this build).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /**
     * The ConnectionResult code isGooglePlayServicesAvailable answers: 0 (available) unless a test
     * sets another.
     */
    public int status;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // The context is ignored; Play services checks the services installed on the device.
        return status;
    }
}
