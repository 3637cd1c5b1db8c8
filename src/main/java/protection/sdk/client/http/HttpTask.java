/*
 * Performs one HTTP exchange off the main thread. The caller builds an HttpRequest and passes it
 * to execute; AsyncTask then runs doInBackground on a worker thread, and onPostExecute hands the
 * resulting HttpResponse to the listener on the main thread. I/O failures are turned into a
 * response instead of being thrown, so they still reach the listener.
 */
package protection.sdk.client.http;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Runs one HttpRequest on HttpURLConnection in the background and hands the HttpResponse to the
 * listener on the main thread. A non-2xx answer keeps its body and gets an IOException naming the
 * status; a connection failure has no body.
 */
public class HttpTask extends AsyncTask<HttpRequest, Void, HttpResponse> {
    public final ResponseListener listener;

    public HttpTask(ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    protected HttpResponse doInBackground(HttpRequest... requests) {
        // Only the first request is used; any further requests passed to execute are ignored.
        HttpRequest request = requests[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod(request.method);
            connection.setConnectTimeout(request.connectTimeout);
            connection.setReadTimeout(request.readTimeout);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                // Caller headers are applied before the Content-Type below, so when a body is
                // sent, a Content-Type among them is replaced by the request's contentType.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    // The body is always encoded as UTF-8, whatever charset contentType names.
                    out.write(request.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which may be null and then
            // gives a null body. A 3xx status is read from the input stream but still gets an
            // exception below.
            String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            // Example: a 404 with the body "missing" gives status 404, that body and an
            // IOException reading "HTTP 404: missing".
            Exception error = status >= 200 && status < 300 ? null : new IOException("HTTP " + status + ": " + body);
            return new HttpResponse(status, body, error);
        } catch (IOException e) {
            // Any IOException, whether from connecting, writing or reading the answer, drops the
            // status to 0 and the body to null.
            return new HttpResponse(0, null, e);
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, and only after the body has been read.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        listener.onResponse(response);
    }

    static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until the end of the stream; try-with-resources closes
            // the stream.
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8, whatever charset the response declares.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
