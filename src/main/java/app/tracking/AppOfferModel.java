/*
 * Parses an app offer from a backend JSON object into three immutable string fields.
 */
package app.tracking;

import io.privonor.sdk.BasePrivonorModel;

import org.json.JSONException;
import org.json.JSONObject;

public class AppOfferModel extends BasePrivonorModel {
    public final String appId;
    public final String clickUrl;
    public final String creativeSetUuid;

    /**
     * getString throws JSONException when any of the three keys is missing, so a partial offer is
     * never constructed.
     */
    public AppOfferModel(JSONObject jsonObject) throws JSONException {
        appId = jsonObject.getString("AppID");
        clickUrl = jsonObject.getString("ClickURL");
        creativeSetUuid = jsonObject.getString("CreativeSetUUID");
    }
}
