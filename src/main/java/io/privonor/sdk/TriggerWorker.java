/*
 * WorkManager job that waits when required, blocking its own thread, then runs one usage
 * collection through the UsageCollector singleton.
 */
package io.privonor.sdk;

import android.content.Context;
import android.os.SystemClock;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.tracking.UsageCollector;

/**
 * Collects usage once, 5 seconds after it was triggered (by the tracking start or the user coming
 * back to the device).
 */
public class TriggerWorker extends Worker {

    public TriggerWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * When the request could not carry the delay, the worker waits itself.
     */
    @Override
    public Result doWork() {
        // The flag defaults to false, so the 5-second sleep runs unless the enqueuer set
        // "setInitialDelay" to true.
        if (!getInputData().getBoolean("setInitialDelay", false)) {
            SystemClock.sleep(5000L);
        }
        UsageCollector.Utils.getInstance().collectUsage(getApplicationContext());
        // Returns success unconditionally, so WorkManager never retries it.
        return Result.success();
    }
}
