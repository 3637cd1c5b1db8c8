/*
 * Offerwall Activity with three parts of state: the loading view and WebView, the ready receiver
 * with its timeout timer, and the tracking sessions the page opens. onCreate clears flag "ba",
 * registers the receiver and starts the timer; whichever of the receiver or OfferwallTimeoutTask
 * comes first shows the page. The page calls back through WebBridge into the public methods here,
 * for tracking links, server-to-server clicks and views, close and refresh, and these post WebView
 * work to the main thread. onDestroy undoes all of it, tolerating a receiver already removed.
 */
package io.privonor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.tracking.ActionKinds;
import app.tracking.ClickLinkInfo;
import app.tracking.Logger;
import app.tracking.OfferwallTimeoutTask;
import app.tracking.OutcomeCallback;
import app.tracking.PartnerApp;
import app.tracking.R;
import app.tracking.TrackingLinkLoader;
import app.tracking.UsageCollector;
import app.tracking.WebBridge;
import app.tracking.WebJsDialogHandler;
import app.tracking.WebViewBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * The offerwall screen: a loading view, then a WebView showing the page of the installed bundle
 * (index.html in UsageCollector.Utils.getBundleDirectory) with WebBridge as its script interface
 * "PrivonorJSI". The bundle is loaded when the ready broadcast comes, or by OfferwallTimeoutTask
 * when it has not come (flag "ba" unset) within loadingTimeoutMillis.
 */
public class PrivonorActivity extends Activity {
    /** How long the loading view waits for the ready broadcast. */
    public static long loadingTimeoutMillis = 3000;
    /** Sent within the app when the offerwall may be shown at once. */
    public static final String ACTION_OFFERWALL_READY = "io.privonor.sdk.OFFERWALL_READY";
    /** Sent to the app's own package when the page closed the offerwall. */
    public static final String ACTION_OFFERWALL_CLOSED = "io.privonor.sdk.OFFERWALL_CLOSED";

