// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine (the Flutter engine cannot be had here).
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

/** An engine whose Dart side is played by its DartExecutor (see there). */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * Unlike Flutter's, this engine starts no native runtime.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
