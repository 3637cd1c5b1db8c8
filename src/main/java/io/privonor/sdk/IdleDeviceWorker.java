/*
 * One run of the minute-by-minute collection: an optional wait, one collectUsage call, and then a
 * new unique work request only while the screen is interactive. The chain therefore stops by
 * itself when the device goes idle.
 */
package io.privonor.sdk;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.work.ExistingWorkPolicy;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.tracking.UsageCollector;

/**
 * Collects usage every minute while the device is in use: each run schedules the next one, until
 * a run finds the device idle (screen off). DeviceStatusService starts it again when the screen
 * comes on.
 */
public class IdleDeviceWorker extends Worker {

    public IdleDeviceWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * When the request could not carry the delay, the worker waits itself. The next run replaces
     * this one as the unique "IdleDeviceWorker" work, which KEEP would not allow while this runs.
     */
    @Override
    public Result doWork() {
        // When the input flag "setInitialDelay" is false or missing, the worker thread sleeps
        // 60,000 ms, one minute, before collecting.
        if (!getInputData().getBoolean("setInitialDelay", false)) {
            SystemClock.sleep(60000L);
        }
        Context context = getApplicationContext();
        UsageCollector.Utils.getInstance().collectUsage(context);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is false while the screen is off; then no next run is queued until
        // DeviceStatusService starts the work again. A null PowerManager also ends the chain.
        if (powerManager != null && powerManager.isInteractive()) {
            UsageCollector.Utils.startIdleDeviceWorker(ExistingWorkPolicy.REPLACE);
        }
        // Returns success even if nothing was collected, so WorkManager does not retry this run.
        return Result.success();
    }
}
