/*
 * Forwards a failed Play services task's exception to the SmsVerificationHelper's listener, and
 * does nothing when that listener is null.
 */
package privonor.sdk.client;

import com.google.android.gms.tasks.OnFailureListener;

public class ErrorForwarder implements OnFailureListener {
    public final SmsVerificationHelper owner;

    public ErrorForwarder(SmsVerificationHelper owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Exception e) {

        if (SmsVerificationHelper.getListener(owner) != null) {
            SmsVerificationHelper.getListener(owner).onError(e);
        }
    }
}
