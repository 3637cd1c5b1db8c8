// Stand-in for androidx.multidex.MultiDex (the AndroidX library cannot be had here).
package androidx.multidex;

import android.content.Context;

/** Loads an app's secondary dex files on old VMs; this VM loads classes natively, so none are loaded. */
public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
