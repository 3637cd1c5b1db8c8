/*
 * Checked base of the SDK's exceptions; each constructor forwards to Exception, and with only a
 * cause the message becomes cause.toString().
 */
package io.privonor.sdk;

/**
 * An SDK call that could not be done; the message says why.
 */
public class PrivonorException extends Exception {
    public PrivonorException(String message) {
        super(message);
    }

    public PrivonorException(Throwable cause) {
        super(cause);
    }

    public PrivonorException(String message, Throwable cause) {
        super(message, cause);
    }
}
