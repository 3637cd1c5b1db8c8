/*
 * Assembles a diagnostics payload from identifying strings plus an optional database dump and
 * optional debug log lines. The two load methods return this, so they can be chained before
 * toJson, and each section goes into the JSON only if it was loaded.
 */
package app.tracking;

import android.content.Context;

import io.privonor.sdk.BasePrivonorModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticsRequest extends BasePrivonorModel {
    public final String token;
    public final String sdkHash;
    public final String deviceId;
    public final String androidId;
    public JSONObject databaseData;
    public JSONArray logData;

    public DiagnosticsRequest(String token, String sdkHash, String deviceId, String androidId) {
        this.token = token;
        this.sdkHash = sdkHash;
        this.deviceId = deviceId;
        this.androidId = androidId;
    }

    public DiagnosticsRequest loadDatabaseData(Context context) {
        databaseData = UsageCollector.Utils.dumpDatabase(context);
        return this;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject dataObject = new JSONObject();

        dataObject.put("Token", token);
        dataObject.put("SDKHash", sdkHash);
        dataObject.put("DeviceID", deviceId);
        dataObject.put("AndroidID", androidId);
        // A section that was never loaded stays null and is left out of the JSON rather than sent
        // as null.
        if (databaseData != null)
            dataObject.put("DatabaseData", databaseData);
        if (logData != null)
            dataObject.put("LogData", logData);

        return dataObject;
    }

    public DiagnosticsRequest loadLogData() {
        try {
            // Any failure while reading or parsing the logs leaves an empty array, so toJson still
            // emits a "LogData" key.
            logData = new JSONArray(UsageCollector.Utils.readDebugLogs());
        } catch (Exception e) {
            Logger.error("PrivonorDevKitHelper", "Encountered Unhandled Exception while serializing log lines");
            logData = new JSONArray();
        }
        return this;
    }
}
