/*
 * Passes an error to the face verification callback when one is given, then unloads ZoomSDK.
 */
package privonor.sdk.client;

import com.facetec.zoom.sdk.ZoomSDK;

public class SdkErrorReporter {
    public void reportError(ProtectionManager.FaceVerificationCallback callback, Exception e) {
        if (callback != null) {
            callback.onError(e);
        }
        ZoomSDK.unload();
    }
}
