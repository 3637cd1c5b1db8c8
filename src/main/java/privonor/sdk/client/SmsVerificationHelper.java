/*
 * Drives phone number verification by SMS through Google Play services. connectClient builds an
 * auto-managed GoogleApiClient whose connection opens the phone number hint picker; the host
 * activity must forward its onActivityResult here, where a picked number goes to
 * submitPhoneNumber. submitPhoneNumber starts the SMS retriever when none is running and asks
 * ProtectionManager.checkPhoneVerification to check the number with appHash. The hint listener and
 * the verify callback are stored through static setters on PhoneVerificationBroadcastReceiver, and
 * each startSmsListener call should be paired with stopSmsListener on the same activity.
 */
package privonor.sdk.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;

import io.privonor.protection.PhoneVerificationBroadcastReceiver;

@SuppressWarnings("unused")
public class SmsVerificationHelper {

    /**
     * Tags the hint picker launch; onActivityResult ignores results carrying any other request
     * code.
     */
    private static final int RESOLVE_HINT_PICKER_REQUEST = 32276;

    public GoogleApiClient apiClient;
    /**
     * Makes the hint picker open only once per connection; cleared on failure or suspension so the
     * next connection opens it again.
     */
    public boolean connected;
    public String appHash;
    /**
     * The current SMS retriever task, replaced by submitPhoneNumber once it has finished.
     */
    public Task<Void> smsTask;

    /**
     * Non-null only between startSmsListener and stopSmsListener.
     */
    public PhoneVerificationBroadcastReceiver smsReceiver;
    /**
     * Passed to ProtectionManager.checkPhoneVerification for each submitted number; when null, the
     * check's outcome is dropped.
     */
    public ProtectionManager.PhoneCheckCallback phoneCallback;
    public HintListener listener;

    /**
     * The listener goes to the receiver through a static setter, so it does not depend on which
     * receiver instance later gets registered.
     */
    public SmsVerificationHelper(String appHash, HintListener listener) {
        this.appHash = appHash;
        this.listener = listener;
        PhoneVerificationBroadcastReceiver.setHintListener(listener);
    }

    /**
     * Stored on the receiver class rather than on this helper, like the hint listener.
     */
    public void setSmsCallback(ProtectionManager.PhoneVerifyCallback smsCallback) {
        PhoneVerificationBroadcastReceiver.setVerifyCallback(smsCallback);
    }

    public void setPhoneCallback(final ProtectionManager.PhoneCheckCallback phoneCallback) {
        this.phoneCallback = phoneCallback;
    }

    public void setAppHash(String appHash) {
        this.appHash = appHash;
    }

    /**
     * The first call only builds the client; the picker opens when it connects. Later calls reuse
     * the client and open the picker at once, whether or not onConnected has fired. appHash is
     * checked before any client exists.
     */
    public void connectClient(final FragmentActivity activity) throws ProtectionException {
        if(appHash == null) {
            throw new ProtectionException("appHash must not be null");
        }
        if(apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
            // enableAutoManage ties connecting and disconnecting to the activity's lifecycle, so
            // no explicit connect call is made here.
            builder.enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    connected = false;
                    if(listener != null) {
                        listener.onError(new ProtectionException("GoogleApiClient: connection failed (" + connectionResult.getErrorCode() + ")"));
                    }
                }
            });
            builder.addApi(Auth.CREDENTIALS_API);
            builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    try {
                        if(!connected) {
                            // connected is set only after the picker launch succeeds, so a failed
                            // launch is tried again on the next onConnected.
                            requestPhoneHint(activity, apiClient);
                            connected = true;
                        }
                    } catch (ProtectionException e) {
                        if(listener != null) {
                            listener.onRequestHintError(e);
                        }
                    }
                }

                @Override
                public void onConnectionSuspended(int i) {
                    connected = false;
                    if(listener != null) {
                        listener.onError(new ProtectionException("GoogleApiClient: connection suspended ("+i+")"));
                    }
                }
            });
            apiClient = builder.build();
        } else {
            requestPhoneHint(activity, apiClient);
        }
    }

    /**
     * Opens the picker for phone number hints; its result reaches the activity's onActivityResult
     * with RESOLVE_HINT_PICKER_REQUEST and must be forwarded to this helper. Replaces the stored
     * client with the one passed in.
     */
    public void requestPhoneHint(final Activity activity, GoogleApiClient apiClient) throws ProtectionException {
        if(appHash == null) {
            throw new ProtectionException("appHash must not be null");
        }
        this.apiClient = apiClient;
        HintRequest.Builder builder = new HintRequest.Builder();
        builder.setPhoneNumberIdentifierSupported(true);
        HintRequest hintRequest = builder.build();
        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(this.apiClient, hintRequest);
        try {
            activity.startIntentSenderForResult(intent.getIntentSender(), RESOLVE_HINT_PICKER_REQUEST,
                    null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            throw new ProtectionException("Could not show hint picker", e);
        }
    }

    /**
     * Handles only results tagged with the picker request code: RESULT_OK submits the credential
     * id as the phone number, 1001 and 1002 go to their listener methods, and any other result
     * code, such as a cancel, is ignored.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(requestCode == RESOLVE_HINT_PICKER_REQUEST) {
            if(resultCode == Activity.RESULT_OK) {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                String phone = credential.getId();
                submitPhoneNumber(activity, phone);
            } else if(resultCode == 1001) {
                if(listener != null) {
                    listener.onRequestHintOtherAccount();
                }
            } else if(resultCode == 1002) {
                if(listener != null) {
                    listener.onRequestHintNotAvailable();
                }
            }
        }
    }

    /**
     * Each call registers a new receiver and keeps only the latest, so it should run once per
     * stopSmsListener.
     */
    public void startSmsListener(Activity activity) {
        IntentFilter intentFilter = new IntentFilter();
        // Only SMS_RETRIEVED broadcasts from a sender holding the SMS retriever's send permission
        // (Play services) reach the receiver. Call stopSmsListener on the same activity to
        // unregister it.
        intentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        smsReceiver = new PhoneVerificationBroadcastReceiver();
        activity.registerReceiver(smsReceiver, intentFilter, "com.google.android.gms.auth.api.phone.permission.SEND", null);
    }

    public void stopSmsListener(Activity activity) {
        // Does nothing when not listening; clearing the field afterwards lets startSmsListener run
        // again.
        if(smsReceiver != null) {
            activity.unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    /**
     * A new retriever starts when there is no task yet or the previous one has finished; for
     * example the first submit starts one, a resubmit while it is pending reuses it, and a submit
     * after it completed or failed starts another. The phone check runs on every call regardless.
     */
    public void submitPhoneNumber(Context context, String phone) {
        if(smsTask == null || smsTask.isComplete() || smsTask.isSuccessful() || smsTask.isCanceled()) {
            smsTask = SmsRetriever.getClient(context).startSmsRetriever();
            smsTask.addOnSuccessListener(new VoidSuccessListener(this));
            smsTask.addOnFailureListener(new ErrorForwarder(this));
        }
        ProtectionManager.checkPhoneVerification(context, phone, appHash, phoneCallback);
    }

    public static HintListener getListener(SmsVerificationHelper owner) {
        return owner.listener;
    }

    /**
     * Receives hint picker outcomes and connection errors from this class; the constructor also
     * hands it to the receiver.
     */
    public interface HintListener {
        void onRequestHintOtherAccount();

        void onRequestHintNotAvailable();

        void onError(Exception exception);

        void onRequestHintError(Exception exception);

        void onCannotExtractCode();

        void onSmsTimeout();
    }
}
