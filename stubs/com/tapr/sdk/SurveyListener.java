// Stand-in for the TapResearch SDK's com.tapr.sdk.SurveyListener (the survey SDK cannot be had here).
package com.tapr.sdk;

/** Hears the survey wall open and close. */
public interface SurveyListener {
    void onSurveyWallOpened();

    void onSurveyWallDismissed();
}
