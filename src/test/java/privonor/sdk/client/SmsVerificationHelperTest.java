/*
 * Tests SmsVerificationHelper against the test server. The number picked in the hint flow must be
 * sent for checking, an SMS handed over by the retriever broadcast must be verified, and a timeout
 * or a message without a code must reach the hint listener. Broadcasts are built by smsRetrieved
 * and delivered with sendAsPlayServices, because the helper's receiver hears only a sender that
 * holds the retriever's permission.
 */
package privonor.sdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.Status;

import io.privonor.protection.PhoneVerificationBroadcastReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testsupport.Wait;

public class SmsVerificationHelperTest extends ProtectionTestBase {

    /**
     * Builds the retriever's broadcast: a Status with the given code plus the message text, which
     * is null for a timeout.
     */
    static Intent smsRetrieved(int status, String message) {
        return new Intent(PhoneVerificationBroadcastReceiver.SMS_RETRIEVED_ACTION)
                .putExtra(PhoneVerificationBroadcastReceiver.EXTRA_STATUS, new Status(status))
                .putExtra(PhoneVerificationBroadcastReceiver.EXTRA_SMS_MESSAGE, message);
    }

    /** The SMS retriever's broadcasts come from Play services, which holds its send permission. */
    static void sendAsPlayServices(Activity activity, Intent intent) {
        // Granted to the test application, which is the sender here. Without it the broadcast does
        // not reach the helper, as the last test checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");
        activity.sendBroadcast(intent);
    }

    @Test
    public void theHintPickersChoiceIsSubmittedForChecking() throws Exception {
        // Prepares an initialised SDK with accepted terms before the helper sends the number for
        // checking.
        init();
        ProtectionManager.setTosAccepted(context, true);
        SmsVerificationHelper helper = new SmsVerificationHelper(APP_HASH, new Recorder());
        Recorder check = new Recorder();
        helper.setPhoneCallback(check);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        helper.connectClient(activity);
        // connectClient launches the hint picker through an IntentSender. Waiting for that request
        // yields the request code the result must carry back.
        Wait.until(() -> shadowOf(activity).getLastIntentSenderRequest() != null);

        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // Plays back the picker's answer: RESULT_OK with a Credential for PHONE, under the same
        // request code the helper asked with.
        helper.onActivityResult(activity, requestCode, Activity.RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, new Credential(PHONE)));
        // Waits on helper.smsTask as well as the callback, so the test ends only once that task is
        // complete.
        Wait.until(() -> !check.events.isEmpty() && helper.smsTask.isComplete());
        assertEquals("onSuccess", check.events.get(0));
        // After the check, the server holds the picked number as pendingPhone on the user the SDK
        // registered.
        assertEquals(PHONE, user().pendingPhone);
    }

    @Test
    public void theRetrievedSmsCodeIsVerified() throws Exception {
        init();
        ProtectionManager.setTosAccepted(context, true);
        // The check makes the server send an SMS to PHONE. The broadcast below carries that text,
        // read from server.sentSms.
        run(r -> ProtectionManager.checkPhoneVerification(context, PHONE, APP_HASH, r));
        SmsVerificationHelper helper = new SmsVerificationHelper(APP_HASH, new Recorder());
        Recorder verify = new Recorder();
        helper.setSmsCallback(verify);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper.startSmsListener(activity);

        // With status 0 the helper treats the broadcast as a delivered message, as the last test
        // also shows.
        sendAsPlayServices(activity, smsRetrieved(0, server.sentSms.get(PHONE)));
        Wait.until(() -> !verify.events.isEmpty());
        assertEquals("onVerified", verify.events.get(0));
        helper.stopSmsListener(activity);
    }

    @Test
    public void aTimeoutOrAMessageWithoutCodeGoesToTheHintListener() throws Exception {
        Recorder hints = new Recorder();
        SmsVerificationHelper helper = new SmsVerificationHelper(APP_HASH, hints);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper.startSmsListener(activity);
        // a sender without the retriever's permission is not heard
        activity.sendBroadcast(smsRetrieved(PhoneVerificationBroadcastReceiver.STATUS_TIMEOUT, null));
        // Runs all pending main-looper work, so a delivered broadcast would already have reached
        // the listener before the emptiness check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hints.events.isEmpty());
        sendAsPlayServices(activity, smsRetrieved(PhoneVerificationBroadcastReceiver.STATUS_TIMEOUT, null));
        // Shaped like a retriever message, with the app hash on its own last line, but it holds no
        // digits at all.
        sendAsPlayServices(activity, smsRetrieved(0, "<#> Your code is on its way\n" + APP_HASH));
        // Both sends only queue work. Waiting for two events checks that they arrive in order: the
        // timeout first, then the message.
        Wait.until(() -> hints.events.size() == 2);
        assertEquals("onSmsTimeout", hints.events.get(0));
        assertEquals("onCannotExtractCode", hints.events.get(1));
    }
}
