/*
 * Holds a user's gender, day of birth and source, fixes the platform to "android", and serializes
 * all four to JSON with the backend's key names.
 */
package app.tracking;

import io.privonor.sdk.BasePrivonorModel;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileModel extends BasePrivonorModel {
    public final String gender;
    public final String dayOfBirth;
    public final String source;
    public final String platform;

    public UserProfileModel(String gender, String dayOfBirth, String source) {
        this.gender = gender;
        this.dayOfBirth = dayOfBirth;
        this.source = source;

        this.platform = "android";
    }

    /**
     * A null gender, birth day or source is dropped by put, so that key is missing rather than
     * null; Platform is always present.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject returnValue = new JSONObject();

        returnValue.put("Gender", gender);
        returnValue.put("DayOfBirth", dayOfBirth);

        returnValue.put("Source", source);
        returnValue.put("Platform", platform);

        return returnValue;
    }
}
