package app.tracking;

import android.content.Context;

/**
 * A {@link Runnable} runnable to show a notification that alert user to turn on usage access settings.
 */
public class NotificationRunnable implements Runnable {

    public final Context context;

    public NotificationRunnable(UsagePermissionManager manager, Context context) {
        this.context = context;
    }

    /**
     * Failures are only logged, so no exception escapes onto the handler's thread.
     */
    @Override
    public void run() {
        try {
            UsageCollector.Utils.showPlaytimeNotification(context);
        } catch (Exception e) {
            Logger.warn("Privonor", "Unable to show usage access notification");
        }
    }
}
