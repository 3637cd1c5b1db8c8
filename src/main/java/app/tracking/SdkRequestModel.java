/*
 * Collects the device, app and user details sent with an SDK request and serializes them to JSON.
 * The constructor captures the fixed fields at once from the context, Build and Utils.
 * setProvidedData, setAcceptance and markProtectionInit each turn on an optional block, which
 * toJson adds only when its flag is set. These setters must run before toJson to take effect, and
 * calling one twice overwrites its values.
 */
package app.tracking;

import android.content.Context;
import android.os.Build;

import app.tracking.UsageCollector.Utils;

import io.privonor.sdk.Privonor;
import io.privonor.sdk.BasePrivonorModel;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkRequestModel extends BasePrivonorModel {
    public final String sdkHash;
    public final int sdkVersion;
    public final String appId;
    public final String productName;
    public final String deviceName;
    public final boolean isRooted;
    public final String osVersion;
    public final int apiLevel;
    public final String deviceType;
    public final String displayResolution;
    public final String country;
    public final String localeCode;
    public final String platform;
    public final String deviceIdHash;
    public final boolean usageAllowed;
    public final String externalUserId;

    /**
     * Guards the gender and birth-day keys; stays false until setProvidedData runs.
     */
    public boolean hasProvidedData = false;
    public String providedGender;
    public String providedDayOfBirth;

    /**
     * Guards the acceptance keys, the app list and FullAppList.
     */
    public boolean hasAcceptance = false;
    public String acceptanceDate;
    public int acceptanceVersion;
    public boolean accepted;
    /**
     * Starts as an empty string rather than null, so DeviceID is written even without acceptance.
     */
    public String deviceId;

    /**
     * Fixed at construction; together with a non-empty list, it decides whether Apps is sent.
     */
    public final boolean isProvided;
    public boolean fullAppList;
    public String appList;

    public boolean hasProtectionInit = false;

    public SdkRequestModel(Context context,
                           String sdkHash,
                           String displayResolution,
                           String deviceIdHash,
                           String externalUserId,
                           boolean isProvided) {
        this.sdkHash = sdkHash;
        sdkVersion = Privonor.getVersion();

        appId = context.getPackageName();
        productName = Build.PRODUCT;
        deviceName = Build.DEVICE;
        isRooted = Utils.isRooted();
        // The system property may be null, and toJson then omits OsVersion.
        osVersion = System.getProperty("os.version");
        apiLevel = android.os.Build.VERSION.SDK_INT;
        deviceType = Utils.getDeviceType(context);
        this.displayResolution = displayResolution;
        country = Utils.getCountry(context);
        localeCode = Locale.getDefault().toString();
        platform = "android";
        this.deviceIdHash = deviceIdHash;
        usageAllowed = Utils.hasUsagePermission(context);
        deviceId = "";
        this.externalUserId = externalUserId;
        this.isProvided = isProvided;
    }

    public void markProtectionInit() {
        this.hasProtectionInit = true;
    }

    public void setProvidedData(String providedGender, String providedDayOfBirth) {
        hasProvidedData = true;
        this.providedGender = providedGender;
        this.providedDayOfBirth = providedDayOfBirth;
    }

    public void setAcceptance(String deviceId,
                              String date,
                              int version,
                              String appList,
                              boolean fullAppList) {
        hasAcceptance = true;
        this.deviceId = deviceId;
        acceptanceDate = date;
        acceptanceVersion = version;
        // accepted only ever becomes true here.
        accepted = true;
        this.appList = appList;
        this.fullAppList = fullAppList;
    }

    /**
     * Keys whose values are null, such as a null externalUserId, are dropped by put rather than
     * written as JSON null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject returnValue = new JSONObject();

        returnValue.put("SDKHash", sdkHash);
        returnValue.put("SDKVersion", sdkVersion);
        returnValue.put("AppID", appId);
        returnValue.put("ProductName", productName);
        returnValue.put("DeviceName", deviceName);
        returnValue.put("IsRooted", isRooted);
        returnValue.put("OsVersion", osVersion);
        returnValue.put("ApiLevel", apiLevel);
        returnValue.put("DeviceType", deviceType);
        returnValue.put("DisplayResolution", displayResolution);
        returnValue.put("Country", country);
        returnValue.put("LocaleCode", localeCode);
        returnValue.put("Platform", platform);
        returnValue.put("DeviceIDHash", deviceIdHash);
        returnValue.put("UsageAllowed", usageAllowed);
        returnValue.put("DeviceID", deviceId);
        returnValue.put("ExternalUserID", externalUserId);

        // Provided data is written only after setProvidedData, even if both values are null.
        if (hasProvidedData) {
            returnValue.put("ProvidedGender", providedGender);
            returnValue.put("ProvidedDayOfBirth", providedDayOfBirth);
        }

        if (hasAcceptance) {
            returnValue.put("AcceptanceDate", acceptanceDate);
            returnValue.put("AcceptanceVersion", acceptanceVersion);
            returnValue.put("Accepted", accepted);
            // The app list is only sent when this request allows it and the list is not empty.
            if (isProvided && !Utils.isNullOrEmpty(appList)) {
                returnValue.put("Apps", appList);
            }
            // FullAppList is written with the acceptance block whether or not Apps is included.
            returnValue.put("FullAppList", fullAppList);
        }

        if (hasProtectionInit) {
            // The key appears only when set, and then it is always true; its absence means not
            // initialised.
            returnValue.put("ProtectionInit", true);
        }

        return returnValue;
    }
}
