package io.privonor.sdk;

/**
 * Told how a request for usage access ended.
 */
public interface PrivonorUsageManagerCallback {
    /**
     * Usage access is granted (and, after a request, saved).
     */
    void onUsagePermissionAccepted();

    /**
     * The request failed or timed out.
     */
    void onUsagePermissionError(PrivonorException exception);
}
