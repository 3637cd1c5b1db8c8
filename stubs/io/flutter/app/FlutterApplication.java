// Stand-in for Flutter's io.flutter.app.FlutterApplication (the Flutter engine cannot be had here).
package io.flutter.app;

import android.app.Application;

/**
 * The application base class of a Flutter app. The engine it would load is not present; the
 * stand-in is a plain Application.
 */
public class FlutterApplication extends Application {
}
