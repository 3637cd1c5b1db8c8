// Stand-in for Unity Ads' com.unity3d.ads.IUnityAdsListener (the ad SDK cannot be had here).
package com.unity3d.ads;

/** Hears placement readiness, ad start and finish, and errors. */
public interface IUnityAdsListener {
    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
