package app.tracking;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracking links: the kind of action a link is loaded for, the listener told where it led, and
 * the session that follows its redirects in a WebView of its own until a market link.
 */
public final class ActionKinds {
    /** Redirects a session follows before it reports ERROR_REDIRECT_LOOP. */
    public static final int MAX_REDIRECTS = 20;
    /** Reloads of a URL that failed with a network error. */
    public static final int MAX_RETRIES = 2;
    /** Time a session may stay open before it ends. */
    public static final long TIMEOUT_MS = 15000;

    /** Runs the sessions' timeouts, on one daemon thread. */
    public static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "TrackingLinks");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static ScheduledThreadPoolExecutor getExecutor() {
        return executor;
    }

    public enum ActionType {
        /** The user clicked install: a market link is opened in the store. */
        CLICK(0),
        /** A view tracking link. */
        VIEW(1),
        /** A click made by the page itself; a market link is only reported. */
        AUTO(2);

        public final int code;

        ActionType(int code) {
            this.code = code;
        }

        public static int getCode(ActionType type) {
            return type.code;
        }
    }

    /** Told once per session: the market link or last URL on success, the failing URL on error. */
    public interface ActionListener {
        void onError(String url);

        void onSuccess(String url);
    }

    /**
     * One tracking link loaded in a WebView with WebViewErrorClient as its client. Its methods run
     * on the main thread, where the WebView calls its client.
     */
    public static final class TrackingSession {
        public final WeakReference<Context> contextRef;
        public final WeakReference<WebView> webViewRef;
        public final String url;
        public final ActionType type;
        public final ActionListener listener;
        public final List<String> actionLog = Collections.synchronizedList(new ArrayList<String>());
        public final AtomicInteger redirects = new AtomicInteger();
        public final AtomicInteger retries = new AtomicInteger();
        public final AtomicBoolean finished = new AtomicBoolean();
        /** Set once the session loads a URL itself; AUTO and VIEW links redirect on their own until then. */
        public volatile boolean loadRequested;
        public ScheduledFuture<?> timeout;

        public TrackingSession(Context context, WebView webView, String url, ActionType type, ActionListener listener) {
            this.contextRef = new WeakReference<>(context);
            this.webViewRef = new WeakReference<>(webView);
            this.url = url;
            this.type = type;
            this.listener = listener;
        }

        /** Loads the link and starts the timeout. */
        public void start() {
            WebView webView = webViewRef.get();
            webView.setWebViewClient(new WebViewErrorClient(this, webView));
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            timeout = executor.schedule(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onTimeout();
                        }
                    });
                }
            }, TIMEOUT_MS, TimeUnit.MILLISECONDS);
            webView.loadUrl(url);
        }

        /**
         * A session still open when its time is up: an AUTO or VIEW link has loaded its last page,
         * a CLICK never reached a market link.
         */
        public void onTimeout() {
            WebView webView = webViewRef.get();
            String current = webView != null && webView.getUrl() != null ? webView.getUrl() : url;
            logAction(this, "timeout", webView, current, new Object[0]);
            end(this, type != ActionType.CLICK, current);
        }

        public static void logAction(TrackingSession session, String action, WebView view, String url, Object[] args) {
            String entry = action + " " + url + " " + Arrays.toString(args);
            session.actionLog.add(entry);
            Logger.debug("TLL2", entry);
        }

        /**
         * A market link ends the session: a CLICK opens it in the store, and the listener hears it
         * as success. Any other URL is loaded as the next redirect.
         */
        public static void handleUrl(TrackingSession session, String url) {
            logAction(session, "handleUrl", session.webViewRef.get(), url, new Object[]{session.redirects.get()});
            if (session.finished.get()) {
                return;
            }
            Uri uri = Uri.parse(url);
            if ("market".equals(uri.getScheme()) || "play.google.com".equals(uri.getHost())) {
                Context context = session.contextRef.get();
                if (session.type == ActionType.CLICK && context != null) {
                    UsageCollector.Utils.openPlayStore(context, url);
                }
                end(session, true, url);
                return;
            }
            if (session.redirects.incrementAndGet() > MAX_REDIRECTS) {
                reportError(session, WebViewClient.ERROR_REDIRECT_LOOP, url);
                return;
            }
            load(session, url);
        }

        /** Network errors reload the URL up to MAX_RETRIES times; other errors end the session. */
        public static void reportError(TrackingSession session, int errorCode, String url) {
            logAction(session, "reportError", session.webViewRef.get(), url, new Object[]{errorCode});
            if (session.finished.get()) {
                return;
            }
            boolean networkError = errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_CONNECT
                    || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_IO;
            if (networkError && url != null && session.retries.get() < MAX_RETRIES) {
                session.retries.incrementAndGet();
                load(session, url);
                return;
            }
            end(session, false, url);
        }

        public static void load(TrackingSession session, String url) {
            session.loadRequested = true;
            WebView webView = session.webViewRef.get();
            if (webView != null) {
                webView.loadUrl(url);
            }
        }

        /** Ends the session once: tells the listener and releases the WebView after the current callback. */
        public static void end(final TrackingSession session, boolean success, String url) {
            if (!session.finished.compareAndSet(false, true)) {
                return;
            }
            if (session.timeout != null) {
                session.timeout.cancel(false);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    release(session);
                }
            });
            if (success) {
                session.listener.onSuccess(url);
            } else {
                session.listener.onError(url);
            }
        }

        /** Stops the session without telling the listener, and destroys its WebView. */
        public static void release(TrackingSession session) {
            session.finished.set(true);
            if (session.timeout != null) {
                session.timeout.cancel(false);
            }
            WebView webView = session.webViewRef.get();
            session.webViewRef.clear();
            if (webView != null) {
                webView.stopLoading();
                webView.destroy();
            }
        }

        public static WeakReference<WebView> getWebViewRef(TrackingSession session) {
            return session.webViewRef;
        }

        public static ActionType getType(TrackingSession session) {
            return session.type;
        }

        public static AtomicInteger getRetries(TrackingSession session) {
            return session.retries;
        }

        public static List<String> getActionLog(TrackingSession session) {
            return session.actionLog;
        }

        public static AtomicInteger getRedirects(TrackingSession session) {
            return session.redirects;
        }

        public static boolean isLoadRequested(TrackingSession session) {
            return session.loadRequested;
        }
    }
}
