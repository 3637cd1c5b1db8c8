/*
 * Marks an HTTP status that is worth retrying. The status is kept only in the message: 503 gives
 * "HTTP 503".
 */
package vendor.net.base.client.errors;

import java.io.IOException;

/**
 * An answer whose status says the server could not serve the request for now (408, 429, 502, 503,
 * 504). Trying again later may succeed.
 */
public class TransientErrorException extends IOException {
    public TransientErrorException(int statusCode) {
        super("HTTP " + statusCode);
    }
}
