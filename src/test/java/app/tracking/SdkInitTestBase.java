/*
 * Sets up each SDK initialisation test. Before every test it starts a new rewards backend and
 * points the SDK at it through the rewards.backend.url system property. It gives the Robolectric
 * application network permission, a device id and a battery state, builds an activity, and clears
 * the static flags and singletons the SDK keeps between calls. Subclasses call init, which runs
 * Privonor.init with one shared listener and blocks until that listener records an outcome. Other
 * helpers then read the stored preferences or the events the backend received, and the backend is
 * stopped after each test.
 */
package app.tracking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.provider.Settings;

import io.privonor.sdk.Privonor;
import io.privonor.sdk.PrivonorInitialisationListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import privonor.sdk.client.ProtectionManager;
import standin.rewards.RewardsBackend;
import testsupport.Wait;

/**
 * A fresh stand-in rewards backend, an app as a device has it (network permission, device id,
 * battery state) and the SDK's process-wide state reset for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkInitTestBase {
    static final String ANDROID_ID = "5f3c9b2e81a04d17";

    RewardsBackend backend;
    Application app;
    Activity activity;
    /** What the listeners were told: "finished" or "SimpleClassName: message". */
    final List<String> outcomes = new CopyOnWriteArrayList<>();
    final PrivonorInitialisationListener listener = new PrivonorInitialisationListener() {
        @Override
        public void onInitialisationFinished() {
            outcomes.add("finished");
        }

        @Override
        public void onInitialisationError(Exception exception) {
            // An error becomes its simple class name and message, so an IllegalStateException with
            // message "x" is recorded as "IllegalStateException: x".
            outcomes.add(exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    };

    @Before
    public void startBackend() throws Exception {
        backend = new RewardsBackend();
        // The property is set before any init, so every request the SDK makes in the test goes to
        // the address this backend returned from start.
        System.setProperty("rewards.backend.url", backend.start());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Level 45 of scale 50 is a 90% charge. The broadcast is sticky, so a later registration
        // for ACTION_BATTERY_CHANGED receives it at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK's static flags and singletons live across tests in the same process. Without
        // this reset, an init from an earlier test would still count as done or in progress, and
        // its cached API, collector and log sink would be reused.
        SdkInitTask.initialized.set(false);
        SdkInitTask.initializing.set(false);
        ProtectionInitTask.initialized.set(false);
        ProtectionInitTask.initializing.set(false);
        ProcessHelper.overrideProcessName.set("");
        BackendApi.instance = null;
        UsageCollector.Utils.instance = null;
        EngageNotifier.notificationsShown.set(false);
        Logger.remoteSink.set(null);
        ProtectionManager.initialized = false;
        ProtectionManager.initializing = false;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Privonor.init as an app calls it; returns the first outcome.
     */
    String init(String sdkHash, Privonor.Options options) {
        // Clearing first means an outcome from an earlier init in the same test cannot be
        // returned.
        outcomes.clear();
        Privonor.init(activity, sdkHash, options, listener);
        Wait.until(() -> !outcomes.isEmpty());
        // Only the first outcome is returned, so a later second callback does not change the
        // result.
        return outcomes.get(0);
    }

    /**
     * The user accepted the terms in an earlier run (the key migration is done then).
     */
    void acceptedTerms() {
        // commit writes synchronously, so the values are in place before the next init reads them.
        prefs().edit().putBoolean("r", true).putBoolean("i", true)
                .putString("j", "2024-01-02T03:04:05.000Z").putInt("k", 3).commit();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("privonor_sdk", Context.MODE_PRIVATE);
    }

    /**
     * Waits for the backend to get the event and returns it.
     */
    JSONObject event(String message) {
        Wait.until(() -> backend.events.stream().anyMatch(e -> message.equals(e.optString("Message"))));
        // Wait.until reports only that the condition held, so the same match runs again to fetch
        // the first event with that Message.
        return backend.events.stream().filter(e -> message.equals(e.optString("Message"))).findFirst().get();
    }

    /**
     * Whether an init error report was sent: its daily stamp is stored before the listener hears.
     */
    boolean initReported() {
        return prefs().getAll().keySet().stream().anyMatch(key -> key.startsWith("__errinit:"));
    }

    void answerInit(int status, JSONObject body) {
        // The pattern matches any single path segment after /v2/init/sdk/, so every init POST,
        // whatever its hash, gets the same status and body.
        backend.route("POST", "/v2/init/sdk/([^/]+)", call -> RewardsBackend.Answer.json(status, body));
    }

    static JSONObject config(String name, Object value) throws JSONException {
        // For example, config("Currency", "coins") gives {"Name":"Currency","Value":"coins"}.
        return new JSONObject().put("Name", name).put("Value", value);
    }
}
