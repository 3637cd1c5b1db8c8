/*
 * Builds the JSON request bodies sent through ApiClient. Most builders start from buildDeviceJson,
 * which pairs the stored uuid with DeviceUtils' device ID object, and then add one or two request
 * fields. buildDeviceInfo instead combines challenge data, the device ID object and a deviceInfo
 * object of hardware, OS, locale and root-check values, and buildUserDeviceInfo adds the stored
 * uuid to that. The uuid is read from the privonor-protection preferences and falls back to the
 * literal "uuid" until one has been stored.
 */
package privonor.sdk.client;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebSettings;

import app.tracking.R;

import io.privonor.protection.DeviceUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPayloads {
    /**
     * These paths are appended to the environment URL in ApiClient.send.
     */
    static class Endpoints {
        static final String CHALLENGE = "/v0/register-challenge";
        static final String UPDATE_DEVICE = "/v0/user/device/update";
        static final String CREATE = "/v0/user/create";
        static final String ATTESTATION = "/v0/safetynet";
        static final String PHONEVERIFY = "/v0/phone-verification/verify";
        static final String PHONESTATUS = "/v0/phone-verification/status";
        static final String PHONECHECK = "/v0/phone-verification/check";
        static final String PASSPORT_INIT = "/v0/passport-verification/init";
        static final String PASSPORT_STATUS = "/v0/passport-verification/status";
        static final String INFO = "/v0/log/info";
        static final String ERROR = "/v0/log/error";
    }
    /**
     * Backend environments; only PRODUCTION is defined, and ApiClient.send always uses it.
     */
    public enum Environment {
        PRODUCTION("prod.fraud.example");


        public String host;
        Environment(String host) {
            this.host = host;
        }
        public String getUrl() {
            // The system property protection.backend.url (e.g. a local stand-in server) replaces it.
            return System.getProperty("protection.backend.url", "https://" + host);
        }
    }

    /**
     * Result shape is {"uuid": stored uuid, "deviceId": DeviceUtils' object}. UserCreateCallback
     * writes the uuid after user creation, so calls made before that send the fallback "uuid".
     */
    public static JSONObject buildDeviceJson(Context context, String externalUserId, String clientUserId, String advertisingId) throws JSONException {
        JSONObject device = DeviceUtils.buildDeviceIdJson(context, externalUserId, clientUserId, advertisingId);
        JSONObject json = new JSONObject();
        String uuid = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE).
                getString("uuid", "uuid");
        json.put("uuid", uuid);
        json.put("deviceId", device);
        return json;
    }
    /**
     * Passes its arguments unchanged to buildDeviceInfo.
     */
    public static JSONObject buildChallengeJson(Context context, String externalUserId, String clientUserId, String advertisingId, ChallengeData challengeData, String campaignType) throws  JSONException {
        return buildDeviceInfo(context, externalUserId, clientUserId, advertisingId, challengeData, campaignType);
    }

    /**
     * Device JSON plus the validationCode field.
     */
    public static JSONObject buildValidationJson(Context context, String externalUserId, String clientUserId, String advertisingId, String code) throws JSONException {
        JSONObject json = buildDeviceJson(context, externalUserId, clientUserId, advertisingId);
        json.put("validationCode", code);
        return json;
    }

    /**
     * SafetyNetAttestor passes the nonce's timestamp here, the same value that was hashed into the
     * attestation nonce.
     */
    public static JSONObject buildJwsJson(Context context, String externalUserId, String clientUserId, String advertisingId, String jws, long timestamp) throws JSONException {
        JSONObject json = buildDeviceJson(context, externalUserId, clientUserId, advertisingId);
        json.put("jwsResult", jws);
        json.put("timestamp", timestamp);
        return json;
    }

    /**
     * Device JSON plus phoneNumber and appHash.
     */
    public static JSONObject buildPhoneJson(Context context, String externalUserId, String clientUserId, String advertisingId, String phoneNumber, String appHash) throws JSONException {
        JSONObject json = buildDeviceJson(context, externalUserId, clientUserId, advertisingId);
        json.put("phoneNumber", phoneNumber);
        json.put("appHash", appHash);
        return json;
    }

    /**
     * Needs no Context: every field, uuid included, comes from the UserIdentity rather than from
     * preferences.
     */
    public static JSONObject buildUserJson(UserIdentity userIdentity) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", userIdentity.getUuid());
        json.put("advertisingId", userIdentity.getAdvertisingId());
        json.put("advertisingIdHashed", userIdentity.getAdvertisingIdHashed());
        json.put("externalUserId", userIdentity.getExternalUserId());
        json.put("clientUserId", userIdentity.getClientUserId());
        json.put("client", userIdentity.getClient());
        return json;
    }

    public static JSONObject buildBaseJson(Context context, String externalUserId, String clientUserId, String advertisingId) throws JSONException {
        return buildDeviceJson(context, externalUserId, clientUserId, advertisingId);
    }



     /**
      * The top level carries campaignType, the four challengeData fields, deviceId and deviceInfo,
      * but no uuid. challengeData must be non-null, since its fields are read directly.
      */
     public static JSONObject buildDeviceInfo(final Context context, final String externalUserId, final String clientUserId, final String advertisingId, final ChallengeData challengeData, final String campaignType) throws JSONException {
        final int sdk = Build.VERSION.SDK_INT;
        JSONObject result = new JSONObject();
        result.put("campaignType", campaignType);
        result.put("challenge", challengeData.challenge);
        result.put("token", challengeData.result);
        result.put("token2", challengeData.signature);
        result.put("udsNames", challengeData.udsNames);

        JSONObject deviceId = DeviceUtils.buildDeviceIdJson(context, externalUserId, clientUserId, advertisingId);
        JSONObject deviceInfo = new JSONObject();


        // A fixed value written as appVersion; it is not read from the installed package.
        int appVersion = 23;
        // Stays 0 by 0 when no WindowManager is available, so displayWidth and displayHeight are
        // then both 0.
        Point point = new Point(0, 0);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
             // getRealSize reports the full display including system decorations, while the older
             // getSize path leaves them out, so reported sizes depend on API level.
             if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.getDefaultDisplay().getRealSize(point);
            } else {
                 wm.getDefaultDisplay().getSize(point);
            }
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String abis;
         // On API 21 and up all supported ABIs are joined, e.g. "arm64-v8a,armeabi-v7a". Older
         // devices give CPU_ABI plus "," and CPU_ABI2 unless the second is "unknown", e.g.
         // "armeabi-v7a,armeabi" or just "armeabi-v7a".
         if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            abis = TextUtils.join(",", Build.SUPPORTED_ABIS);
        } else {
            abis = Build.CPU_ABI + ("unknown".equals(Build.CPU_ABI2) ? "" : ("," + Build.CPU_ABI2));
        }
        String architecture = System.getProperty("os.arch");
        // Stays empty when there is no TelephonyManager.
        String countryCode = "";
        if (tm != null) {
            countryCode = tm.getSimCountryIso();
        }
        String[] rootPaths = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"};
        // Becomes true as soon as any one of the listed su or Superuser paths exists, and the loop
        // stops at the first hit.
        boolean isRooted = false;
        for (String path : rootPaths) {
            if ((new File(path)).exists()) {
                isRooted = true;
                break;
            }
        }
        String locale = Locale.getDefault().toString();
        // Formatted from the current time, so the offset reflects daylight saving at the moment of
        // the call.
        String timeZone = new SimpleDateFormat("ZZZZZ", Locale.getDefault()).format(System.currentTimeMillis());
        String dataDir = context.getApplicationInfo().dataDir;
        String deviceName = Build.DEVICE;
        String modelName = Build.MODEL;
        int osApiLevel = Build.VERSION.SDK_INT;
        String productName = Build.PRODUCT;
        String androidVersion = Build.VERSION.RELEASE;
        // May be null; org.json's put then leaves the userAgentSystem key out.
        String userAgentSystem = System.getProperty("http.agent");
        String userAgentWebView = null;
        deviceInfo.put("abis", abis);
        deviceInfo.put("androidVersion", androidVersion);
        deviceInfo.put("appVersion", appVersion);
        deviceInfo.put("architecture", architecture);
        deviceInfo.put("buildNumber", Build.DISPLAY);
        deviceInfo.put("dataDir", dataDir);
        deviceInfo.put("deviceName", deviceName);
        deviceInfo.put("displayHeight", point.y);
        deviceInfo.put("displayWidth", point.x);
        deviceInfo.put("locale", locale);
        deviceInfo.put("modelName", modelName);
        deviceInfo.put("osApiLevel", osApiLevel);
        deviceInfo.put("osVersion", System.getProperty("os.version"));
        deviceInfo.put("productName", productName);

        deviceInfo.put("countryCode", countryCode);
        deviceInfo.put("rooted", isRooted);
        deviceInfo.put("timeZone", timeZone);
        String deviceType = "phone";
         // Set from the is_tablet boolean resource, not from the measured display size.
         if (context.getResources().getBoolean(R.bool.is_tablet)) {
            deviceType = "tablet";
        }
        deviceInfo.put("deviceType", deviceType);
        deviceInfo.put("userAgentSystem", userAgentSystem);
         // Below API 17 the userAgentWebView key is absent rather than null.
         if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            userAgentWebView = WebSettings.getDefaultUserAgent(context);
            deviceInfo.put("userAgentWebView", userAgentWebView);
        }

        result.put("deviceId", deviceId);
        result.put("deviceInfo", deviceInfo);
        return result;
    }

     /**
      * The output of buildDeviceInfo plus the stored uuid, read the same way as in
      * buildDeviceJson.
      */
     public static JSONObject buildUserDeviceInfo(final Context context, final String externalUserId, final String clientUserId, final String advertisingId,
                                                 final ChallengeData challenge, final String campaignType) throws JSONException {
        final String uuid = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE).
                getString("uuid", "uuid");
        final JSONObject result = buildDeviceInfo(context, externalUserId, clientUserId, advertisingId, challenge, campaignType);

        result.put("uuid", uuid);
        return result;
    }
}
