package privonor.sdk.client;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;

public class TokenFailureListener implements OnFailureListener {
    public final SafetyNetAttestor owner;

    public TokenFailureListener(SafetyNetAttestor owner) {
        this.owner = owner;
    }

    /**
     * Nothing is reported without a listener. For ApiException failures the message adds the status
     * code and the exception message. Any other failure is wrapped as is.
     */
    @Override
    public void onFailure(Exception e) {
        if (SafetyNetAttestor.getListener(owner) == null) {
            return;
        }
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            String msg = "safety net attestation api error, Status code: " + apiException.getStatusCode() + " Message: " + apiException.getMessage();
            SafetyNetAttestor.getListener(owner).onError(new ProtectionException(msg, apiException));
        } else {
            SafetyNetAttestor.getListener(owner).onError(new ProtectionException("safety net attestation error ", e));
        }
    }
}
