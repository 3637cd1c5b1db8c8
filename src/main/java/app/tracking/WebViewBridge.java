/*
 * Groups WebView helpers. JsEventDispatcher only logs at debug level, so cancelled dialogs leave
 * no other trace.
 */
package app.tracking;

import android.webkit.WebView;

import java.util.Arrays;

/**
 * Script events of a WebView that the SDK reports instead of showing them.
 */
public final class WebViewBridge {

    /**
     * Reports the JS dialogs (alert, confirm, prompt) that WebJsDialogHandler cancels, under the
     * tag of the screen that shows the WebView.
     */
    public static class JsEventDispatcher {
        public final String tag;

        public JsEventDispatcher(String tag) {
            this.tag = tag;
        }

        /**
         * Static, with the dispatcher passed in as a parameter. The args are printed with
         * Arrays.toString, so a null array prints "null".
         */
        public static void reportJsDialog(JsEventDispatcher dispatcher, String dialog, WebView view, String url, Object[] args) {
            Logger.debug(dispatcher.tag, "Cancelled " + dialog + " of " + url + ": " + Arrays.toString(args));
        }
    }
}
