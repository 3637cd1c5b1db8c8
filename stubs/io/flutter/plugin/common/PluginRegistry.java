// Stand-in for Flutter's io.flutter.plugin.common.PluginRegistry (the Flutter engine cannot be had here).
package io.flutter.plugin.common;

/** The plugins registered with one engine, by plugin key. */
public interface PluginRegistry {
    /** Registers a plugin under its key and returns the plugin's handle on the engine. */
    Registrar registrarFor(String pluginKey);

    boolean hasPlugin(String pluginKey);

    /** A plugin's handle on the engine (the stand-in's plugins use none of its members). */
    interface Registrar {
    }

    /** Registers plugins with the registry of a background engine. */
    interface PluginRegistrantCallback {
        void registerWith(PluginRegistry registry);
    }
}
