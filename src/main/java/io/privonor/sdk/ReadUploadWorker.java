/*
 * WorkManager job that waits out the delay on its own thread when needed, collects usage through
 * the UsageCollector singleton, then runs the reward progress check.
 */
package io.privonor.sdk;

import android.content.Context;
import android.os.SystemClock;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.tracking.UsageCollector;

/**
 * Reads the usage of the session that just ended (20 seconds after the screen went off) and
 * uploads it, then asks the backend for post-install reward progress.
 */
public class ReadUploadWorker extends Worker {

    public ReadUploadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * When the request could not carry the delay, the worker waits itself.
     */
    @Override
    public Result doWork() {
        // An absent "setInitialDelay" flag reads as false, so the 20-second sleep runs unless the
        // enqueuer set the flag to true.
        if (!getInputData().getBoolean("setInitialDelay", false)) {
            SystemClock.sleep(20000L);
        }
        Context context = getApplicationContext();
        UsageCollector.Utils.getInstance().collectUsage(context);
        UsageCollector.Utils.checkPirProgress(context);
        // Always returns success, so WorkManager never retries this run.
        return Result.success();
    }
}
