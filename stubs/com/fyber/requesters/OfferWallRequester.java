// Stand-in for the Fyber SDK's com.fyber.requesters.OfferWallRequester (the ad SDK cannot be had here).
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;

/** Requests the offer wall of the started SDK; the callback answers on the main thread. */
public class OfferWallRequester {
    private final RequestCallback callback;

    private OfferWallRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }

    /** Answers the wall's intent (app id and user id as extras), or SDK_NOT_STARTED. */
    public void request(Context context) {
        Fyber fyber = Fyber.started;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fyber == null || fyber.appId == null || fyber.userId == null) {
                callback.onRequestError(RequestError.SDK_NOT_STARTED);
                return;
            }
            callback.onAdAvailable(new Intent().setClassName(context, "com.fyber.ads.ofw.OfferWallActivity")
                    .putExtra("appId", fyber.appId).putExtra("userId", fyber.userId));
        });
    }
}
