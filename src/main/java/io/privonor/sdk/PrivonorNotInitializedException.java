/*
 * Checked PrivonorException subtype with a single message-only constructor and no state of its
 * own.
 */
package io.privonor.sdk;

/**
 * An SDK call made before Privonor.init finished successfully.
 */
public class PrivonorNotInitializedException extends PrivonorException {
    public PrivonorNotInitializedException(String message) {
        super(message);
    }
}
