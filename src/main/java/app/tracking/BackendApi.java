package app.tracking;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.Uri;
import android.provider.Settings;

import app.core.network.RequestError;
import app.core.network.http.ApiRequest;
import app.core.network.http.ApiResponse;
import app.tracking.UsageCollector.Utils;

import io.privonor.sdk.PrivonorActivity;
import io.privonor.sdk.PrivonorClientException;
import io.privonor.sdk.PrivonorParams;
import io.privonor.sdk.PrivonorUserProfile;
import io.privonor.sdk.SharedPreferencesProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import privonor.sdk.client.NativeProtectionException;
import privonor.sdk.client.ProtectionManager;

/**
 * The rewards backend. Every request goes through RetryingRequester (at most three attempts) and
 * its answer to a BackendResponseHandler. A blocking request answers on the calling thread and lets
 * the handler's exceptions out to the caller; an asynchronous one answers on the main thread, where
 * the handler's exceptions are only logged.
 */
public class BackendApi {
    public static BackendApi instance;

    /** The SDK hash ("h"). */
    public String sdkId;
    /** The device id ("c"): the stored one, else the Android id, else a random UUID, kept from then on. */
    public String deviceId;

    public static synchronized BackendApi getInstance(Context context) {
        if (instance == null) {
            instance = new BackendApi();
        }
        instance.loadIds(context);
        return instance;
    }

    public void loadIds(Context context) {
        sdkId = SharedPreferencesProvider.getString(context, "h", null);
        String storedId = SharedPreferencesProvider.getString(context, "c", null);
        if (storedId == null) {
            storedId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (Utils.isNullOrEmpty(storedId)) {
                storedId = UUID.randomUUID().toString();
            }
            SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
            editor.putString("c", storedId);
            editor.apply(context);
        }
        deviceId = storedId;
    }

    /**
     * Requests about the user need a finished init: the SDK hash and the user uuid ("f").
     */
    public void checkInitialized(Context context) throws PrivonorClientException {
        loadIds(context);
        if (sdkId == null || SharedPreferencesProvider.getString(context, "f", null) == null) {
            throw new PrivonorClientException("The SDK is not initialized");
        }
    }

    /**
     * The backend init. It posts the SdkRequestModel of this device (the terms acceptance and
     * device id only once the terms were accepted, the installed apps only with fullAppList) and
     * saves the answer through InitResponseHandler. A blocking call throws BackendException for
     * an error answer (code 0 when none came) and for an answer that cannot be read. With
     * protection, or the config UseLegacyProtection, the protection SDK is started afterwards.
     */
    public void initialize(Context context, String externalUserId, boolean protection, PrivonorUserProfile userProfile,
                           PrivonorParams params, boolean runAsync, boolean fullAppList) throws NativeProtectionException {
        loadIds(context);
        Point screenSize = Utils.getScreenSize(context);
        SdkRequestModel request = new SdkRequestModel(context, sdkId, screenSize.x + "x" + screenSize.y,
                sha256(deviceId), externalUserId, fullAppList);
        if (userProfile != null) {
            Date date = userProfile.getDate();
            request.setProvidedData(userProfile.getValue(), date != null ? Utils.formatDate(date.getTime()) : null);
        }
        SharedPreferencesProvider.Values prefs = SharedPreferencesProvider.getValues(context,
                new SharedPreferencesProvider.Key("i", "boolean"),
                new SharedPreferencesProvider.Key("j", "string"),
                new SharedPreferencesProvider.Key("k", "int"));
        if (prefs.getBoolean("i", false)) {
            request.setAcceptance(deviceId, prefs.getString("j", null), prefs.getInt("k", 0),
                    fullAppList ? installedApps(context) : null, fullAppList);
        }
        if (protection) {
            request.markProtectionInit();
        }
        JSONObject body;
        try {
            body = request.toJson();
        } catch (JSONException e) {
            throw new BackendException(0, e);
        }
        final AtomicBoolean saved = new AtomicBoolean(false);
        String url = withQuery(Utils.buildUrl("/v2/init/sdk/%s", sdkId), Utils.paramsToMap(params));
        postJson(context, url, body, runAsync, new InitResponseHandler(context, c -> saved.set(true)));
        if (runAsync) {
            return;
        }
        if (!saved.get()) {
            throw new BackendException(0, "The init response could not be read");
        }
        if (protection || SharedPreferencesProvider.getBoolean(context, "config_UseLegacyProtection", false)) {
            String source = SharedPreferencesProvider.getString(context, "s", null);
            ProtectionManager.init(context, sdkId, SharedPreferencesProvider.getString(context, "f", null),
                    source != null ? ProtectionManager.InstallSource.valueOf(source) : ProtectionManager.InstallSource.NONE,
                    new ProtectionManager.ProtectionCallback() {
                        @Override
                        public void onFinished() {
                            Logger.info("PrivonorBackend", "Protection initialized");
                        }

                        @Override
                        public void onError(Exception exception) {
                            Logger.warn("PrivonorBackend", "Protection init failed", exception);
                        }
                    });
        }
    }

