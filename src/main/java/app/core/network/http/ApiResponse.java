package app.core.network.http;

import java.nio.charset.Charset;

/**
 * The answer to an ApiRequest. Without an answer the code is NO_RESPONSE and exception says why;
 * an answer with a transient error status also carries an exception.
 */
public class ApiResponse {
    public static final int NO_RESPONSE = -998;

    public final int code;
    public final byte[] body;
    public final Exception exception;

    public ApiResponse(int code, byte[] body, Exception exception) {
        this.code = code;
        this.body = body;
        this.exception = exception;
    }

    public int getCode() {
        return code;
    }

    /**
     * 2xx only.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    /**
     * The body as UTF-8 text, empty when there is none.
     */
    public String getText() {
        return body == null ? "" : new String(body, Charset.forName("UTF-8"));
    }
}
