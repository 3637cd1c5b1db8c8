/*
 * Holds one ad impression as three immutable strings and serializes them into a JSON object whose
 * keys match the backend's field names.
 */
package app.tracking;

import io.privonor.sdk.BasePrivonorModel;

import org.json.JSONException;
import org.json.JSONObject;

public class AdImpressionModel extends BasePrivonorModel {
    public final String creativeSetUuid;
    public final String timestamp;
    public final String adFormat;

    public AdImpressionModel(String creativeSetUuid, String timestamp, String adFormat) {
        this.creativeSetUuid = creativeSetUuid;
        this.timestamp = timestamp;
        this.adFormat = adFormat;
    }

    /**
     * Builds a new object on each call; a null field is dropped by JSONObject.put rather than
     * written, so that key is then absent from the output.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject returnValue = new JSONObject();

        returnValue.put("CreativeSetUUID", creativeSetUuid);
        returnValue.put("Timestamp", timestamp);
        returnValue.put("AdFormat", adFormat);

        return returnValue;
    }
}
