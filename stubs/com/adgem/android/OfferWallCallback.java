// Stand-in for the AdGem SDK's com.adgem.android.OfferWallCallback (the ad SDK cannot be had here).
package com.adgem.android;

/** Hears the offer wall's state, rewards and closing. */
public interface OfferWallCallback {
    int STATE_NEEDS_PLAYER = 0;
    int STATE_READY = 1;

    void onOfferWallStateChanged(int state);

    void onOfferWallReward(int deltaOfCoins);

    void onOfferWallClosed();
}
