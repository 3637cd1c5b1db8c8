// Stand-in for androidx.work.WorkerParameters (AndroidX WorkManager, not available here): what a
// Worker is constructed with.
package androidx.work;

/**
 * The library's WorkerParameters also carries an id and tags.
 */
public final class WorkerParameters {
    public final Data inputData;
    public final int runAttemptCount;

    public WorkerParameters(Data inputData, int runAttemptCount) {
        this.inputData = inputData;
        this.runAttemptCount = runAttemptCount;
    }
}
