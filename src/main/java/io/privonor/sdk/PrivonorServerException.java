/*
 * Checked PrivonorException subtype whose only constructor needs both a message and a cause.
 */
package io.privonor.sdk;

/**
 * The backend answered with an error status.
 */
public class PrivonorServerException extends PrivonorException {
    public PrivonorServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
