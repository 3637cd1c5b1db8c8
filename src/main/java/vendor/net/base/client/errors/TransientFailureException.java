/*
 * Wraps an I/O failure as retryable. The cause must be non-null, and a cause without a message
 * gives the text "null".
 */
package vendor.net.base.client.errors;

import java.io.IOException;

/**
 * A request that got no answer at all (no connection, timeout, broken TLS or stream); the cause is
 * the I/O failure. Trying again later may succeed.
 */
public class TransientFailureException extends IOException {
    public TransientFailureException(Throwable cause) {
        super(String.valueOf(cause.getMessage()), cause);
    }
}
