// Stand-in for Flutter's io.flutter.plugin.common.MethodCall (the Flutter engine cannot be had here).
package io.flutter.plugin.common;

import java.util.Map;

/** A method name with its arguments (null, a value, or a map of named arguments). */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument; null without arguments; a ClassCastException when they are not a map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Only a Map is read; Flutter's MethodCall also reads a JSONObject.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
