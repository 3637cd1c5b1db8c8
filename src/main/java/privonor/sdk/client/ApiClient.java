/*
 * Sends JSON requests to the backend. Each public method picks an HTTP method and an endpoint path
 * and calls send. send builds the request with the shared API key, runs it on the AsyncTask thread
 * pool, and turns the response into onSuccess, onResponse with parsed JSON, or onError on the
 * given callback. The API key is static, so every instance shares it, and getInstance keeps one
 * cached client per key.
 */
package privonor.sdk.client;

import android.os.AsyncTask;

import java.util.Date;

import org.json.JSONObject;

import protection.sdk.client.http.HttpRequest;
import protection.sdk.client.http.HttpResponse;
import protection.sdk.client.http.HttpTask;
import protection.sdk.client.http.ResponseListener;

public class ApiClient {

    /**
     * Cached client returned by getInstance; it is replaced whenever a different key is requested.
     */
    public static ApiClient instance;
    public static String apiKey;
    /**
     * Base callback with empty defaults, so subclasses override only what they need; send never
     * calls onSuccess on a JsonCallback.
     */
    public static class Callback {
        public void onSuccess() {

        }

        public void onError(Exception e) {

        }
    }


    public static class JsonCallback extends Callback {
        public void onResponse(JSONObject json) {

        }
    }

    /**
     * apiKey must be non-null, since it is dereferenced for the comparison. The same key returns
     * the cached client, while a different key builds a new one that also overwrites the static
     * key.
     */
    public static ApiClient getInstance(String apiKey) {
        if ((instance == null) || !apiKey.equals(ApiClient.apiKey)) {
            instance = new ApiClient(apiKey);
        }
        return instance;
    }

    /**
     * Writes the static key, so creating any client changes the key that every existing instance
     * sends.
     */
    public ApiClient(String apiKey) {
        ApiClient.apiKey = apiKey;
    }

    public void updateDeviceInfo(String body, Callback callback) {
        send("POST", body, JsonPayloads.Endpoints.UPDATE_DEVICE, callback);
    }

    public void createUser(String body, Callback callback) {
        send("POST", body, JsonPayloads.Endpoints.CREATE, callback);
    }

    public void requestSafetyNetAttestation(String body, Callback callback) {
        send("POST", body, JsonPayloads.Endpoints.ATTESTATION, callback);
    }

    public void verifyPhoneNumber(String body, Callback callback) {
        send("POST", body, JsonPayloads.Endpoints.PHONEVERIFY, callback);
    }

    public void getPhoneVerificationStatus(String body, Callback callback) {
        send("POST", body, JsonPayloads.Endpoints.PHONESTATUS, callback);
    }

    public void checkPhoneVerification(String body, Callback callback) {
        send("POST", body, JsonPayloads.Endpoints.PHONECHECK, callback);
    }

    public void initPassportVerification(String body, JsonCallback callback) {
        send("POST", body, JsonPayloads.Endpoints.PASSPORT_INIT, callback);
    }

    public void checkPassportStatus(String body, Callback callback) {
        send("POST", body, JsonPayloads.Endpoints.PASSPORT_STATUS, callback);
    }

    /**
     * If building the log JSON throws, the event is dropped silently, and the null callback means
     * the response is ignored.
     */
    public void logInfo(String msg, ParamMap params) {
        JSONObject data;
        try {
            data = LogBuilder.buildEventLog(msg, params.getValues());
        } catch (Exception e) {
            return;
        }
        send("POST", data.toString(), JsonPayloads.Endpoints.INFO, null);
    }

    public void logError(String msg, ParamMap params, Throwable tr) {
        JSONObject data;
        try {
            data = LogBuilder.buildErrorLog(msg, params.getValues(), tr);
        } catch (Exception e) {
            return;
        }
        send("POST", data.toString(), JsonPayloads.Endpoints.ERROR, null);
    }

    /**
     * GET with no body; the callback receives the parsed challenge JSON.
     */
    public void requestRegisterChallenge(JsonCallback callback) {
        send("GET", null, JsonPayloads.Endpoints.CHALLENGE, callback);
    }

    public final void send(String method, String data, String path, final Callback cb) {
        // The full URL is the environment base URL followed by an Endpoints path such as
        // CHALLENGE.
        String url = JsonPayloads.Environment.PRODUCTION.getUrl() + path;
        HttpRequest request = new HttpRequest(method, url, null, null, data);
        request.addHeader("X-API-KEY", apiKey);
        request.addHeader("Date", HttpDates.formatHttpDate(new Date()));
        request.setConnectTimeout(30000);
        request.setReadTimeout(30000);
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response) {
                // Log calls pass a null callback, so their responses are discarded here.
                if (cb == null) {
                    return;
                }
                String body = response.getBody();
                // Checked before the success status, so a failed response with no body reports
                // "Empty body" instead of the response's own exception.
                if (body == null) {
                    cb.onError(new Exception("Empty body"));
                    return;
                }
                if (!response.isSuccessful()) {
                    cb.onError(response.getException());
                    return;
                }
                // JSON callbacks get the parsed body. A parse failure, or an exception thrown by
                // onResponse itself, goes to onError.
                if (cb instanceof JsonCallback) {

                    try {
                        JSONObject p = new JSONObject(body);
                        ((JsonCallback) cb).onResponse(p);
                    } catch (Exception e) {
                        cb.onError(e);
                    }
                    return;
                }
                cb.onSuccess();
            }
        };
        HttpTask task = new HttpTask(listener);
        // THREAD_POOL_EXECUTOR lets several requests run at once instead of queuing on AsyncTask's
        // serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

}
