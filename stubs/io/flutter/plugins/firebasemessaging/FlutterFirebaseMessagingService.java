// Stand-in for the firebase_messaging plugin's io.flutter.plugins.firebasemessaging.FlutterFirebaseMessagingService (cannot be had here).
package io.flutter.plugins.firebasemessaging;

import io.flutter.plugin.common.PluginRegistry.PluginRegistrantCallback;

/** Keeps the callback that registers plugins with the background engine handling messages. */
public class FlutterFirebaseMessagingService {
    /**
     * Public here; the plugin's class keeps this field private.
     */
    public static PluginRegistrantCallback pluginRegistrantCallback;

    public static void setPluginRegistrant(PluginRegistrantCallback callback) {
        pluginRegistrantCallback = callback;
    }
}
