// Stand-in for the TapResearch SDK's com.tapr.sdk.TRPlacement (the survey SDK cannot be had here).
package com.tapr.sdk;

import android.os.Handler;
import android.os.Looper;

/** A survey placement: code -1 when the SDK was not ready; its wall can be shown once. */
public class TRPlacement {
    public static final int PLACEMENT_CODE_SDK_NOT_READY = -1;

    public final String placementIdentifier;
    private final int placementCode;
    private boolean surveyWallAvailable;

    TRPlacement(String placementIdentifier, int placementCode, boolean surveyWallAvailable) {
        this.placementIdentifier = placementIdentifier;
        this.placementCode = placementCode;
        this.surveyWallAvailable = surveyWallAvailable;
    }

    public int getPlacementCode() {
        return placementCode;
    }

    public boolean isSurveyWallAvailable() {
        return surveyWallAvailable;
    }

    /** Opens the wall; with no one here to take surveys it is then dismissed, and it is spent. */
    public void showSurveyWall(SurveyListener listener) {
        surveyWallAvailable = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onSurveyWallOpened();
            listener.onSurveyWallDismissed();
        });
    }
}
