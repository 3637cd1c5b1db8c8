/*
 * Exercises ProtectionManager against a ProtectionServer run inside the test. init creates a user
 * once and afterwards only updates the device. register attests through SafetyNetAttestor. Phone
 * and face verification map server answers onto callbacks, while calls made before init or without
 * accepted terms are refused locally. The run helper turns a callback into the name of the method
 * that fired, with the message after a colon for onError. State lives in shared preferences (uuid,
 * create-finished) and in static fields of ProtectionManager, so the order of init, setTosAccepted
 * and the other calls matters.
 */
package privonor.sdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facetec.zoom.sdk.ZoomSDK;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.protection.ProtectionServer;
import testsupport.Wait;

public class ProtectionManagerTest extends ProtectionTestBase {

    /**
     * Counts the recorded requests whose path equals the given path exactly.
     */
    long requests(String path) {
        return server.requests.stream().filter(path::equals).count();
    }

    @Test
    public void initCreatesTheUserOnceThenUpdatesTheDevice() throws Exception {
        // The first init creates the user, stores its uuid and sets create-finished.
        assertEquals("onFinished", init());
        String uuid = prefs().getString("uuid", null);
        assertNotNull(server.users.get(uuid));
        assertTrue(prefs().getBoolean("create-finished", false));
        assertTrue(ProtectionManager.initialized);

        assertEquals("onFinished", init());
        assertEquals(uuid, prefs().getString("uuid", null));
        // One create and one update across both inits shows that the first init only created the
        // user and the second only updated the device.
        assertEquals(1, requests("/v0/user/create"));
        assertEquals(1, requests("/v0/user/device/update"));
        // Each init logs init_success, and the logs arrive asynchronously, hence the polling.
        Wait.until(() -> server.infoLogs.stream().filter(l -> "init_success".equals(l.optString("message"))).count() == 2);
    }

    @Test
    public void registerBeforeInitIsReplayedOnceInitFinishes() throws Exception {
        Recorder registration = new Recorder();
        ProtectionManager.register(context, "play-api-key", registration);
        // Before init the registration is held back, so no callback has fired yet.
        assertTrue(registration.events.isEmpty());

        assertEquals("onFinished", init());
        // Once init finishes the held registration runs, reporting onScheduled and then onSuccess.
        Wait.until(() -> registration.events.size() == 2);
        assertEquals(Arrays.asList("onScheduled", "onSuccess"), registration.events);
        assertTrue(user().attested);

        // the nonce's timestamp keeps Latin digits whatever the device's language
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("fa"));
        try {
            // Clearing the attestor forces a new one to be built while the fa locale is the
            // default.
            SafetyNetAttestor.instance = null;
            Recorder again = new Recorder();
            ProtectionManager.register(context, "play-api-key", again);
            Wait.until(() -> again.events.size() == 2);
            assertTrue(user().attested);
        } finally {
            // The default locale is restored so later tests do not run under fa.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void registerWithoutPlayServicesSendsTheReasonAndSaysSo() throws Exception {
        init();
        // A non-zero status is not ConnectionResult.SUCCESS, so Play services look unavailable.
        GoogleApiAvailability.getInstance().status = 1;
        Recorder registration = new Recorder();
        ProtectionManager.register(context, "play-api-key", registration);
        Wait.until(() -> registration.events.size() == 2);
        assertEquals(Arrays.asList("onPlayServicesNotAvailable", "onSuccess"), registration.events);
        // The registration still succeeds after sending the reason, but the user stays unattested.
        assertFalse(user().attested);
    }

    @Test
    public void phoneIsCheckedVerifiedWithTheSentCodeAndReportedVerified() throws Exception {
        init();
        ProtectionManager.setTosAccepted(context, true);
        assertEquals("onNotVerified", run(r -> ProtectionManager.checkPhoneVerificationStatus(context, r)));
        assertEquals("onSuccess", run(r -> ProtectionManager.checkPhoneVerification(context, PHONE, APP_HASH, r)));
        // The app hash passed in ends the SMS text that the server sent.
        assertTrue(server.sentSms.get(PHONE).endsWith(APP_HASH));
        String code = smsCode(PHONE);
        assertEquals("onVerified", run(r -> ProtectionManager.verifyPhoneCode(context, code, r)));
        assertEquals("onVerified", run(r -> ProtectionManager.checkPhoneVerificationStatus(context, r)));
    }

