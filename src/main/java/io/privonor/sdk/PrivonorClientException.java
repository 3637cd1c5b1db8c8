/*
 * Checked exception for device-side failures; both constructors only forward the message and
 * optional cause to PrivonorException.
 */
package io.privonor.sdk;

/**
 * A failure on the device's side: the SDK is not ready, the app lacks something, or the network
 * failed.
 */
public class PrivonorClientException extends PrivonorException {
    public PrivonorClientException(String message) {
        super(message);
    }

    public PrivonorClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
