// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor (the Flutter engine cannot be had here).
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The messenger between the app and the Dart side. Messages are method calls as objects (no byte
 * codec). The Dart side's part calls {@link #handleMessageFromDart} and gets each answer of the
 * channel's handler; each call the app sends to Dart is kept in {@link #sentToDart}, in order.
 */
public class DartExecutor implements BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final List<MethodCall> sentToDart = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, MethodCall message) {
        // The channel name is dropped, so sentToDart cannot tell which channel a call went on.
        sentToDart.add(message);
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * Runs a call from Dart through the channel's handler and returns every answer it gave. As in
     * Flutter, a channel without handler answers notImplemented, and a RuntimeException thrown by
     * the handler answers an error with code "error" and the exception's message.
     */
    public List<Reply> handleMessageFromDart(String channel, MethodCall call) {
        List<Reply> replies = new ArrayList<>();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            replies.add(new Reply("notImplemented", null, null, null));
            return replies;
        }
        try {
            // Every answer is kept, even a second one to the same call, which Flutter's reply
            // rejects with an IllegalStateException.
            handler.onMethodCall(call, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    replies.add(new Reply("success", result, null, null));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    replies.add(new Reply("error", errorCode, errorMessage, errorDetails));
                }

                @Override
                public void notImplemented() {
                    replies.add(new Reply("notImplemented", null, null, null));
                }
            });
        } catch (RuntimeException e) {
            replies.add(new Reply("error", "error", e.getMessage(), null));
        }
        return replies;
    }

    /** One answer as Dart receives it: kind is success (value = result), error (value = code) or notImplemented. */
    public static class Reply {
        public final String kind;
        public final Object value;
        public final String message;
        public final Object details;

        public Reply(String kind, Object value, String message, Object details) {
            this.kind = kind;
            this.value = value;
            this.message = message;
            this.details = details;
        }

        @Override
        public String toString() {
            return kind.equals("error") ? "error " + value + " " + message + " " + details
                    : kind.equals("success") ? "success " + value : kind;
        }
    }
}