    @Test
    public void callsAreRefusedBeforeInitAndWithoutAcceptedTerms() throws Exception {
        String notInitialized = "onError:PrivonorProtection: not initialized";
        // These refusals are decided locally; the final check in this test confirms that no phone
        // or passport request reached the server.
        assertEquals(notInitialized, run(r -> ProtectionManager.checkPhoneVerification(context, PHONE, APP_HASH, r)));
        assertEquals(notInitialized, run(r -> ProtectionManager.verifyPhoneCode(context, "123456", r)));
        assertEquals(notInitialized, run(r -> ProtectionManager.checkPhoneVerificationStatus(context, r)));
        // Face status reports these states through dedicated callbacks instead of onError.
        assertEquals("onNotInitialized", run(r -> ProtectionManager.checkFaceVerificationStatus(context, r)));

        init();
        String noTerms = "onError:PrivonorProtection: tos not accepted";
        assertEquals(noTerms, run(r -> ProtectionManager.checkPhoneVerification(context, PHONE, APP_HASH, r)));
        assertEquals(noTerms, run(r -> ProtectionManager.verifyPhoneCode(context, "123456", r)));
        assertEquals(noTerms, run(r -> ProtectionManager.checkPhoneVerificationStatus(context, r)));
        assertEquals("onTosIsNotAccepted", run(r -> ProtectionManager.checkFaceVerificationStatus(context, r)));

        ProtectionManager.setTosAccepted(context, true);
        // An empty code is refused locally even after the terms are accepted.
        assertEquals("onError:PrivonorProtection: empty validation code supplied",
                run(r -> ProtectionManager.verifyPhoneCode(context, "", r)));
        assertFalse(server.requests.stream().anyMatch(p -> p.startsWith("/v0/phone") || p.startsWith("/v0/passport")));
    }

    @Test
    public void phoneResponseCodesReachTheirCallbacks() throws Exception {
        init();
        ProtectionManager.setTosAccepted(context, true);
        assertEquals("onError:PrivonorProtection: invalid phone number", run(r -> ProtectionManager.checkPhoneVerification(context, "12345", APP_HASH, r)));
        assertEquals("onInvalidCountryCode", run(r -> ProtectionManager.checkPhoneVerification(context, "+0123456789", APP_HASH, r)));
        // No code has been sent yet, so any code is invalid.
        assertEquals("onInvalidCode", run(r -> ProtectionManager.verifyPhoneCode(context, "123456", r)));
        run(r -> ProtectionManager.checkPhoneVerification(context, PHONE, APP_HASH, r));
        run(r -> ProtectionManager.verifyPhoneCode(context, smsCode(PHONE), r));
        // Once PHONE is verified, asking to verify it again gives onAlreadyVerified.
        assertEquals("onAlreadyVerified", run(r -> ProtectionManager.checkPhoneVerification(context, PHONE, APP_HASH, r)));

        String other = "+15559876543";
        assertEquals("onSuccess", run(r -> ProtectionManager.checkPhoneVerification(context, other, APP_HASH, r)));
        // Chooses a wrong code that is sure to differ from the one actually sent.
        String wrong = smsCode(other).equals("000000") ? "000001" : "000000";
        assertEquals("onInvalidCode", run(r -> ProtectionManager.verifyPhoneCode(context, wrong, r)));
        assertEquals("onInvalidCode", run(r -> ProtectionManager.verifyPhoneCode(context, wrong, r)));
        // After two wrong codes the third attempt is blocked, and so is the right code after it.
        assertEquals("onTooManyAttempts", run(r -> ProtectionManager.verifyPhoneCode(context, wrong, r)));
        assertEquals("onTooManyAttempts", run(r -> ProtectionManager.verifyPhoneCode(context, smsCode(other), r)));
        // Sending a new code lets the right code verify the number.
        assertEquals("onSuccess", run(r -> ProtectionManager.checkPhoneVerification(context, other, APP_HASH, r)));
        assertEquals("onVerified", run(r -> ProtectionManager.verifyPhoneCode(context, smsCode(other), r)));
        assertEquals("onTooManyAttempts", run(r -> ProtectionManager.checkPhoneVerification(context, PHONE, APP_HASH, r)));
    }

