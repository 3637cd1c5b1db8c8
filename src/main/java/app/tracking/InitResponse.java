/*
 * Parses the backend's init JSON into fields in a single constructor pass. Flags are read with
 * optBoolean, texts through text, and the arrays and the permission object are kept as returned.
 * Each Bundles entry becomes an AppBundleInfo. Every field is final, but bundles is a list that
 * can still be changed after construction.
 */
package app.tracking;

import io.privonor.sdk.BasePrivonorModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's answer to the SDK init, saved by SdkInitTask.saveInitResponse. Only UserUUID is
 * required; absent flags read as false, absent texts and lists as null (Bundles as empty).
 */
public class InitResponse extends BasePrivonorModel {
    public final String userUuid;
    public final String externalUserId;
    public final boolean isNewUser;
    public final boolean supportsPirRewards;
    public final String logEndpoint;
    public final boolean aoEnabled;
    public final boolean bmEnabled;
    public final boolean amEnabled;
    public final boolean aucceEnabled;
    public final String profileValue;
    public final String profileDate;
    /** Name/Value objects, stored with the prefix "config_". */
    public final JSONArray configs;
    /** The user's acceptance of the terms, read by TermsAcceptance. */
    public final JSONObject permission;
    public final boolean downloadBundles;
    public final List<AppBundleInfo> bundles = new ArrayList<>();
    /** Name/Value objects, stored with the prefix "config_bundle_". */
    public final JSONArray bundleConfigs;

    public InitResponse(JSONObject json) throws JSONException {
        // getString throws JSONException when UserUUID is absent, so a response without it fails
        // the whole parse.
        userUuid = json.getString("UserUUID");
        externalUserId = text(json, "ExternalUserID");
        isNewUser = json.optBoolean("IsNewUser");
        supportsPirRewards = json.optBoolean("SupportsPIRRewards");
        logEndpoint = text(json, "LogEndpoint");
        aoEnabled = json.optBoolean("AOEnabled");
        bmEnabled = json.optBoolean("BMEnabled");
        amEnabled = json.optBoolean("AMEnabled");
        aucceEnabled = json.optBoolean("AUCCEEnabled");
        profileValue = text(json, "ProfileValue");
        profileDate = text(json, "ProfileDate");
        configs = json.optJSONArray("Configs");
        permission = json.optJSONObject("Permission");
        downloadBundles = json.optBoolean("DownloadBundles");
        JSONArray bundleList = json.optJSONArray("Bundles");
        // Because the null check is in the loop condition, an absent Bundles leaves the list
        // empty. A Bundles entry that is not an object makes getJSONObject throw and aborts the
        // parse.
        for (int i = 0; bundleList != null && i < bundleList.length(); i++) {
            bundles.add(new AppBundleInfo(bundleList.getJSONObject(i)));
        }
        bundleConfigs = json.optJSONArray("BundleConfigs");
    }

    /**
     * The text under key, null when it is absent or JSON null.
     */
    public static String text(JSONObject json, String key) {
        // optString alone would turn an explicit JSON null into the text "null"; isNull catches
        // both that case and an absent key first. Example: {"LogEndpoint": null} yields null, not
        // "null".
        return json.isNull(key) ? null : json.optString(key);
    }
}