    public void getJson(Context context, String url, Map<String, String> query, boolean runAsync, BackendResponseHandler handler) {
        send(new ApiRequest("GET", withQuery(url, query), null, false), runAsync, handler);
    }

    public void postJson(Context context, String url, JSONObject body, boolean runAsync, BackendResponseHandler handler) {
        send(new ApiRequest("POST", url, body.toString().getBytes(Charset.forName("UTF-8")), false), runAsync, handler);
    }

    /**
     * A binary GET on the calling thread; the handler gets the bytes.
     */
    public void downloadIconData(Context context, String url, BackendResponseHandler handler) {
        send(new ApiRequest("GET", url, null, true), false, handler);
    }

    /**
     * Downloads an offerwall bundle on the calling thread into "ow.zip" of the bundle directory;
     * with install it is then checked against checksum and unpacked
     * (UsageCollector.Utils.installOfferwallBundle), and an open offerwall is told that it is ready.
     * Failures throw BackendException.
     */
    public void downloadBundle(final Context context, String url, final int version, final String checksum, final boolean install) {
        send(new ApiRequest("GET", url, null, true), false, new BackendResponseHandler(context) {
            @Override
            public void onResponse(byte[] binary) {
                File directory = new File(Utils.getBundleDirectory(context));
                directory.mkdirs();
                try (FileOutputStream out = new FileOutputStream(new File(directory, "ow.zip"))) {
                    out.write(binary);
                } catch (IOException e) {
                    throw new BackendException(0, e);
                }
                if (install) {
                    Utils.installOfferwallBundle(context, checksum, version);
                    context.sendBroadcast(new Intent(PrivonorActivity.ACTION_OFFERWALL_READY).setPackage(context.getPackageName()));
                }
            }

            @Override
            public void onError(RequestError requestError) {
                super.onError(requestError);
                throw new BackendException(requestError.statusCode, requestError.getMessage(), requestError);
            }
        });
    }

    /**
     * Posts the foreground time of each app used in the last 30 days (usage access needed).
     */
    public void postUsageHistory(Context context, boolean runAsync) throws PrivonorClientException, JSONException {
        checkInitialized(context);
        long now = System.currentTimeMillis();
        long from = now - 30 * 86400000L;
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        JSONArray usages = new JSONArray();
        for (UsageStats stats : usageStatsManager.queryAndAggregateUsageStats(from, now).values()) {
            if (stats.getTotalTimeInForeground() > 0) {
                usages.put(new JSONObject().put("AppID", stats.getPackageName())
                        .put("TotalTimeInForeground", stats.getTotalTimeInForeground())
                        .put("LastTimeUsed", Utils.formatDate(stats.getLastTimeUsed())));
            }
        }
        JSONObject body = new JSONObject().put("From", Utils.formatDate(from)).put("To", Utils.formatDate(now)).put("Usages", usages);
        String userId = SharedPreferencesProvider.getString(context, "f", null);
        postJson(context, Utils.buildUrl("/v2/usage/sdk/%s/user/%s/device/%s/history", sdkId, userId, deviceId), body, runAsync,
                new BackendResponseHandler(context));
    }

