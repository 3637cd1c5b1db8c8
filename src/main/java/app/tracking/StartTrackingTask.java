/*
 * Background task that starts app activity tracking, then binds and starts the device status
 * service, and returns null.
 */
package app.tracking;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.privonor.sdk.BaseAppTrackingSetup;
import io.privonor.sdk.DeviceStatusService;

public final class StartTrackingTask extends NamedAsyncTask {
    public StartTrackingTask(String name) {
        super(name);
    }

    @Override
    public Object runTask(Context context) {
        // Runs before the service block and outside its try, so a failure here propagates and the
        // service is never started.
        BaseAppTrackingSetup.startAppActivityTracking(context);

        try {
            // Below API 17 the service is neither bound nor started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                final Intent intent = new Intent(context, DeviceStatusService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 the service is first bound through the application context with
                    // BIND_AUTO_CREATE; the plain start follows in either case.
                    context.getApplicationContext().bindService(
                            intent,
                            DeviceStatusService.CONNECTION,
                            Context.BIND_AUTO_CREATE
                    );
                }

                context.startService(intent);
                Logger.info("Privonor", "Started DeviceStatusService");
            }
        } catch (Exception e) {
            // Failures are logged as warnings and not rethrown, so the task still returns
            // normally.
            Logger.warn("Privonor", "Could not start DeviceStatusService", e);
        }

        return null;
    }
}
