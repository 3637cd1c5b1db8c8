// Stand-in for androidx.work.Worker (AndroidX WorkManager, not available here): doWork runs on a
// background thread of the WorkManager stand-in.
package androidx.work;

import android.content.Context;

public abstract class Worker {
    public final Context context;
    public final WorkerParameters workerParams;

    public Worker(Context context, WorkerParameters workerParams) {
        this.context = context;
        this.workerParams = workerParams;
    }

    public abstract Result doWork();

    public final Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public final Data getInputData() {
        return workerParams.inputData;
    }

    /**
     * RETRY runs the worker again after the request's backoff.
     */
    public enum Result {
        /**
         * An enum here, unlike the library, whose Result is a class whose success and failure can
         * carry output Data.
         */
        SUCCESS, FAILURE, RETRY;

        public static Result success() {
            return SUCCESS;
        }

        public static Result failure() {
            return FAILURE;
        }

        public static Result retry() {
            return RETRY;
        }
    }
}