    @Test
    public void aSecondInitWhileOneRunsIsRefused() throws Exception {
        Recorder first = new Recorder();
        // The first init is not awaited, so the second one, made through the base class, starts
        // while it runs and is refused at once; the first still finishes alone.
        ProtectionManager.init(context, KEY, "user-1", ProtectionManager.InstallSource.NONE, first);
        assertEquals("onError:PrivonorProtection: already initializing", init());
        Wait.until(() -> !first.events.isEmpty());
        assertEquals(Arrays.asList("onFinished"), first.events);
    }

    @Test
    public void serverFailuresReachOnError() throws Exception {
        assertTrue(run(r -> ProtectionManager.init(context, "unknown-token", "user-1", ProtectionManager.InstallSource.INCENT, r))
                .startsWith("onError:PrivonorProtection: Could not get register challenge"));
        // A failed init clears initializing, so a later init can run.
        assertFalse(ProtectionManager.initializing);

        // A stored uuid that the server does not know, together with create-finished, forces the
        // update path, which then fails.
        prefs().edit().putBoolean("create-finished", true).putString("uuid", "uuid-the-server-lost").commit();
        assertTrue(init().startsWith("onError:PrivonorProtection: Could not post update"));
        assertFalse(ProtectionManager.initialized);
        // The failure is logged as init_fail asynchronously.
        Wait.until(() -> server.errorLogs.stream().anyMatch(l -> "init_fail".equals(l.optString("message"))));
    }

    @Test
    public void faceVerificationInitialisesTheScannerWithTheIssuedLicence() throws Exception {
        init();
        ProtectionManager.setTosAccepted(context, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder face = new Recorder();
        ProtectionManager.startFaceVerification(activity, face);
        // The licence text reaches ZoomSDK asynchronously.
        Wait.until(() -> ZoomSDK.licenseText != null);
        assertTrue(ZoomSDK.licenseText.startsWith("appId = " + context.getPackageName() + "\n"));
        assertEquals(1, user().faceAttempts);
        // Starting only sets up the scanner, so no callback has fired.
        assertTrue(face.events.isEmpty());
    }

    @Test
    public void faceStatusFollowsTheReview() throws Exception {
        init();
        ProtectionManager.setTosAccepted(context, true);
        assertEquals("onNotVerified", run(r -> ProtectionManager.checkFaceVerificationStatus(context, r)));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Uses every allowed attempt, waiting for each to be counted before starting the next so
        // the attempts never overlap.
        for (int attempt = 1; attempt <= ProtectionServer.MAX_FACE_ATTEMPTS; attempt++) {
            ProtectionManager.startFaceVerification(activity, new Recorder());
            int attempts = attempt;
            Wait.until(() -> user().faceAttempts == attempts);
        }
        // pending review comes before max attempts
        assertEquals("onPendingReview", run(r -> ProtectionManager.checkFaceVerificationStatus(context, r)));
        // A rejected review turns the status into onMaxAttemptsReached, and an accepted one into
        // onVerified.
        server.review(user().uuid, false);
        assertEquals("onMaxAttemptsReached", run(r -> ProtectionManager.checkFaceVerificationStatus(context, r)));
        server.review(user().uuid, true);
        assertEquals("onVerified", run(r -> ProtectionManager.checkFaceVerificationStatus(context, r)));
    }
}
