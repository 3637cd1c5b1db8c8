// Stand-in for androidx.work.BackoffPolicy (AndroidX WorkManager, not available here).
package androidx.work;

/**
 * LINEAR: the n-th retry waits n times the backoff delay.
 */
public enum BackoffPolicy {
    /**
     * Has no EXPONENTIAL, unlike the library.
     */
    LINEAR
}
