/*
 * Drives the tracking sessions the offerwall screen opens for links the page hands to the bridge.
 * Before each test it registers an activity that accepts market: links, initialises the SDK, opens
 * the offerwall and saves one partner campaign through the bridge. Each test takes a session's own
 * WebView and calls its WebViewClient as the engine would. It then checks what that WebView loaded
 * next, which activity was started, and what JavaScript the offerwall's WebView evaluated to
 * report where the link ended. The main looper is idled before that last check, because the report
 * only appears once queued main-thread work has run.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.security.NetworkSecurityPolicy;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.privonor.sdk.OfferwallTestBase;
import io.privonor.sdk.PrivonorActivity;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import testsupport.Wait;

/**
 * Tracking links the page hands to the bridge. The WebViews here load nothing, so each test plays
 * the engine: it calls the session's client as a WebView does for a redirect or a failed load.
 */
public class TrackingLinksTest extends OfferwallTestBase {
    static final String GAME = "com.partner.game";
    static final String MARKET = "market://details?id=" + GAME;

    PrivonorActivity activity;
    WebBridge js;

    @Before
    public void openOfferwall() throws Exception {
        // the store, which opens market links
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        // Adds an activity with a VIEW filter for the market scheme and the default category, so a
        // market: intent resolves on the shadow package manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        init();
        activity = open();
        js = WebBridgeTest.bridge(activity);
        // The saved campaign gives GAME the creative set cs-1 and targeting group tg-1. Later
        // checks read these back from the action log and the S2S request.
        js.savePartnerAppsToDatabase(new JSONArray().put(new JSONObject().put("PackageName", GAME)
                .put("CreativeSetUUID", "cs-1").put("TargetingGroupUUID", "tg-1")).toString());
    }

