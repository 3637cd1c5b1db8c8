package app.core.network;

/**
 * A request that got no successful answer. statusCode is the HTTP status of the answer, or -998
 * when none came; the cause then says why (a TransientFailureException for a network failure).
 */
public class RequestError extends Exception {
    public final int statusCode;

    public RequestError(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }
}
