/*
 * Callback for HttpTask, called once per completed task with its response.
 */
package protection.sdk.client.http;

/**
 * Receives the response of an HttpTask on the main thread.
 */
public interface ResponseListener {
    void onResponse(HttpResponse response);
}
