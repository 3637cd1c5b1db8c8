/*
 * Checks under Robolectric what the manifest's Application does at start: it installs itself as
 * the Firebase messaging service's plugin registrant and gives TapResearch the app id from
 * AppStrings. A fake PluginRegistry then records each registrar request, so the order of
 * registration and the once-only rule can be asserted.
 */
package app.ralberia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.tapr.sdk.TapResearch;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.firebasemessaging.FlutterFirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    /** Start: the manifest's Application configures TapResearch and registers plugins once each. */
    @Test
    public void startHandsItselfToMessagingAndRegistersEachPluginOnce() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertSame(app, FlutterFirebaseMessagingService.pluginRegistrantCallback);
        assertEquals("YOUR_TAPRESEARCH_APP_ID", TapResearch.getInstance().apiToken);

        List<String> registered = new ArrayList<>();
        // hasPlugin answers from the recorded keys, so the second registerWith finds all three
        // plugins present.
        PluginRegistry registry = new PluginRegistry() {
            @Override
            public Registrar registrarFor(String pluginKey) {
                registered.add(pluginKey);
                return new Registrar() { };
            }

            @Override
            public boolean hasPlugin(String pluginKey) {
                return registered.contains(pluginKey);
            }
        };
        FlutterFirebaseMessagingService.pluginRegistrantCallback.registerWith(registry);
        FlutterFirebaseMessagingService.pluginRegistrantCallback.registerWith(registry);
        // The messaging plugin comes first, then the two background plugins in
        // BackgroundPluginRegistrant's order, each once despite two calls.
        assertEquals(List.of("io.flutter.plugins.firebasemessaging.FirebaseMessagingPlugin",
                "io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin",
                "com.dexterous.flutterlocalnotifications.FlutterLocalNotificationsPlugin"), registered);
    }
}
