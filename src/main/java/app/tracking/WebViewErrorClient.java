package app.tracking;

import android.annotation.TargetApi;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.security.NetworkSecurityPolicy;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.tracking.UsageCollector.Utils;

/**
 * Routes every main-frame WebView failure callback through the four-argument onReceivedError, so
 * logging, scheme fallbacks and error reporting happen in one place.
 */
public class WebViewErrorClient extends WebViewClient {

    public final ActionKinds.TrackingSession tracker;
    public final WebView webView;

    public WebViewErrorClient(ActionKinds.TrackingSession trackingSession, WebView webView) {
        tracker = trackingSession;
        this.webView = webView;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP error responses of the main frame are handled like load errors, with the HTTP status
        // code taking the place of the WebView error code.
        if (request.isForMainFrame()) {
            onReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Logged before any handling, so the action log records the failure even when a fallback
        // below takes over.
        ActionKinds.TrackingSession.logAction(tracker, "onReceivedError", view, failingUrl, new Object[]{description, errorCode});
        try {
            final Uri uri = Uri.parse(failingUrl);
            final String scheme = uri.getScheme();

            // A market link the WebView cannot load goes to the tracking session and is not
            // reported as an error.
            if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME && "market".equals(scheme)) {
                ActionKinds.TrackingSession.handleUrl(tracker, failingUrl);
                return;
            }

            if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME && "intent".equals(scheme)) {
                // An intent:// link may carry a fallback URL in its fragment
                String[] parts = uri.getFragment().split(";");
                // A URL with no fragment makes getFragment return null; the exception is caught
                // below and no error is reported.
                for (String part : parts) {
                    if (part.startsWith("S.browser_fallback_url=")) {
                        // 23 is the length of "S.browser_fallback_url=", so the substring is the
                        // fallback URL alone. If no part matches, the error is reported below. An
                        // AUTO or VIEW link that the session has not loaded yet loads it here.
                        String fallbackUrl = part.substring(23);
                        if (!shouldOverrideUrlLoading(view, fallbackUrl)) {
                            view.loadUrl(fallbackUrl);
                        }
                        return;
                    }
                }
            } else if (errorCode == ERROR_UNKNOWN &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    "http".equals(scheme) &&
                    !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(uri.getHost())) {
                // Cleartext traffic to this host is not permitted: retry over https
                final String fixedUrl = uri.buildUpon().scheme("https").toString();
                Logger.debug("TLL2", "Replaced http with https link due to cleartext traffic; now: " + fixedUrl);
                // The retry goes through shouldOverrideUrlLoading so it gets the same action-type
                // checks as a normal navigation; a URL it leaves to the WebView is loaded here. The
                // return keeps the original failure from being reported.
                if (!shouldOverrideUrlLoading(view, fixedUrl)) {
                    view.loadUrl(fixedUrl);
                }
                return;
            }

            // Reached for every error that no fallback handled.
            ActionKinds.TrackingSession.reportError(tracker, errorCode, failingUrl);

        } catch (Exception e) {
            // Failures while parsing or handling are logged and swallowed, so this callback never
            // throws into the WebView.
            Logger.logException("Pokemon", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // API 23+ variant, delegated with the same argument mapping for the main frame only.
        if (request.isForMainFrame()) {
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The load is refused, and SSL errors are reported as a failed handshake, with the
        // SslError text as the description.
        handler.cancel();
        onReceivedError(view, ERROR_FAILED_SSL_HANDSHAKE, error.toString(), error.getUrl());
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Logged first so this event appears in the ActionLog captured in the report below.
        ActionKinds.TrackingSession.logAction(tracker, "onRenderProcessGone", view, view.getUrl(),
                new Object[]{detail.didCrash(), detail.rendererPriorityAtExit()});
        try {
            ErrorReport report = ErrorReport.create("webview");
            report.setMessage("WebView crash because render process is gone");
            report.putInt("RendererPriority", detail.rendererPriorityAtExit());
            report.putBoolean("DidCrash", detail.didCrash());
            // Records whether the session still holds a WebView and whether this client's instance
            // is the one the callback passed in.
            report.putBoolean("WebViewIsNull", ActionKinds.TrackingSession.getWebViewRef(tracker).get() == null);
            report.putBoolean("WebViewInstancesEqual", webView == view);
            report.putString("ChromeVersion", Utils.getChromeVersion(view.getContext()));
            report.putString("Component", "TLL");
            report.putInt("Type", ActionKinds.ActionType.getCode(ActionKinds.TrackingSession.getType(tracker)));
            report.putInt("Retries", ActionKinds.TrackingSession.getRetries(tracker).get());
            report.putString("ActionLog", ActionKinds.TrackingSession.getActionLog(tracker).toString());
            report.putInt("Redirects", ActionKinds.TrackingSession.getRedirects(tracker).get());
            report.putString("Queue", ActionKinds.getExecutor().getQueue().toString());
            report.setPriority(ErrorReport.ErrorPriority.HIGH);
            report.send();
            String url = view.getUrl();
            // Separate codes distinguish a renderer crash from the system killing the renderer.
            if (detail.didCrash()) {
                ActionKinds.TrackingSession.reportError(tracker, 181472784, url);
            } else {
                ActionKinds.TrackingSession.reportError(tracker, 181472785, url);
            }
            // Returning true tells the WebView the loss was handled, so the app process is not
            // terminated.
            ActionKinds.TrackingSession.release(tracker);
            return true;
        } catch (Exception e) {
            Logger.logException("Pokemon", e);
            // If reporting fails, false lets the system terminate the app as it would without this
            // override.
            return false;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request variant funnels into the string variant.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ActionKinds.TrackingSession.logAction(tracker, "shouldOverrideUrlLoading", view, url, new Object[0]);
        try {
            // For AUTO and VIEW actions the WebView may load the URL itself
            if ((ActionKinds.TrackingSession.getType(tracker) == ActionKinds.ActionType.AUTO ||
                    ActionKinds.TrackingSession.getType(tracker) == ActionKinds.ActionType.VIEW) && !ActionKinds.TrackingSession.isLoadRequested(tracker)) {
                // The WebView loads the URL itself only until a load has been requested.
                return false;
            }

            final Uri uri = Uri.parse(url);

            // Cleartext traffic to this host is not permitted: switch to https
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    "http".equals(uri.getScheme()) &&
                    !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(uri.getHost())) {
                // Only the scheme changes; host, path, query and fragment are kept.
                url = uri.buildUpon().scheme("https").toString();
                Logger.debug("TLL2", "Replaced http with https link due to cleartext traffic; now: " + url);
            }

            // Every other URL goes to the tracking session instead of being loaded by the WebView.
            ActionKinds.TrackingSession.handleUrl(tracker, url);
        } catch (Exception e) {
            Logger.logException("Pokemon", e);
        }

        // Returns true even when handling threw, so the WebView never loads a URL itself past this
        // point.
        return true;
    }

}
