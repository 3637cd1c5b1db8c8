package app.core.network;

/**
 * The device facts that go with the SDK's remote log lines. Boxed types are null when a value is
 * not available.
 */
public interface DeviceInfo {
    String getBuildVariant();

    String getAdvertisingId();

    String getTimeZone();

    Long getExternalStorageSize();

    String getBrand();

    Long getMaxMemory();

    String getModel();

    String getLoggerName();

    int getScreenWidth();

    String getDeviceFingerprint();

    String getDeviceId();

    String getCpuAbi();

    String getScreenResolution();

    String getDeviceModel();

    Boolean isLimitAdTrackingEnabled();

    String getDeviceDescription();

    Boolean isEmulator();

    Boolean isDebuggable();

    Double getScreenDensity();

    String getUserUuid();

    Long getExternalStorageFree();

    String getLocale();

    Long getInternalStorageSize();

    String getAppVersion();

    Long getInternalStorageFree();

    String getDeviceSerial();

    String getBrandName();

    String getBootTime();

    String getBuildId();

    int getScreenHeight();

    Long getFreeMemory();

    Long getTotalMemory();

    Integer getProcessorCount();
}
