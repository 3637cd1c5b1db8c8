/*
 * Builds the JSON bodies for ApiClient's log calls and the user fields that go into them. buildLog
 * produces {"message", "fields", optional "stacktrace"} and copies every ParamMap entry into
 * fields.
 */
package privonor.sdk.client;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LogBuilder {

    /**
     * advertising_id is added only when the tos-accepted preference is true; the hashed ID is
     * always added.
     */
    public static ParamMap buildUserParams(Context context, UserIdentity userIdentity) {
        boolean isAdvertisingIdShared = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE)
                .getBoolean("tos-accepted", false);
        ParamMap paramMap = new ParamMap()
                .put("user_uuid", userIdentity.getUuid())
                .put("advertising_id_hashed", userIdentity.getAdvertisingIdHashed())
                .put("external_user_id", userIdentity.getExternalUserId())
                .put("client_user_id", userIdentity.getClientUserId());
        if (isAdvertisingIdShared) {
            paramMap.put("advertising_id", userIdentity.getAdvertisingId());
        }
        return paramMap;
    }

    public static JSONObject buildEventLog(String message, HashMap<String, Object> params) throws JSONException {
        return buildLog(message, params, null);
    }

    public static JSONObject buildErrorLog(String message, HashMap<String, Object> params, Throwable throwable) throws JSONException {
        return buildLog(message, params, throwable);
    }

    public static JSONObject buildLog(String message, HashMap<String, Object> params, Throwable throwable) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("message", message);
        JSONObject payload = new JSONObject();
        // org.json drops a key whose value is null, so null params, and a null exception message
        // below, are left out of fields.
        for (String key : params.keySet()) {
            payload.put(key, params.get(key));
        }
        if (throwable != null) {
            // The exception message goes inside fields, while the full stack trace sits at the top
            // level.
            payload.put("exception_message", throwable.getMessage());
            StringWriter w = new StringWriter(256);
            PrintWriter writer = new PrintWriter(w, false);
            String stacktrace;
            try {
                throwable.printStackTrace(writer);
                writer.flush();
                stacktrace = w.toString();
            } catch (Exception e) {
                stacktrace = "stacktrace error";
            } finally {
                writer.close();
            }
            json.put("stacktrace", stacktrace);
        }
        json.put("fields", payload);
        return json;
    }
}
