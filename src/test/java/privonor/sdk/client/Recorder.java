/*
 * Implements every SDK callback interface the tests use, so a single object can be passed to any
 * call. It appends each callback's name to a list in arrival order, and exceptions keep only their
 * message after the name.
 */
package privonor.sdk.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records every callback of the SDK by name; errors as "onError:" + message.
 */
class Recorder implements ProtectionManager.ProtectionCallback, ProtectionManager.PhoneCheckCallback,
        ProtectionManager.PhoneVerifyCallback, ProtectionManager.PhoneStatusCallback,
        ProtectionManager.FaceVerificationCallback, ProtectionManager.FaceStatusCallback,
        ProtectionManager.RegistrationCallback, SmsVerificationHelper.HintListener {
    /**
     * Copy-on-write, because whichever thread delivers a callback may write while the test thread
     * polls the list in Wait.until. Reads see a snapshot and never a
     * ConcurrentModificationException.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * An exception with a null message records "onError:null". onRequestHintError does the same
     * with its own prefix.
     */
    public void onError(Exception e) { events.add("onError:" + e.getMessage()); }
    public void onFinished() { events.add("onFinished"); }
    public void onSuccess() { events.add("onSuccess"); }
    public void onAlreadyVerified() { events.add("onAlreadyVerified"); }
    public void onAlreadyTaken() { events.add("onAlreadyTaken"); }
    public void onTooManyAttempts() { events.add("onTooManyAttempts"); }
    public void onInvalidCountryCode() { events.add("onInvalidCountryCode"); }
    public void onVerified() { events.add("onVerified"); }
    public void onInvalidCode() { events.add("onInvalidCode"); }
    public void onMaxAllowedDevicesReached() { events.add("onMaxAllowedDevicesReached"); }
    public void onNotVerified() { events.add("onNotVerified"); }
    public void onNotInitialized() { events.add("onNotInitialized"); }
    public void onTosIsNotAccepted() { events.add("onTosIsNotAccepted"); }
    public void onPendingReview() { events.add("onPendingReview"); }
    public void onMaxAttemptsReached() { events.add("onMaxAttemptsReached"); }
    public void onScheduled() { events.add("onScheduled"); }
    public void onPlayServicesNotAvailable() { events.add("onPlayServicesNotAvailable"); }
    public void onRequestHintOtherAccount() { events.add("onRequestHintOtherAccount"); }
    public void onRequestHintNotAvailable() { events.add("onRequestHintNotAvailable"); }
    public void onRequestHintError(Exception e) { events.add("onRequestHintError:" + e.getMessage()); }
    public void onCannotExtractCode() { events.add("onCannotExtractCode"); }
    public void onSmsTimeout() { events.add("onSmsTimeout"); }
}
