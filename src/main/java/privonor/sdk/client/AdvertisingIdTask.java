/*
 * Looks up the Play services advertising ID and hands the callback the ID, or "errorReading" when
 * it is null or the lookup fails. The lookup blocks, so run this off the main thread.
 */
package privonor.sdk.client;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.privonor.protection.DeviceUtils;

public final class AdvertisingIdTask implements Runnable {
    public final Context context;
    public final DeviceUtils.AdvertisingIdCallback callback;

    public AdvertisingIdTask(Context context, DeviceUtils.AdvertisingIdCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo.getId() != null) {
                callback.onAdvertisingIdResult(adInfo.getId());
                return;
            } else {
                callback.onAdvertisingIdResult("errorReading");
                return;
            }
        } catch (Exception e) {
            // Also reached if the callback itself throws inside the try, which then calls it a
            // second time with "errorReading".
            callback.onAdvertisingIdResult("errorReading");
        }
    }
}
