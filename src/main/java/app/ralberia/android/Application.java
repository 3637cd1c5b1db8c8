/*
 * Prepares the process before any activity runs: attachBaseContext installs MultiDex, onCreate
 * passes this object to the Firebase messaging service as its plugin registrant and configures
 * TapResearch, and registerWith adds the messaging and background plugins to whichever registry it
 * is handed.
 */
package app.ralberia.android;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.tapr.sdk.TapResearch;

import io.flutter.app.FlutterApplication;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.PluginRegistry.PluginRegistrantCallback;
import io.flutter.plugins.firebasemessaging.FlutterFirebaseMessagingService;

import quiz.core.common.config.AppStrings;
import quiz.core.common.plugins.BackgroundPluginRegistrant;
import quiz.core.common.plugins.MessagingPluginRegistrant;

public class Application extends FlutterApplication implements PluginRegistrantCallback {

  @Override
  public void registerWith(PluginRegistry registry) {
    MessagingPluginRegistrant.registerWith(registry);
    BackgroundPluginRegistrant.registerWith(registry);
  }

  @Override
  public void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Handing over this object lets the messaging service call registerWith later for its own
    // background plugin registry.
    FlutterFirebaseMessagingService.setPluginRegistrant(this);
    TapResearch.configure(AppStrings.getTapResearchAppId(), this);
  }
}
