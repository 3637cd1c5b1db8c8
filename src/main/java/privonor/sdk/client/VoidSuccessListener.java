/*
 * Success listener for a Void task that ignores its helper argument and does nothing on success.
 */
package privonor.sdk.client;

import com.google.android.gms.tasks.OnSuccessListener;

public class VoidSuccessListener implements OnSuccessListener<Void> {

    public VoidSuccessListener(SmsVerificationHelper smsVerificationHelper) {
    }

    @Override
    public void onSuccess(Void result) {

    }
}