    @Test
    public void installClickFollowsRedirectsToTheStoreAndTellsThePage() {
        // The click is registered before onClickInstall, so the session's first action log entry
        // ends with the package, tg-1, click-1 and view-1.
        js.registerPartnerAppInstallClick(GAME, 1234L, "click-1", "view-1");
        js.onClickInstall("http://ads.example/click?c=1", GAME);
        ActionKinds.TrackingSession session = activity.trackingSessions.get(0);
        WebView view = session.webViewRef.get();
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertEquals("http://ads.example/click?c=1", shadowOf(view).getLastLoadedUrl());
        assertTrue(session.actionLog.get(0).endsWith("[com.partner.game, tg-1, click-1, view-1]"));
        // For a bridge-started install click the client returns true and loads the next hop
        // itself, so every redirect passes through the session.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://tracker.example/r/2"));
        assertEquals("http://tracker.example/r/2", shadowOf(view).getLastLoadedUrl());
        // A market link is not loaded. It starts the store activity with that link, is reported to
        // the page, and then the session's WebView is destroyed.
        assertTrue(client.shouldOverrideUrlLoading(view, MARKET));
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loaded(MARKET), shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void serverToServerClickAndView() throws Exception {
        // The backend's click endpoint answers with a market link. Once the page is told about it,
        // the click's creative set, the started store activity and a new click UUID can be
        // checked.
        js.trackS2SClick(GAME, backend.url + "/s2s/click/" + GAME, "click-0");
        Wait.until(() -> loaded(MARKET).equals(shadowOf(activity.webView).getLastEvaluatedJavascript()));
        assertEquals("cs-1", backend.s2sClicks.get(0).getString("CreativeSetUUID"));
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
        String clickUuid = UsageCollector.Utils.getPartnerApp(app, GAME).getClickUuid();
        // 36 characters is the length of a UUID in its usual hyphenated text form.
        assertEquals(36, clickUuid.length());
        js.trackS2SView(GAME, backend.url + "/s2s/view/" + GAME, "view-1");
        Wait.until(() -> backend.s2sViews.size() == 1);
        assertEquals(GAME, backend.s2sViews.get(0).getString("PackageName"));
        // an answer without a market link is reported, and changes and opens nothing
        js.trackS2SClick(GAME, backend.url + "/s2s/view/" + GAME, "click-2");
        Wait.until(() -> !backend.errorReports.isEmpty());
        assertEquals("bad Response", backend.errorReports.get(0).getString("Message"));
        assertEquals(clickUuid, UsageCollector.Utils.getPartnerApp(app, GAME).getClickUuid());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sessionsEndOnMarketLinksErrorsAndLoops() {
        // a page-made click: the WebView follows its redirects itself, a market link is only reported
        js.executeAutoClickWithAppID("http://ads.example/auto", GAME);
        WebView view = activity.trackingSessions.get(0).webViewRef.get();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // For a page-made auto click the client returns false, so the WebView follows the redirect
        // without the session loading it.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://tracker.example/auto/2"));
        // a failed image leaves the page's session open
        client.onReceivedHttpError(view, request("http://tracker.example/pixel.png", false),
                new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        client.onReceivedError(view, request("http://tracker.example/pixel.gif", false), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_FILE_NOT_FOUND;
            }

            public CharSequence getDescription() {
                return "net::ERR_FILE_NOT_FOUND";
            }
        });
        assertFalse(activity.trackingSessions.get(0).finished.get());
        // the WebView itself loads a cleartext link's https form and an intent link's fallback
        NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(false);
        client.onReceivedError(view, WebViewClient.ERROR_UNKNOWN, "net::ERR_CLEARTEXT_NOT_PERMITTED", "http://tracker.example/auto/3");
        NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(true);
        assertEquals("https://tracker.example/auto/3", shadowOf(view).getLastLoadedUrl());
        // The fallback URL is percent-encoded inside the intent link, and the assertion below
        // expects its decoded form.
        client.onReceivedError(view, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported",
                "intent://details#Intent;scheme=market;S.browser_fallback_url=http%3A%2F%2Ftracker.example%2Ffallback;end");
        assertEquals("http://tracker.example/fallback", shadowOf(view).getLastLoadedUrl());
        // In this auto-click session a market link only ends the session and is reported to the
        // page. The null check below shows that no store activity is started.
        client.onReceivedError(view, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported", MARKET);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loaded(MARKET), shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a view link whose host fails: two reloads, then the failing URL goes to the page
        js.loadViewTrackingLink("http://down.example/view", GAME);
        ActionKinds.TrackingSession session = activity.trackingSessions.get(1);
        view = session.webViewRef.get();
        client = shadowOf(view).getWebViewClient();
        // Three failures of the same URL: the first two are retried, so retries reaches 2, and the
        // third ends the session and reports the failing URL.
        for (int i = 0; i < 3; i++) {
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "http://down.example/view");
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, session.retries.get());
        assertEquals(loaded("http://down.example/view"), shadowOf(activity.webView).getLastEvaluatedJavascript());

        // an intent link falls back to its browser URL (the first redirect); a click that only
        // redirects ends as a loop at the 21st
        js.onClickInstall("http://ads.example/loop", GAME, "tg-1", "click-3", "view-3");
        session = activity.trackingSessions.get(2);
        view = session.webViewRef.get();
        client = shadowOf(view).getWebViewClient();
        client.onReceivedError(view, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported",
                "intent://details#Intent;scheme=market;S.browser_fallback_url=http%3A%2F%2Fads.example%2Ffallback;end");
        assertEquals("http://ads.example/fallback", shadowOf(view).getLastLoadedUrl());
        // The intent fallback counts as hop one, so loop/1 to loop/20 are hops two to twenty-one.
        // The session ends there and reports loop/20, the last URL it reached, as the assertion
        // below expects.
        for (int i = 1; i <= ActionKinds.MAX_REDIRECTS; i++) {
            client.shouldOverrideUrlLoading(view, "http://ads.example/loop/" + i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.finished.get());
        assertEquals(loaded("http://ads.example/loop/20"), shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a click still short of a market link when its time is up reports the page it reached
        js.onClickInstall("http://ads.example/slow", GAME, "tg-1", "click-4", "view-4");
        session = activity.trackingSessions.get(3);
        view = session.webViewRef.get();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://ads.example/slow/2");
        // The timeout is triggered directly instead of waited for. The session reports the last
        // URL it reached (slow/2), and the check after it shows that its timeout future ends up
        // cancelled.
        session.onTimeout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loaded("http://ads.example/slow/2"), shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertTrue(session.timeout.isCancelled());

        // a certificate error is refused and ends the session
        js.loadViewTrackingLink("https://badcert.example/view", GAME);
        view = activity.trackingSessions.get(4).webViewRef.get();
        // The handler is built directly, so the shadow can show whether the client called cancel
        // on it. Cancelling refuses the page and also ends the session.
        SslErrorHandler handler = new SslErrorHandler();
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://badcert.example/view"));
        assertTrue(shadowOf(handler).wasCancelCalled());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loaded("https://badcert.example/view"), shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    /**
     * Builds a GET request with no headers, no gesture and no redirect; only the URL and the
     * main-frame flag vary between calls.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    static String loaded(String url) {
        return "document.onTrackingLinkLoaded && document.onTrackingLinkLoaded('" + url + "');";
    }
}
