/*
 * Model built from a locale JSON object; a null object is rejected with a JSONException before the
 * Name and Language keys are read.
 */
package app.tracking;

import io.privonor.sdk.BasePrivonorModel;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaleInfo extends BasePrivonorModel {
    public LocaleInfo(JSONObject localeInfo) throws JSONException {
        if (localeInfo == null) {
            throw new JSONException("null json object");
        }
        localeInfo.optString("Name");
        localeInfo.optString("Language");
    }
}
