/*
 * Holds one process-wide flag that defaults to true; tests assign the public field directly.
 */
package quiz.core.common.config;

/** Ad settings. */
public final class AdsConfig {
    /** Whether the ad SDKs serve test ads. */
    public static boolean testMode = true;

    private AdsConfig() {
    }

    public static boolean isTestMode() {
        return testMode;
    }
}
