/*
 * Gives each Robolectric test a newly started ProtectionServer that checks KEY and a
 * ProtectionManager whose static state has been cleared, then stops the server once the test ends.
 * A subclass drives an SDK call through run, which hands the call a Recorder and waits for the
 * first callback. init is the usual first call. prefs, user and smsCode then read back what the
 * SDK stored and what the server received.
 */
package privonor.sdk.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.facetec.zoom.sdk.ZoomSDK;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.protection.ProtectionServer;
import testsupport.Wait;

/**
 * A fresh stand-in protection server and a reset ProtectionManager for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProtectionTestBase {
    static final String KEY = "integration-token";
    static final String PHONE = "+15551234567";
    static final String APP_HASH = "FA+9qCX9VSu";

    interface Call {
        void start(Recorder recorder) throws Exception;
    }

    ProtectionServer server;
    Context context;

    @Before
    public void startServer() throws Exception {
        server = new ProtectionServer(KEY).start();
        // The property names this test's server. It is set again for every test, because every
        // test starts a new server.
        System.setProperty("protection.backend.url", server.url());
        context = RuntimeEnvironment.getApplication();
        // a device id, as every device has one
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9b2e81a04d17");
        // Static fields can carry over from one test to the next in the same JVM, so they are
        // cleared here, along with the attestor, the Play services status and the Zoom licence.
        // Otherwise a test could see an SDK left initialised by an earlier test.
        ProtectionManager.initialized = false;
        ProtectionManager.initializing = false;
        ProtectionManager.advertisingId = null;
        ProtectionManager.pendingRegistration = null;
        SafetyNetAttestor.instance = null;
        GoogleApiAvailability.getInstance().status = 0;
        ZoomSDK.unload();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts a call and returns the first callback it gets.
     */
    static String run(Call call) throws Exception {
        Recorder recorder = new Recorder();
        call.start(recorder);
        // Callbacks can arrive after start returns, so the main looper is pumped through Wait. A
        // call that never calls back fails with Wait's AssertionError, and any callback after the
        // first is not looked at.
        Wait.until(() -> !recorder.events.isEmpty());
        return recorder.events.get(0);
    }

    String init() throws Exception {
        return run(r -> ProtectionManager.init(context, KEY, "user-1", ProtectionManager.InstallSource.ORGANIC, r));
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE);
    }

    ProtectionServer.User user() {
        // Looks up the server's user under the uuid the SDK saved in these preferences.
        return server.users.get(prefs().getString("uuid", null));
    }

    /**
     * The code in the last SMS the server sent to the number.
     */
    String smsCode(String phone) {
        // Takes the first run of six digits, so "code 1234567" gives "123456". With no SMS for the
        // number the matcher is given null and throws. With no six digits, find returns false and
        // group throws IllegalStateException.
        Matcher matcher = Pattern.compile("\\d{6}").matcher(server.sentSms.get(phone));
        matcher.find();
        return matcher.group();
    }
}
