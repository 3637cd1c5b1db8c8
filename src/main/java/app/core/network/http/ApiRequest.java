package app.core.network.http;

/**
 * One request to the rewards backend: a GET, or a POST of a JSON body. A binary request hands its
 * answer over as bytes instead of text.
 */
public class ApiRequest {
    public final String method;
    public final String url;
    public final byte[] body;
    public final boolean binary;

    public ApiRequest(String method, String url, byte[] body, boolean binary) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.binary = binary;
    }

    public String getUrl() {
        return url;
    }
}
