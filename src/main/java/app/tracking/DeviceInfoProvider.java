/*
 * Supplies the DeviceInfo values reported for this device. Some values are captured once at
 * construction (screen, advertising ID, serial, fingerprint, package info), while others are read
 * live from Build, Runtime, StatFs and the default locale and time zone on every call. Device and
 * user identity strings come from the preferences snapshot passed in. Storage getters return null
 * below API 18, where the long StatFs methods do not exist, and the external ones also return null
 * unless storage is mounted. Nothing is cached, so memory, storage and time zone can differ
 * between calls.
 */
package app.tracking;

import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import app.tracking.UsageCollector.Utils;

import app.core.network.DeviceInfo;

import io.privonor.sdk.SharedPreferencesProvider;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

public final class DeviceInfoProvider implements DeviceInfo {
    public final SharedPreferencesProvider.Values preferences;
    public final double screenDensity;
    public final Point screenSize;
    public final boolean isDebuggable;
    public final String advertisingId;
    public final boolean isLimitAdTracking;
    public final String deviceSerial;
    public final String deviceFingerprint;
    public final CharSequence deviceDescription;
    public final PackageInfo packageInfo;

    public DeviceInfoProvider(
            SharedPreferencesProvider.Values preferences,
            double screenDensity,
            Point screenSize,
            boolean isDebuggable,
            String advertisingId,
            boolean isLimitAdTracking,
            String deviceSerial,
            String deviceFingerprint,
            CharSequence deviceDescription,
            PackageInfo packageInfo
    ) {
        this.preferences = preferences;
        this.screenDensity = screenDensity;
        this.screenSize = screenSize;
        this.isDebuggable = isDebuggable;
        this.advertisingId = advertisingId;
        this.isLimitAdTracking = isLimitAdTracking;
        this.deviceSerial = deviceSerial;
        this.deviceFingerprint = deviceFingerprint;
        this.deviceDescription = deviceDescription;
        this.packageInfo = packageInfo;
    }

    @Override
    public String getBuildVariant() {
        // Capitalized build type appended to the flavor name.
        String buildType = "r".toUpperCase() + "elease";
        // The result is always the constant "productionStandardRelease".
        return "productionStandard" + buildType;
    }

    @Override
    public String getAdvertisingId() {
        return advertisingId;
    }

    @Override
    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    @Override
    public Long getExternalStorageSize() {
        Long size;
        // Both checks are needed: the long-returning StatFs methods require API 18, and an
        // unmounted volume is reported as null instead of being measured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(externalStorageDirectory.getPath());
            long blockSize = statFs.getBlockSizeLong();
            // Total bytes = block count × block size; for example, 1,000,000 blocks of 4096 bytes
            // give 4,096,000,000. The product is a long, so it does not overflow int range.
            size = statFs.getBlockCountLong() * blockSize;
        } else {
            size = null;
        }
        return size;
    }

    @Override
    public String getBrand() {
        return Build.BRAND;
    }

    @Override
    public Long getMaxMemory() {
        // maxMemory is the heap ceiling the VM may grow to, in bytes, not the device's RAM.
        return Runtime.getRuntime().maxMemory();
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getLoggerName() {
        // Reports the fully qualified name of the Logger class rather than any logger instance.
        return Logger.class.getCanonicalName();
    }

    @Override
    public int getScreenWidth() {
        return screenSize.x;
    }

    @Override
    public String getDeviceFingerprint() {
        return deviceFingerprint;
    }

    @Override
    public String getDeviceId() {
        // Reads preference key "c" and returns "unknown" when that key was never stored.
        return preferences.getString("c", "unknown");
    }

    @Override
    public String getCpuAbi() {
        return Build.CPU_ABI;
    }

    @Override
    public String getScreenResolution() {
        // Formatted as width x height, so a 1080 by 2340 point becomes "1080x2340".
        return screenSize.x + "x" + screenSize.y;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public Boolean isLimitAdTrackingEnabled() {
        return isLimitAdTracking;
    }

    @Override
    public String getDeviceDescription() {
        // Converts the CharSequence on demand and passes null through rather than returning the
        // text "null".
        if (null != deviceDescription) {
            return deviceDescription.toString();
        } else {
            return null;
        }
    }

    @Override
    public Boolean isEmulator() {
        // Heuristic that is true whenever the build fingerprint contains "generic" anywhere; the
        // match is case-sensitive.
        return Build.FINGERPRINT.contains("generic");
    }

    @Override
    public Boolean isDebuggable() {
        return isDebuggable;
    }

    @Override
    public Double getScreenDensity() {
        return screenDensity;
    }

    @Override
    public String getUserUuid() {
        // Reads preference key "f", returning "unknown" when it is absent.
        return preferences.getString("f", "unknown");
    }

    @Override
    public Long getExternalStorageFree() {
        Long free;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(externalStorageDirectory.getPath());
            long blockSize = statFs.getBlockSizeLong();
            // Uses available blocks, which count only blocks usable by applications, so the result
            // can be below the total of free blocks.
            free = statFs.getAvailableBlocksLong() * blockSize;
        } else {
            free = null;
        }
        return free;
    }

    @Override
    public String getLocale() {
        return Locale.getDefault().toString();
    }

    @Override
    public Long getInternalStorageSize() {
        Long size;
        // Unlike the external getters, there is no mount check here; only the API level decides
        // whether the result is null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            size = null;
        } else {
            File dataDirectory = Environment.getDataDirectory();
            StatFs statFs = new StatFs(dataDirectory.getPath());
            long blockSize = statFs.getBlockSizeLong();
            size = statFs.getBlockCountLong() * blockSize;
        }
        return size;
    }

    @Override
    public String getAppVersion() {
        if (null != packageInfo) {
            // versionName may itself be null in the package info, so either branch can return
            // null.
            return packageInfo.versionName;
        } else {
            return null;
        }
    }

    @Override
    public Long getInternalStorageFree() {
        Long free;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            free = null;
        } else {
            File dataDirectory = Environment.getDataDirectory();
            StatFs statFs = new StatFs(dataDirectory.getPath());
            long blockSize = statFs.getBlockSizeLong();
            free = statFs.getAvailableBlocksLong() * blockSize;
        }
        return free;
    }

    @Override
    public String getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public String getBrandName() {
        return Build.BRAND;
    }

    @Override
    public String getBootTime() {
        // Boot time = wall clock now minus milliseconds since boot; for example, now 1,000,000 ms
        // with 250,000 ms elapsed gives 750,000 ms, which is then formatted. A change to the wall
        // clock shifts the result.
        return Utils.formatDate(System.currentTimeMillis() - SystemClock.elapsedRealtime());
    }

    @Override
    public String getBuildId() {
        return Build.ID;
    }

    @Override
    public int getScreenHeight() {
        return screenSize.y;
    }

    @Override
    public Long getFreeMemory() {
        // freeMemory and totalMemory describe the current VM heap in bytes: total is what is
        // allocated now, and free is the unused part of it.
        return Runtime.getRuntime().freeMemory();
    }

    @Override
    public Long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    @Override
    public Integer getProcessorCount() {
        // Number of processors available to the VM at this moment, which can be fewer than the
        // cores present.
        return Runtime.getRuntime().availableProcessors();
    }

}
