/*
 * Bundles what HttpTask reports back. In HttpTask's results the exception is null exactly when the
 * status is 2xx, so a caller that needs the reason for a failure reads getException.
 */
package protection.sdk.client.http;

/**
 * Outcome of an HttpRequest: the status (0 when no answer came), the body if one was read, and
 * the exception describing a failure.
 */
public class HttpResponse {
    public final int status;
    public final String body;
    public final Exception exception;

    public HttpResponse(int status, String body, Exception exception) {
        this.status = status;
        this.body = body;
        this.exception = exception;
    }

    public String getBody() {
        return body;
    }

    /**
     * A 2xx status.
     */
    public boolean isSuccessful() {
        // The status 0 of a failed connection gives false.
        return status >= 200 && status < 300;
    }

    public Exception getException() {
        return exception;
    }
}
