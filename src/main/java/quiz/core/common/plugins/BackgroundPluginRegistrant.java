/*
 * Gives a background Flutter engine the two plugins its message handler needs. The hasPlugin check
 * makes a repeated call add nothing.
 */
package quiz.core.common.plugins;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Registers the plugins the background message handler uses (stored settings and local
 * notifications) with a background engine, each once.
 */
public final class BackgroundPluginRegistrant {
    private BackgroundPluginRegistrant() {
    }

    public static void registerWith(PluginRegistry registry) {
        // The order is fixed: shared preferences first, then local notifications, as
        // ApplicationTest expects.
        for (String key : new String[] {"io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin",
                "com.dexterous.flutterlocalnotifications.FlutterLocalNotificationsPlugin"}) {
            if (!registry.hasPlugin(key)) {
                registry.registrarFor(key);
            }
        }
    }
}
