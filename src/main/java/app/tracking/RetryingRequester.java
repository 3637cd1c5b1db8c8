/*
 * Sends an ApiRequest and retries failed attempts, either blocking on the calling thread or
 * through RequestTask on the shared AsyncTask pool. A retry happens only when shouldRetry allows
 * it and fewer than three failures have been counted, so a request runs at most three times. The
 * final response is handed, together with the stored callback, to onDone, which must be a
 * BackendApi.ResponseHandler or the cast fails.
 */
package app.tracking;

import android.os.AsyncTask;

import app.core.network.http.ApiClient;
import app.core.network.http.ApiRequest;
import app.core.network.http.ApiResponse;
import app.core.network.http.RequestTask;

public class RetryingRequester {
    public final ApiRequest request;
    public final BackendResponseHandler callback;
    public final boolean runAsync;

    public RetryingRequester(ApiRequest request, boolean runAsync, BackendResponseHandler callback) {
        this.request = request;
        this.runAsync = runAsync;
        this.callback = callback;
    }

    public final void sendRequest(final int retryCount, final RetryCallback onDone) {
        // A fresh RequestTask is built on each call because an AsyncTask instance can execute only
        // once.
        final RequestTask task = new RequestTask(response -> {
            onRetryResult(retryCount, response, callback, onDone);
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * A null response means no reply was received and is retried. A 406 response, or any request
     * whose URL contains payout, is never retried; otherwise only unsuccessful responses are
     * retried.
     */
    public final boolean shouldRetry(ApiRequest request, ApiResponse response) {
        if (response == null) {
            // Failed to send the request
            return true;
        }
        final int responseCode = response.getCode();
        if (responseCode == 406) {
            // Fraud occurs so don't retry
            Logger.debug("PrivonorBackend", "Response has code 406 (fraud), so don't retry");
            return false;
        }
        final String url = request != null ? request.getUrl() : null;
        boolean isPayoutRequest = url != null && url.contains("payout");
        if (isPayoutRequest) {
            Logger.debug("PrivonorBackend", "Response is from a payout request, so don't retry");
            return false;
        }
        return !response.isSuccessful();
    }

    public void onRetryResult(int retryCount, ApiResponse response, BackendResponseHandler callback, RetryCallback onDone) {
        Logger.debug("PrivonorBackend", "Retry " + retryCount + " for network request " + (request != null ? request.getUrl() : "null"));
        // Failures raise the count before the check. With three straight failures the count goes
        // 1, 2, 3, and the third response is delivered instead of a fourth attempt being made.
        if (response == null || !response.isSuccessful()) {
            retryCount++;
        }
        boolean shouldRetry = shouldRetry(request, response);
        if (shouldRetry && retryCount < 3) {
            sendRequest(retryCount, onDone);
        } else if (onDone != null) {
            ((BackendApi.ResponseHandler) onDone).onResult(response, callback);
        }
    }

    public void executeWithRetry(RetryCallback onDone) {
        ApiResponse response = null;
        int retryCount = 0;
        if (!this.runAsync) {
            // run blocking requests on the calling thread
            do {
                Logger.debug("PrivonorBackend", "Retry " + retryCount + " for network request " + (request != null ? request.getUrl() : "null"));
                response = ApiClient.execute(request);
                if (!response.isSuccessful()) {
                    ++retryCount;
                }
            } while (shouldRetry(request, response) && retryCount < 3);
            ((BackendApi.ResponseHandler) onDone).onResult(response, callback);
        } else {
            sendRequest(retryCount, onDone);
        }
    }

    /** Receives the final response of a request. */
    public interface RetryCallback {}
}
