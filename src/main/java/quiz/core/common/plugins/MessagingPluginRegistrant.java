/*
 * Registers one plugin with a background Flutter engine; the hasPlugin check means a repeated call
 * adds no second registrar.
 */
package quiz.core.common.plugins;

import io.flutter.plugin.common.PluginRegistry;

/** Registers the Firebase messaging plugin with a background engine, once. */
public final class MessagingPluginRegistrant {
    private MessagingPluginRegistrant() {
    }

    public static void registerWith(PluginRegistry registry) {
        String key = "io.flutter.plugins.firebasemessaging.FirebaseMessagingPlugin";
        if (!registry.hasPlugin(key)) {
            registry.registrarFor(key);
        }
    }
}
