package app.core.network.http;

import android.os.AsyncTask;

/**
 * Sends one ApiRequest in the background and hands the response to the listener on the main
 * thread.
 */
public class RequestTask extends AsyncTask<ApiRequest, Void, ApiResponse> {

    public interface Listener {
        void onResponse(ApiResponse response);
    }

    public final Listener listener;

    public RequestTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    public ApiResponse doInBackground(ApiRequest... requests) {
        return ApiClient.execute(requests[0]);
    }

    @Override
    public void onPostExecute(ApiResponse response) {
        listener.onResponse(response);
    }
}
