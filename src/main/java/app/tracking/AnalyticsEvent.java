/*
 * Captures one analytics event and turns it into a JSON payload. The constructor fixes platform,
 * time, timezone, country, package name and SDK version when the event is built, so an event sent
 * later keeps those values. toJson puts app-level fields under Context and SDK and session fields
 * under Extra. It then merges the caller's own context and extra objects on top of those defaults.
 */
package app.tracking;

import android.content.Context;

import app.tracking.UsageCollector.Utils;

import io.privonor.sdk.Privonor;
import io.privonor.sdk.BasePrivonorModel;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent extends BasePrivonorModel {

    public final String platform;
    public final String message;
    public final String timestamp;
    public final String timezone;
    public final String country;
    public final String channel;
    public final String appId;
    public final String sdkVersion;
    public final String sessionId;
    /**
     * Caller-supplied pairs merged into the Extra section; may be null.
     */
    public final JSONObject extra;
    /**
     * Caller-supplied pairs for the Context section, separate from the Android Context given to
     * the constructor; may be null.
     */
    public final JSONObject context;

    /**
     * Value sent as CampaignUUID in the event context.
     */
    private static final int CAMPAIGN_UUID_UNDEFINED = -1;

    public AnalyticsEvent(Context context, String message, String channel,
                          String sessionId, JSONObject contextObj, JSONObject extra) {
        this.platform = "android";
        this.message = message;
        this.timestamp = Utils.getTimestamp();
        this.timezone = TimeZone.getDefault().getID();
        this.country = Utils.getCountry(context);
        this.channel = channel;
        this.appId = context.getPackageName();
        this.sdkVersion = String.valueOf(Privonor.getVersion());
        this.sessionId = sessionId;
        this.extra = extra;
        this.context = contextObj;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("Platform", platform);
        json.put("Message", message);
        json.put("Timestamp", timestamp);
        json.put("Timezone", timezone);
        json.put("Country", country);
        json.put("Channel", channel);

        // This local object shadows the context field, so the caller's object is reached below
        // through this.context.
        JSONObject context = new JSONObject();
        context.put("AppId", appId);
        context.put("CampaignUUID", CAMPAIGN_UUID_UNDEFINED);
        // Caller keys are copied after the defaults, so a caller key named AppId or CampaignUUID
        // replaces the default value. names() returns null for an empty object, which is why there
        // is a second check.
        if (this.context != null) {
            JSONArray names = this.context.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.getString(i);
                    context.put(key, this.context.get(key));
                }
            }
        }
        json.put("Context", context);

        JSONObject extraJson = new JSONObject();
        extraJson.put("SDKVersion", sdkVersion);
        // A null sessionId leaves no SessionID key, because putting null into a JSONObject removes
        // the mapping.
        extraJson.put("SessionID", sessionId);
        if (extra != null) {
            JSONArray names = extra.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.getString(i);
                    extraJson.put(key, extra.get(key));
                }
            }
        }
        json.put("Extra", extraJson);

        return json;
    }

}
