/*
 * Supplies fixed TapResearch identifiers; the application test expects the app id as TapResearch's
 * apiToken.
 */
package quiz.core.common.config;

/** The app's service keys. */
public final class AppStrings {
    private AppStrings() {
    }

    public static String getTapResearchAppId() {
        return "YOUR_TAPRESEARCH_APP_ID";
    }

    public static String getTapResearchPlacementId() {
        return "YOUR_TAPRESEARCH_PLACEMENT_ID";
    }
}
