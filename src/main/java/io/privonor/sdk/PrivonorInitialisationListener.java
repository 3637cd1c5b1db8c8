/*
 * Callback for init, with a no-argument success method and an error method that gets the
 * exception.
 */
package io.privonor.sdk;

/**
 * Told on the main thread how Privonor.init ended.
 */
public interface PrivonorInitialisationListener {
    void onInitialisationFinished();

    void onInitialisationError(Exception exception);
}
