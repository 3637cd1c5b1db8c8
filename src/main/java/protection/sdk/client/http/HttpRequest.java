/*
 * Carries what HttpTask needs for one call. The method, url and body are fixed at construction,
 * while headers and the two timeouts can still be changed, since HttpTask reads them only when it
 * runs.
 */
package protection.sdk.client.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request: method, url, headers, and an optional body sent with its content type.
 */
public class HttpRequest {
    public final String method;
    public final String url;
    /**
     * Copied into a LinkedHashMap, so headers go out in insertion order and later addHeader calls
     * never touch the caller's map.
     */
    public final Map<String, String> headers = new LinkedHashMap<>();
    public final String contentType;
    public final String body;
    /**
     * Zero unless set; HttpURLConnection treats a zero timeout as no limit.
     */
    public int connectTimeout;
    public int readTimeout;

    /**
     * headers may be null; a null contentType sends a body as UTF-8 JSON.
     */
    public HttpRequest(String method, String url, Map<String, String> headers, String contentType, String body) {
        this.method = method;
        this.url = url;
        if (headers != null) {
            this.headers.putAll(headers);
        }
        // HttpTask sends this header only when body is non-null, so a request without a body
        // ignores it.
        this.contentType = contentType != null ? contentType : "application/json; charset=utf-8";
        this.body = body;
    }

    public void addHeader(String name, String value) {
        // A header with exactly the same name replaces the earlier value.
        headers.put(name, value);
    }

    public void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }
}