    /** The WebView of the offerwall page. */
    public WebView webView;
    /**
     * Hidden, with the WebView shown, once the ready broadcast arrives.
     */
    public View loadingView;
    public Timer timer;
    public BroadcastReceiver readyReceiver;
    /**
     * Every started session stays here until onDestroy releases it.
     */
    public final List<ActionKinds.TrackingSession> trackingSessions = new ArrayList<>();

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold both privonor_loading and privonor_webview.
        setContentView(R.layout.privonor_activity);
        loadingView = findViewById(R.id.privonor_loading);
        webView = findViewById(R.id.privonor_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File access is needed because the page is loaded from a file URI.
        settings.setAllowFileAccess(true);
        // The bridge gets this activity so that page calls reach the public methods below.
        webView.addJavascriptInterface(new WebBridge(this, getApplicationContext()), "PrivonorJSI");
        webView.setWebChromeClient(new WebJsDialogHandler(new WebViewBridge.JsEventDispatcher("PrivonorActivity")));

        SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
        // Reset for this screen, so the timeout task sees that the broadcast has not come; the
        // receiver sets it to true.
        editor.putBoolean("ba", false);
        editor.apply(this);
        readyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
                // The flag is written before the timer is cancelled, since cancel does not stop a
                // timeout task that is already running.
                editor.putBoolean("ba", true);
                editor.apply(context);
                timer.cancel();
                // Unregisters itself so a second broadcast does not reload the page; onDestroy
                // then catches the IllegalArgumentException.
                unregisterReceiver(this);
                loadingView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                try {
                    // A receiver registered without a handler runs on the main thread, so the
                    // WebView can be used here.
                    loadBundle(PrivonorActivity.this, getApplicationContext());
                } catch (PrivonorException e) {
                    Logger.error("PrivonorActivity", "Exception while loading web bundle", e);
                    // Without a bundle the screen closes.
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_OFFERWALL_READY);
        // Not exported, so only the app's own broadcasts reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(readyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(readyReceiver, filter);
        }
        timer = new Timer();
        // The timer thread runs OfferwallTimeoutTask once after loadingTimeoutMillis, 3000 ms
        // unless changed.
        timer.schedule(new OfferwallTimeoutTask(this, getApplicationContext()), loadingTimeoutMillis);
    }

    @Override
    protected void onDestroy() {
        // Cancelling a timer twice is harmless, so this also covers the case where the receiver
        // already cancelled it.
        timer.cancel();
        try {
            unregisterReceiver(readyReceiver);
        } catch (IllegalArgumentException e) {
            // already unregistered when the bundle was loaded
        }
        for (ActionKinds.TrackingSession session : trackingSessions) {
            ActionKinds.TrackingSession.release(session);
        }
        // The WebView is destroyed after the sessions are released and before super.onDestroy.
        webView.destroy();
        super.onDestroy();
    }

    /** The loading view. */
    public static View getLoadingView(PrivonorActivity activity) {
        // Static accessors that give outside code the activity's fields.
        return activity.loadingView;
    }

    /** The receiver of the ready broadcast, registered while the loading view shows. */
    public static BroadcastReceiver getReadyReceiver(PrivonorActivity activity) {
        return activity.readyReceiver;
    }

    /** The timer of the loading timeout. */
    public static Timer getTimer(PrivonorActivity activity) {
        return activity.timer;
    }

    /** Loads the installed bundle's index.html into the page's WebView. */
    public static void loadBundle(PrivonorActivity activity, Context context) throws PrivonorException {
        File page = new File(UsageCollector.Utils.getBundleDirectory(context), "index.html");
        if (!page.exists()) {
            throw new PrivonorException("No offerwall bundle installed");
        }
        activity.webView.loadUrl(Uri.fromFile(page).toString());
    }

    /** Runs script in the page; called on the main thread. */
    public void executeJavascript(String script) {
        // The callback is null, so the script's result is discarded; evaluateJavascript must run
        // on the main thread.
        webView.evaluateJavascript(script, null);
    }

    /**
     * Loads a tracking link in a WebView of its own (on the main thread); the listener hears the
     * market link it led to or the URL that failed.
     */
    public void loadTrackingLink(final String url, final String packageName, final String targetingGroupUuid, final String clickUuid, final String viewUuid, final ActionKinds.ActionType type, final ActionKinds.ActionListener listener) {
        runOnUiThread(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void run() {
                // Each link gets a new WebView with JavaScript on, separate from the page's
                // WebView.
                WebView webView = new WebView(PrivonorActivity.this);
                webView.getSettings().setJavaScriptEnabled(true);
                ActionKinds.TrackingSession session = new ActionKinds.TrackingSession(PrivonorActivity.this, webView, url, type, listener);
                ActionKinds.TrackingSession.logAction(session, "start", webView, url, new Object[]{packageName, targetingGroupUuid, clickUuid, viewUuid});
                // Added before start, so onDestroy releases the session even if start throws.
                trackingSessions.add(session);
                session.start();
            }
        });
    }

    /**
     * Reports the click to the backend; the market link it answers is opened in the store and
     * handed to the page, and its click UUID stored with the partner app.
     */
    public void trackS2sClick(final String packageName, String trackingLink, String clickUuid) {
        // May be null for an unknown package; then the creative set and targeting group are sent
        // as null and no click UUID is stored. clickUuid is only logged.
        final PartnerApp app = UsageCollector.Utils.getPartnerApp(this, packageName);
        Logger.debug("PrivonorActivity", "S2S click for " + packageName + ", clickUUID = " + clickUuid);
        try {
            UsageCollector.Utils.sendS2sClickWithCallback(getApplicationContext(), trackingLink,
                    app != null ? app.getCreativeSetUuid() : null, app != null ? app.getTargetingGroupUuid() : null,
                    new OutcomeCallback<ClickLinkInfo>() {
                        @Override
                        public void onSuccess(ClickLinkInfo info) {
                            // The click UUID the backend returned replaces the partner app's
                            // stored one.
                            if (app != null) {
                                app.setClickUuid(info.getClickUuid());
                                UsageCollector.Utils.insertPartnerApp(getApplicationContext(), app);
                            }
                            UsageCollector.Utils.openPlayStore(PrivonorActivity.this, info.getMarketLink());
                            // The page gets the market link on the main thread, since onSuccess
                            // may run on another thread.
                            runOnUiThread(new TrackingLinkLoader(PrivonorActivity.this, info.getMarketLink()));
                        }

                        @Override
                        public void onError(Exception e) {
                            // Failures are only logged, and the page gets no answer.
                            Logger.error("PrivonorActivity", "S2S click for " + packageName + " failed", e);
                        }
                    });
        } catch (Exception e) {
            Logger.error("PrivonorActivity", "Could not send S2S click for " + packageName, e);
        }
    }

    /** Reports the view to the backend. */
    public void trackS2sView(String packageName, String trackingLink, String viewUuid) {
        PartnerApp app = UsageCollector.Utils.getPartnerApp(this, packageName);
        Logger.debug("PrivonorActivity", "S2S view for " + packageName + ", viewUUID = " + viewUuid);
        try {
            // Sent through sendS2sClick without a callback; viewUuid is only logged.
            UsageCollector.Utils.sendS2sClick(getApplicationContext(), trackingLink,
                    app != null ? app.getCreativeSetUuid() : null, app != null ? app.getTargetingGroupUuid() : null);
        } catch (Exception e) {
            Logger.error("PrivonorActivity", "Could not send S2S view for " + packageName, e);
        }
    }

    /** Tells the app that the offerwall was closed. */
    public void notifyOfferwallClosed() {
        // setPackage limits the broadcast to the app's own receivers.
        sendBroadcast(new Intent(ACTION_OFFERWALL_CLOSED).setPackage(getPackageName()));
    }

    /** Reloads the page once the installed partner apps were refreshed. */
    public void onOfferwallRefresh() {
        // Posted to the main thread because callers may be on another thread and the WebView must
        // be used on its own.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.reload();
            }
        });
    }
}
