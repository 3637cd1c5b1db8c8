package app.tracking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A creative set UUID with its timestamp.
 */
public final class CreativeSetInfo {

    public final String creativeSetUuid;
    public final String timestamp;

    public CreativeSetInfo(String creativeSetUuid, String timestamp) {
        this.creativeSetUuid = creativeSetUuid;
        this.timestamp = timestamp;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null field is left out of the
        // output.
        json.put("CreativeSetUUID", creativeSetUuid);
        json.put("Timestamp", timestamp);
        return json;
    }
}
