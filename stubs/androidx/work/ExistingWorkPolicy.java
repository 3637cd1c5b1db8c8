// Stand-in for androidx.work.ExistingWorkPolicy (AndroidX WorkManager, not available here).
package androidx.work;

/**
 * What enqueueUniqueWork does when work of the same name is still pending or running.
 */
public enum ExistingWorkPolicy {
    /** The new request is dropped. */
    KEEP,
    /** The old request is cancelled and the new one enqueued. */
    REPLACE
}
