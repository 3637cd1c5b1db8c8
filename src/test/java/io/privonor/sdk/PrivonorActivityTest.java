/*
 * Tests PrivonorActivity's loading and page swap. Once init has installed the offerwall bundle,
 * the screen hides its loading view, loads the bundle's index.html into the WebView and closes
 * through the PrivonorJSI bridge with a broadcast scoped to the package. Other cases open the
 * screen before init, where the install itself triggers the load, and with no bundle at all, where
 * the screen finishes once the timeout passes.
 */
package io.privonor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.tracking.WebBridge;
import app.tracking.WebJsDialogHandler;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.Wait;

public class PrivonorActivityTest extends OfferwallTestBase {

    @Test
    public void opensTheInstalledBundleAndClosesBackToTheApp() throws Exception {
        // canShowOfferwall throws rather than returning false when init has not run.
        try {
            Privonor.canShowOfferwall(app);
            fail("offerwall before init");
        } catch (PrivonorNotInitializedException expected) {
        }
        init();
        assertTrue(Privonor.canShowOfferwall(app));
        PrivonorActivity activity = open();
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        String page = shadowOf(activity.webView).getLastLoadedUrl();
        // The canonical path resolves any relative segments, so the suffix check matches the real
        // location of the file.
        assertTrue(new File(Uri.parse(page).getPath()).getCanonicalPath().endsWith("/privonor/ow/index.html"));
        assertTrue(shadowOf(activity.webView).getWebChromeClient() instanceof WebJsDialogHandler);
        ((WebBridge) shadowOf(activity.webView).getJavascriptInterface("PrivonorJSI")).close();
        assertTrue(activity.isFinishing());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last recorded broadcast is checked, since other broadcasts may come before it.
        assertEquals(PrivonorActivity.ACTION_OFFERWALL_CLOSED, sent.get(sent.size() - 1).getAction());
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
    }

    @Test
    public void screenOpenWhileInitInstallsTheBundleLoadsThePageAtOnce() throws Exception {
        // A one-minute timeout means a page load can only come from the bundle install, not from
        // the timeout running out.
        PrivonorActivity.loadingTimeoutMillis = 60000;
        // Built without an intent and before init, so no bundle exists while the screen is
        // waiting.
        controller = Robolectric.buildActivity(PrivonorActivity.class).setup();
        final PrivonorActivity activity = controller.get();
        init();
        Wait.until(() -> shadowOf(activity.webView).getLastLoadedUrl() != null);
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().endsWith("/index.html"));
        assertEquals(View.GONE, activity.loadingView.getVisibility());
    }

    @Test
    public void loadingViewStaysUntilTheTimeoutAndAMissingBundleEndsTheScreen() throws Exception {
        PrivonorActivity.loadingTimeoutMillis = 60000;
        controller = Robolectric.buildActivity(PrivonorActivity.class).setup();
        PrivonorActivity waiting = controller.get();
        assertEquals(View.VISIBLE, waiting.loadingView.getVisibility());
        assertEquals(View.GONE, waiting.webView.getVisibility());
        assertNull(shadowOf(waiting.webView).getLastLoadedUrl());
        // Torn down and nulled here so the shared teardown does not destroy this screen a second
        // time.
        controller.pause().stop().destroy();
        controller = null;

        // opened from a notification while no bundle is installed: the swap finds no page
        PrivonorActivity.loadingTimeoutMillis = 50;
        final PrivonorActivity activity = Robolectric.buildActivity(PrivonorActivity.class).setup().get();
        Wait.until(activity::isFinishing);
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }
}
