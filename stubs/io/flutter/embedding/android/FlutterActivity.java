// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity (the Flutter engine cannot be had here).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/** An Activity that creates its FlutterEngine in onCreate and hands it to configureFlutterEngine. */
public class FlutterActivity extends Activity {
    /** The engine made in onCreate; its DartExecutor is the Dart side's end of every channel. */
    public FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine is a public field here; Flutter's FlutterActivity exposes it through
        // getFlutterEngine().
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /** Subclasses set up their channels here; the stand-in has no generated plugins to register. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
