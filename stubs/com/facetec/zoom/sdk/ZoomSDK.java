// Stand-in for FaceTec's ZoomSDK (face scanning device library, not available to this build).
package com.facetec.zoom.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ZoomSDK {
    public static ZoomCustomization customization;
    /**
     * The licence the SDK is initialised with; null before and after.
     */
    public static String licenseText;

    public interface InitializeCallback {
        void onCompletion(boolean successful);
    }

    public static void setCustomization(ZoomCustomization zoomCustomization) {
        customization = zoomCustomization;
    }

    /**
     * Accepts a licence issued to this app ("appId = package") for the given device key
     * ("deviceKeyIdentifier = key") together with a PEM public key; calls back on the main thread.
     */
    public static void initializeWithLicense(Context context, String licenseText, String deviceKeyIdentifier,
                                             String publicFaceMapEncryptionKey, final InitializeCallback callback) {
        final boolean valid = licenseText.contains("appId = " + context.getPackageName() + "\n")
                && licenseText.contains("deviceKeyIdentifier = " + deviceKeyIdentifier + "\n")
                && publicFaceMapEncryptionKey.startsWith("-----BEGIN PUBLIC KEY-----");
        ZoomSDK.licenseText = valid ? licenseText : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompletion(valid);
            }
        });
    }

    public static void unload() {
        licenseText = null;
    }
}
