package app.tracking;

import io.privonor.sdk.BasePrivonorModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One offerwall bundle named by the init response: where to get its zip, its version and the
 * zip's SHA-256 (lowercase hex). A missing URL reads as empty and the bundle is skipped.
 */
public class AppBundleInfo extends BasePrivonorModel {
    public final String bundleUrl;
    public final int bundleVersion;
    public final String bundleChecksum;

    public AppBundleInfo(JSONObject json) throws JSONException {
        bundleUrl = json.optString("URL", "");
        bundleVersion = json.getInt("Version");
        bundleChecksum = json.getString("Checksum");
    }
}
