/*
 * Gives each offerwall test a fresh RewardsBackend, a prepared Robolectric application and cleared
 * SDK singletons, plus helpers that initialise the SDK and open PrivonorActivity. startBackend
 * runs before every test and publishes the backend address in the rewards.backend.url system
 * property before any SDK call. Subclasses call init before open when the offerwall bundle must
 * already be installed. stopBackend tears down any screen left in controller, then stops the
 * backend.
 */
package io.privonor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import app.tracking.BackendApi;
import app.tracking.SdkInitTask;
import app.tracking.UsageCollector;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.rewards.RewardsBackend;
import testsupport.Wait;

/**
 * A fresh stand-in rewards backend, an SDK initialised against it (which installs its offerwall
 * bundle) and the offerwall screen opened from Privonor.getOfferwallIntent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OfferwallTestBase {
    public RewardsBackend backend;
    public Application app;
    public ActivityController<PrivonorActivity> controller;

    @Before
    public void startBackend() throws Exception {
        backend = new RewardsBackend();
        // start returns the address the backend listens on, and it is published before anything in
        // the SDK is touched.
        System.setProperty("rewards.backend.url", backend.start());
        app = RuntimeEnvironment.getApplication();
        // Grants INTERNET on the Robolectric shadow so any permission check in the SDK sees it as
        // granted.
        shadowOf(app).grantPermissions("android.permission.INTERNET");
        // A fixed Android ID keeps device identifiers the same on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9b2e81a04d17");
        // The sticky battery broadcast gives any read of ACTION_BATTERY_CHANGED a level, here 80
        // of a scale of 100, which is 80 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // SDK state is static and outlives a single test in the same JVM. Clearing the flags and
        // singletons makes every test start as if the app had just launched, so a second init is
        // not taken as already done.
        SdkInitTask.initialized.set(false);
        SdkInitTask.initializing.set(false);
        BackendApi.instance = null;
        UsageCollector.Utils.instance = null;
        // The loading wait is cut to 50 ms so open returns quickly. Tests that must watch the
        // loading view raise it again.
        PrivonorActivity.loadingTimeoutMillis = 50;
    }

    @After
    public void stopBackend() {
        // controller is set only by open or by a test itself, so it is null when no screen was
        // opened.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        backend.stop();
    }

    /** Privonor.init with the SDK hash, until its listener is told. */
    public List<Object> init() {
        final List<Object> told = new ArrayList<>();
        // A throwaway, fully set-up Activity is passed as the context for init.
        Privonor.init(Robolectric.buildActivity(android.app.Activity.class).setup().get(), "sdk-hash", null,
                new PrivonorInitialisationListener() {
                    @Override
                    public void onInitialisationFinished() {
                        told.add("finished");
                    }

                    @Override
                    public void onInitialisationError(Exception exception) {
                        told.add(exception);
                    }
                });
        // init answers asynchronously, so this polls until the listener has added either
        // "finished" or the exception.
        Wait.until(() -> !told.isEmpty());
        return told;
    }

    /** Opens the offerwall and waits until its loading time is up and the bundle's page loads. */
    public PrivonorActivity open() {
        // setup drives the activity through create, start and resume. Keeping it in controller
        // lets stopBackend destroy it after the test.
        controller = Robolectric.buildActivity(PrivonorActivity.class, Privonor.getOfferwallIntent(app)).setup();
        final PrivonorActivity activity = controller.get();
        // The page is loaded only after loadingTimeoutMillis has passed, so the method waits for
        // the WebView to report a loaded URL.
        Wait.until(() -> shadowOf(activity.webView).getLastLoadedUrl() != null);
        return activity;
    }
}
