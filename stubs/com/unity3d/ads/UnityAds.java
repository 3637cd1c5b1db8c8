// Stand-in for Unity Ads' com.unity3d.ads.UnityAds (the ad SDK cannot be had here).
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Test ads only (no ad network is reachable here): initialising outside test mode fails. A loaded
 * placement is ready until shown once; showing plays the ad to its end. Listeners hear each event
 * on the main thread, after the call that caused it.
 */
public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    /**
     * Only three of Unity Ads' error kinds exist here.
     */
    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, SHOW_ERROR }

    private static final Set<IUnityAdsListener> listeners = new LinkedHashSet<>();
    private static final Set<String> ready = new HashSet<>();
    private static boolean initialized;

    private UnityAds() {
    }

    public static void addListener(IUnityAdsListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(IUnityAdsListener listener) {
        listeners.remove(listener);
    }

    /** Starts a game session with no placement loaded; placements load one by one on request. */
    public static void initialize(Activity activity, String gameId, boolean testMode, boolean enablePerPlacementLoad) {
        ready.clear();
        // enablePerPlacementLoad is ignored, so placements load only through load; Unity Ads with
        // false loads them all by itself.
        initialized = testMode && gameId != null && !gameId.isEmpty();
        if (!initialized) {
            post(l -> l.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "only test ads of a game id are served here"));
        }
    }

    public static void load(String placementId) {
        if (!initialized) {
            post(l -> l.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "load " + placementId + ": not initialized"));
            return;
        }
        ready.add(placementId);
        post(l -> l.onUnityAdsReady(placementId));
    }

    public static boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    public static void show(Activity activity, String placementId) {
        if (!ready.remove(placementId)) {
            post(l -> l.onUnityAdsError(UnityAdsError.SHOW_ERROR, "show " + placementId + ": not ready"));
            return;
        }
        post(l -> {
            l.onUnityAdsStart(placementId);
            l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        });
    }

    private static void post(Consumer<IUnityAdsListener> event) {
        List<IUnityAdsListener> current = new ArrayList<>(listeners);
        new Handler(Looper.getMainLooper()).post(() -> current.forEach(event));
    }
}
