// Stand-in for the TapResearch SDK's com.tapr.sdk.PlacementListener (the survey SDK cannot be had here).
package com.tapr.sdk;

/** Receives a requested placement. */
public interface PlacementListener {
    void onPlacementReady(TRPlacement placement);
}
