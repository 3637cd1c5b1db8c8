package app.logging.remote;

import android.util.Log;

import app.core.network.DeviceInfo;
import app.core.network.http.ApiClient;
import app.core.network.http.ApiRequest;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts log lines from INFO up to the log endpoint the init response named, together with the
 * device snapshot taken then. Lines are collected and posted in batches by one background thread.
 * It posts through ApiClient directly and logs nothing itself, so its own work makes no lines.
 */
public class RemoteLogSink implements LogSink {
    public final DeviceInfo snapshot;
    public final String source;
    public final String endpoint;
    public final List<JSONObject> pending = new ArrayList<>();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public RemoteLogSink(DeviceInfo snapshot, String source, String endpoint) {
        this.snapshot = snapshot;
        this.source = source;
        this.endpoint = endpoint;
    }

    @Override
    public void log(String level, String tag, String message, Throwable t) {
        if ("VERBOSE".equals(level) || "DEBUG".equals(level)) {
            return;
        }
        JSONObject line = new JSONObject();
        try {
            line.put("Time", System.currentTimeMillis());
            line.put("Level", level);
            line.put("Tag", tag);
            line.put("Message", message);
            if (t != null) {
                line.put("Exception", Log.getStackTraceString(t));
            }
        } catch (JSONException ignored) {
            // the line goes as far as it got
        }
        synchronized (pending) {
            pending.add(line);
            // a batch is already on its way to the executor
            if (pending.size() > 1) {
                return;
            }
        }
        executor.execute(this::flush);
    }

    public void flush() {
        JSONArray lines;
        synchronized (pending) {
            lines = new JSONArray(pending);
            pending.clear();
        }
        JSONObject body = new JSONObject();
        try {
            body.put("Source", source);
            body.put("Device", deviceJson());
            body.put("Lines", lines);
        } catch (JSONException ignored) {
            // cannot happen: no value is a non-finite number
        }
        ApiClient.execute(new ApiRequest("POST", endpoint, body.toString().getBytes(Charset.forName("UTF-8")), false));
    }

    /**
     * The snapshot's values; one that cannot be read (or is not a finite number) is left out.
     */
    public JSONObject deviceJson() {
        JSONObject device = new JSONObject();
        put(device, "BuildVariant", snapshot::getBuildVariant);
        put(device, "AdvertisingId", snapshot::getAdvertisingId);
        put(device, "TimeZone", snapshot::getTimeZone);
        put(device, "Brand", snapshot::getBrand);
        put(device, "BrandName", snapshot::getBrandName);
        put(device, "Model", snapshot::getModel);
        put(device, "DeviceModel", snapshot::getDeviceModel);
        put(device, "BuildId", snapshot::getBuildId);
        put(device, "CpuAbi", snapshot::getCpuAbi);
        put(device, "DeviceFingerprint", snapshot::getDeviceFingerprint);
        put(device, "DeviceSerial", snapshot::getDeviceSerial);
        put(device, "DeviceDescription", snapshot::getDeviceDescription);
        put(device, "AppVersion", snapshot::getAppVersion);
        put(device, "LoggerName", snapshot::getLoggerName);
        put(device, "PrimaryPreferenceValue", snapshot::getDeviceId);
        put(device, "SecondaryPreferenceValue", snapshot::getUserUuid);
        put(device, "LimitAdTracking", snapshot::isLimitAdTrackingEnabled);
        put(device, "Emulator", snapshot::isEmulator);
        put(device, "Debuggable", snapshot::isDebuggable);
        put(device, "Locale", snapshot::getLocale);
        put(device, "BootTime", snapshot::getBootTime);
        put(device, "ScreenWidth", snapshot::getScreenWidth);
        put(device, "ScreenHeight", snapshot::getScreenHeight);
        put(device, "ScreenResolution", snapshot::getScreenResolution);
        put(device, "ScreenDensity", snapshot::getScreenDensity);
        put(device, "ExternalStorageSize", snapshot::getExternalStorageSize);
        put(device, "ExternalStorageFree", snapshot::getExternalStorageFree);
        put(device, "InternalStorageSize", snapshot::getInternalStorageSize);
        put(device, "InternalStorageFree", snapshot::getInternalStorageFree);
        put(device, "MaxMemory", snapshot::getMaxMemory);
        put(device, "FreeMemory", snapshot::getFreeMemory);
        put(device, "TotalMemory", snapshot::getTotalMemory);
        put(device, "ProcessorCount", snapshot::getProcessorCount);
        return device;
    }

    public static void put(JSONObject json, String name, Callable<Object> value) {
        try {
            json.put(name, value.call());
        } catch (Exception ignored) {
            // left out
        }
    }
}
