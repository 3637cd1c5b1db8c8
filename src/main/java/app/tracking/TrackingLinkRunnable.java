package app.tracking;

import io.privonor.sdk.PrivonorActivity;

/**
 * Sends <code>onTrackingLinkLoaded</code> to the WebView.
 */
public class TrackingLinkRunnable implements Runnable {
    public final String trackingLink;
    public final PrivonorActivity activity;

    public TrackingLinkRunnable(WebBridge.JsActionListener listener, String trackingLink, PrivonorActivity activity) {
        this.trackingLink = trackingLink;
        this.activity = activity;
    }

    /**
     * Backslashes are escaped before quotes so the backslash added for each quote is not doubled,
     * e.g. a'b becomes a\'b.
     */
    @Override
    public void run() {
        // escape the link so it cannot break out of the JS string literal
        String link = this.trackingLink != null
                ? this.trackingLink.replace("\\", "\\\\").replace("'", "\\'")
                : null;
        // The && guard skips the call when the page defines no handler.
        String cmd = "document.onTrackingLinkLoaded && document.onTrackingLinkLoaded('" + link + "');";
        activity.executeJavascript(cmd);
    }
}
