/*
 * Intercepts JavaScript alert, confirm and prompt calls from a WebView and forwards the dialog
 * kind, view, URL and arguments to the bridge. Each dialog is then cancelled so no native dialog
 * appears.
 */
package app.tracking;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebChromeClient that cancels all JS dialogs and reports them to the bridge.
 */
public class WebJsDialogHandler extends WebChromeClient {
    public final WebViewBridge.JsEventDispatcher bridge;

    public WebJsDialogHandler(WebViewBridge.JsEventDispatcher bridge) {
        this.bridge = bridge;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        WebViewBridge.JsEventDispatcher.reportJsDialog(bridge, "onJsAlert", view, url, new Object[]{message});
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        WebViewBridge.JsEventDispatcher.reportJsDialog(bridge, "onJsConfirm", view, url, new Object[]{message});
        // Returning true after cancel tells WebView the dialog was handled; the page sees confirm
        // return false.
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // A prompt also passes its default value as a second argument, and after cancellation the
        // page's prompt call returns null.
        WebViewBridge.JsEventDispatcher.reportJsDialog(bridge, "onJsPrompt", view, url, new Object[]{message, defaultValue});
        result.cancel();
        return true;
    }
}
