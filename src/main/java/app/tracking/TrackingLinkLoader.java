/*
 * Runnable that passes a tracking link to the page in a PrivonorActivity by running JavaScript
 * that calls document.onTrackingLinkLoaded with the link, only when that function is defined.
 */
package app.tracking;

import io.privonor.sdk.PrivonorActivity;

public class TrackingLinkLoader implements Runnable {
    public final PrivonorActivity activity;
    public final String trackingLink;

    public TrackingLinkLoader(PrivonorActivity activity, String trackingLink) {
        this.activity = activity;
        this.trackingLink = trackingLink;
    }

    @Override
    public void run() {
        StringBuilder sb = new StringBuilder();
        // The && guard skips the call when the page lacks the handler; the result reads
        // document.onTrackingLinkLoaded && document.onTrackingLinkLoaded('link');
        sb.append("document.onTrackingLinkLoaded && ");
        sb.append("document.onTrackingLinkLoaded('");
        sb.append(escapeForSingleQuotes(trackingLink));
        sb.append("');");

        activity.executeJavascript(sb.toString());
    }

    // Keeps the link inside the single-quoted script string literal.
    private static String escapeForSingleQuotes(String value) {
        // String.valueOf turns a null link into "null". Backslashes are escaped first so the
        // escapes added afterwards are not doubled.
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
