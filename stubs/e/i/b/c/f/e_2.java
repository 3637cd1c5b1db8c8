// Stand-in for Google Play services' GoogleApiAvailability under its shrunk name (not available
// to this build).
package e.i.b.c.f;

import android.content.Context;

public class e_2 {
    private static final e_2 INSTANCE = new e_2();

    /**
     * The ConnectionResult code i() answers: 0 (available) unless a test sets another.
     */
    public int status;

    /**
     * getInstance.
     */
    public static e_2 q() {
        return INSTANCE;
    }

    /**
     * isGooglePlayServicesAvailable.
     */
    public int i(Context context) {
        return status;
    }
}
