package app.tracking;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Saves install clicks of partner apps.
 */
public final class AppStateStore {

    /**
     * Process-wide singleton. The context is held only weakly.
     */
    public static AppStateStore instance = null;
    public static WeakReference<Context> contextRef = null;

    public AppStateStore(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public static AppStateStore getInstance(Context context) {
        if (instance == null) {
            // The first instance uses the application context; the constructor also sets
            // contextRef.
            instance = new AppStateStore(context.getApplicationContext());
        }
        // Later calls replace the reference only after it has been cleared, and then with the
        // caller's context as given, not its application context.
        if (contextRef == null || contextRef.get() == null || contextRef.isEnqueued()) {
            contextRef = new WeakReference<>(context);
        }
        return instance;
    }

    /**
     * Stores the click time and clickUuid of the app.
     * @param clickUuid The uuid associated with the tracked install click
     * @param packageName The package name of the app
     * @return false if the context is no longer available
     */
    public boolean updateAppState(final String clickUuid, final String packageName) {
        // Returns false without saving once the context has been collected.
        Context context = contextRef.get();
        if (context == null) {
            return false;
        }

        PartnerApp previouslySavedApp = UsageCollector.Utils.getPartnerApp(context, packageName);

        PartnerApp newlySavedApp;
        if (previouslySavedApp == null) {
            newlySavedApp = new PartnerApp();
            newlySavedApp.setPackageName(packageName);
        } else {
            newlySavedApp = previouslySavedApp;
        }

        // An existing row keeps its other fields; only the click time and uuid are overwritten.
        newlySavedApp.setInstallClicked(System.currentTimeMillis());
        newlySavedApp.setClickUuid(clickUuid);

        UsageCollector.Utils.insertPartnerApp(context, newlySavedApp);

        return true;
    }
}
