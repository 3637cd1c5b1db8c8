// Stand-in for androidx.work.WorkManager (AndroidX WorkManager, not available here): each enqueued
// request runs its Worker on a background thread once its initial delay has passed, and again after
// a linear backoff while the Worker answers retry.
package androidx.work;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    public static WorkManager instance;

    public final Context context;
    public final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "work-manager");
        thread.setDaemon(true);
        return thread;
    });
    /** Unique work by name. */
    public final Map<String, Work> uniqueWork = new HashMap<>();

    public WorkManager(Context context) {
        this.context = context;
    }

    /**
     * The library initialises itself with the application when the process starts; here the
     * running application is looked up on each call, and a new application gets a new instance.
     * Without a running application this throws IllegalStateException, as the library does before
     * it is initialised.
     */
    public static synchronized WorkManager getInstance() {
        Context application;
        try {
            application = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            application = null;
        }
        if (application == null) {
            throw new IllegalStateException("WorkManager is not initialized properly.");
        }
        if (instance == null || instance.context != application) {
            if (instance != null) {
                instance.executor.shutdownNow();
            }
            instance = new WorkManager(application);
        }
        return instance;
    }

    /**
     * Returns nothing, unlike the library, which returns an Operation. Requests live only in this
     * instance, and they stop when getInstance replaces it; the library persists them.
     */
    public void enqueue(OneTimeWorkRequest request) {
        new Work(request).schedule(request.initialDelayMillis);
    }

    /**
     * While work of this name is pending or running, KEEP drops the new request and REPLACE
     * cancels the old one (a running Worker finishes its current run).
     */
    public void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy existingWorkPolicy, OneTimeWorkRequest request) {
        synchronized (uniqueWork) {
            Work existing = uniqueWork.get(uniqueWorkName);
            if (existing != null && !existing.finished) {
                if (existingWorkPolicy == ExistingWorkPolicy.KEEP) {
                    return;
                }
                existing.finished = true;
                existing.future.cancel(false);
            }
            Work work = new Work(request);
            uniqueWork.put(uniqueWorkName, work);
            work.schedule(request.initialDelayMillis);
        }
    }

    /**
     * One enqueued request: its runs so far and the scheduled next one.
     */
    public final class Work implements Runnable {
        public final OneTimeWorkRequest request;
        public int runAttemptCount;
        public volatile boolean finished;
        public volatile Future<?> future;

        public Work(OneTimeWorkRequest request) {
            this.request = request;
        }

        public void schedule(long delayMillis) {
            future = executor.schedule(this, delayMillis, TimeUnit.MILLISECONDS);
        }

        /**
         * A Worker that cannot be created or throws counts as failed.
         */
        @Override
        public void run() {
            Worker.Result result;
            try {
                Worker worker = request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters(request.inputData, runAttemptCount));
                result = worker.doWork();
            } catch (Throwable t) {
                result = Worker.Result.FAILURE;
            }
            if (result == Worker.Result.RETRY && !finished) {
                runAttemptCount++;
                // Backoff is always linear, whatever policy was set, while the library defaults to
                // exponential. With the 30000 ms default, retries wait 30000, 60000 and 90000 ms.
                schedule(request.backoffDelayMillis * runAttemptCount);
            } else {
                finished = true;
            }
        }
    }
}
