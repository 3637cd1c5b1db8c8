// Stand-in for the TapResearch SDK's com.tapr.sdk.TapResearch (the survey SDK cannot be had here).
package com.tapr.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/** The survey SDK: configured with an app token, then placements are requested for a user. */
public class TapResearch {
    private static final TapResearch instance = new TapResearch();

    public String apiToken;
    public String userIdentifier;

    public static void configure(String apiToken, Application application) {
        // The application is ignored here, though TapResearch's configure sets up the SDK with it.
        instance.apiToken = apiToken;
    }

    public static TapResearch getInstance() {
        return instance;
    }

    public void setUniqueUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    /**
     * Answers on the main thread: code -1 without a token or a user, else a placement (code 0)
     * whose wall is available when it has an identifier.
     */
    public void initPlacement(String placementIdentifier, PlacementListener listener) {
        boolean ready = apiToken != null && !apiToken.isEmpty() && userIdentifier != null;
        TRPlacement placement = new TRPlacement(placementIdentifier,
                ready ? 0 : TRPlacement.PLACEMENT_CODE_SDK_NOT_READY,
                ready && placementIdentifier != null && !placementIdentifier.isEmpty());
        new Handler(Looper.getMainLooper()).post(() -> listener.onPlacementReady(placement));
    }
}