    /**
     * Stores until when the engagement notifications of each app are suppressed, as the backend
     * answers {"Apps": {package name: date}}, under "engagement_suppressed_until_" + package name.
     */
    public void fetchEngagementSuppression(final Context context, boolean runAsync) throws PrivonorClientException {
        checkInitialized(context);
        String userId = SharedPreferencesProvider.getString(context, "f", null);
        getJson(context, Utils.buildUrl("/v2/engagement/sdk/%s/user/%s/suppression", sdkId, userId), null, runAsync,
                new BackendResponseHandler(context) {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);
                        JSONObject apps = response.optJSONObject("Apps");
                        if (apps == null) {
                            return;
                        }
                        SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
                        for (Iterator<String> keys = apps.keys(); keys.hasNext(); ) {
                            String packageName = keys.next();
                            Date until = Utils.parseDate(apps.optString(packageName));
                            if (until != null) {
                                editor.putLong("engagement_suppressed_until_" + packageName, until.getTime());
                            }
                        }
                        editor.apply(context);
                    }
                });
    }

    /**
     * Posts an AnalyticsEvent of the session ("aj") for the user ("f", "null" before the first
     * init); the params join its extra.
     */
    public void sendEvent(Context context, String message, String channel, JSONObject eventContext, JSONObject extra,
                          PrivonorParams params, boolean runAsync) throws JSONException {
        JSONObject allExtra = extra != null ? new JSONObject(extra.toString()) : new JSONObject();
        for (Map.Entry<String, String> entry : Utils.paramsToMap(params).entrySet()) {
            allExtra.put(entry.getKey(), entry.getValue());
        }
        AnalyticsEvent event = new AnalyticsEvent(context, message, channel,
                SharedPreferencesProvider.getString(context, "aj", null), eventContext, allExtra);
        String userId = SharedPreferencesProvider.getString(context, "f", null);
        postJson(context, Utils.buildUrl("/v2/event/sdk/%s/user/%s", sdkId, userId), event.toJson(), runAsync,
                new BackendResponseHandler(context));
    }

    public void sendEventNoThrow(Context context, String message, String channel, JSONObject eventContext, JSONObject extra,
                                 PrivonorParams params, boolean runAsync) {
        try {
            sendEvent(context, message, channel, eventContext, extra, params, runAsync);
        } catch (Exception e) {
            Logger.warn("PrivonorBackend", "Could not send the event " + message, e);
        }
    }

    public void send(ApiRequest request, boolean runAsync, BackendResponseHandler handler) {
        new RetryingRequester(request, runAsync, handler).executeWithRetry(new ResponseHandler(request.binary, runAsync));
    }

    public static String withQuery(String url, Map<String, String> query) {
        if (query == null || query.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    public static String sha256(String text) {
        try {
            return Utils.toHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8"))));
        } catch (NoSuchAlgorithmException e) {
            throw new BackendException(0, e);
        }
    }

    /**
     * The package names of the installed apps as a JSON array text.
     */
    public static String installedApps(Context context) {
        JSONArray apps = new JSONArray();
        for (PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(0)) {
            apps.put(packageInfo.packageName);
        }
        return apps.toString();
    }

    /**
     * Hands a request's final response to its handler: bytes for a binary request, otherwise a
     * JSON object, JSON array or the text; a RequestError for anything but 2xx (-998 when no
     * answer came).
     */
    public static class ResponseHandler implements RetryingRequester.RetryCallback {
        public final boolean binary;
        public final boolean runAsync;

        public ResponseHandler(boolean binary, boolean runAsync) {
            this.binary = binary;
            this.runAsync = runAsync;
        }

        public void onResult(ApiResponse response, BackendResponseHandler callback) {
            if (callback == null) {
                return;
            }
            try {
                deliver(response, callback);
            } catch (RuntimeException e) {
                if (!runAsync) {
                    throw e;
                }
                Logger.error("PrivonorBackend", "Exception in response handler", e);
            }
        }

        public void deliver(ApiResponse response, BackendResponseHandler callback) {
            if (response == null) {
                callback.onError(new RequestError(ApiResponse.NO_RESPONSE, "No response", null));
            } else if (!response.isSuccessful()) {
                Exception cause = response.exception;
                String message = response.code == ApiResponse.NO_RESPONSE ? String.valueOf(cause != null ? cause.getMessage() : null)
                        : "HTTP " + response.code + " " + response.getText();
                callback.onError(new RequestError(response.code, message, cause));
            } else if (binary) {
                callback.onResponse(response.body);
            } else {
                String text = response.getText().trim();
                Object json = null;
                try {
                    json = text.startsWith("{") ? new JSONObject(text) : text.startsWith("[") ? new JSONArray(text) : null;
                } catch (JSONException e) {
                    Logger.warn("PrivonorBackend", "Response is no valid JSON", e);
                }
                if (json instanceof JSONObject) {
                    callback.onResponse((JSONObject) json);
                } else if (json instanceof JSONArray) {
                    callback.onResponse((JSONArray) json);
                } else {
                    callback.onResponse(text);
                }
            }
        }
    }

    public interface InitCallback {
        void onInitResponse(Context context);
    }

    /**
     * Saves the init answer (ModelResponseHandler reads it as InitResponse and hands it to
     * SdkInitTask.saveInitResponse). Every error answer throws BackendException with its code:
     * 403, 406 and no answer as BackendResponseHandler maps them, any other with the HTTP status.
     */
    public static class InitResponseHandler extends ModelResponseHandler<InitResponse> {
        public final InitCallback callback;

        public InitResponseHandler(Context context, InitCallback callback) {
            super(context, InitResponse.class);
            this.callback = callback;
        }

        @Override
        public void onError(RequestError requestError) {
            super.onError(requestError);
            throw new BackendException(requestError.statusCode, requestError.getMessage(), requestError);
        }
    }
}
