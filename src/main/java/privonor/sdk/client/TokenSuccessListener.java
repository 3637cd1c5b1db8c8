/*
 * Receives a successful SafetyNet attestation and forwards its JWS result string to the owning
 * SafetyNetAttestor, which posts it to the attestation endpoint with the device payload and the
 * nonce timestamp.
 */
package privonor.sdk.client;

import android.content.Context;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;

public class TokenSuccessListener implements OnSuccessListener<SafetyNetApi.AttestationResponse> {
    public final SafetyNetAttestor owner;
    public final Context context;

    public TokenSuccessListener(SafetyNetAttestor owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onSuccess(SafetyNetApi.AttestationResponse response) {
        SafetyNetAttestor.requestAttestation(owner, context, response.getJwsResult());
    }
}
