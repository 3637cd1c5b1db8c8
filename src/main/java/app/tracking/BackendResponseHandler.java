/*
 * Receives backend responses and errors. Each onResponse overload only writes its payload to the
 * debug log, while onError logs the failure and maps certain status codes to a thrown
 * BackendException. A 406 also stores a fraud status in shared preferences before throwing, so
 * later reads of key "m" see the flag. Any other status code returns normally after logging.
 */
package app.tracking;

import android.content.Context;

import app.core.network.RequestError;

import io.privonor.sdk.SharedPreferencesProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendResponseHandler {
    public final Context context;

    public BackendResponseHandler(Context context) {
        this.context = context;
    }

    public void onResponse(JSONArray jsonArray) {
        Logger.debug("PrivonorBackend", "JSONArray " + jsonArray);
    }

    public void onResponse(byte[] binary) {
        Logger.debug("PrivonorBackend", "Binary Data");
    }

    public void onResponse(JSONObject jsonObject) {
        Logger.debug("PrivonorBackend", "JSONObject " + jsonObject);
    }

    public void onResponse(String jsonString) {
        Logger.debug("PrivonorBackend", "String " + jsonString);
    }

    public void onError(RequestError requestError) {
        Logger.error("PrivonorBackend",
                "Received error: " + requestError.statusCode + "  " + requestError.getMessage(), requestError);

        // Each listed case throws, so none falls through; unlisted codes leave the method silently
        // after the log line.
        switch (requestError.statusCode) {
            case -998:
                throw new BackendException(0,
                        requestError.getMessage(),
                        requestError.getCause());
            case 403:
                throw new BackendException(403, "Invalid api key");
            case 406:
                int state = SharedPreferencesProvider.initState;
                SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
                // Stores the fraud code under key "m" and applies it with the held context before
                // the throw, so the flag persists even though the caller receives an exception.
                editor.put("m", FraudStatus.FRAUD.getCode());
                editor.apply(context);
                throw new BackendException(406, "not available for this user");
        }
    }

}
