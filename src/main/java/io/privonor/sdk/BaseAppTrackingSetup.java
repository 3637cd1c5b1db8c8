/*
 * Gates the usage tracking so that its workers are scheduled only once the usage permission check
 * passes.
 */
package io.privonor.sdk;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;

import app.tracking.Logger;
import app.tracking.UsageCollector;

/**
 * Starts the usage collection once usage may be collected.
 */
public final class BaseAppTrackingSetup {

    /**
     * Without accepted terms and usage access nothing is scheduled. Otherwise usage is collected
     * shortly (TriggerWorker) and then every minute while the device is in use (IdleDeviceWorker;
     * one that is already scheduled is kept).
     */
    public static void startAppActivityTracking(Context context) {
        if (!UsageCollector.Utils.isUsagePermissionAccepted(context)) {
            Logger.info("Privonor", "Not starting usage tracking, usage permission not accepted");
            return;
        }
        // An immediate collection runs first, then the recurring worker. KEEP leaves a scheduled
        // IdleDeviceWorker alone, so repeated calls do not restart its wait.
        UsageCollector.Utils.startTriggerWorker();
        UsageCollector.Utils.startIdleDeviceWorker(ExistingWorkPolicy.KEEP);
    }
}
