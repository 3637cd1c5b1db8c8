// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter engine cannot be had here).
package io.flutter.plugin.common;

/** Carries channel messages between the app and Dart; the stand-in carries method calls, not bytes. */
public interface BinaryMessenger {
    /** Sends a call to the Dart side on a channel. */
    void send(String channel, MethodCall message);

    /** Sets the handler of the calls Dart sends on a channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
