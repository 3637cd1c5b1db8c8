/*
 * Runs a SafetyNet attestation and reports it to the backend. attest builds a nonce from the
 * stored uuid, the hashed advertising ID and the current time, then starts the SafetyNet call. On
 * success TokenSuccessListener sends the JWS with the nonce timestamp through
 * sendSafetyNetRequest, and failures go to TokenFailureListener. The registration callback hears
 * onScheduled when the call starts, and onSuccess or onError once the backend answers.
 */
package privonor.sdk.client;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Task;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class SafetyNetAttestor {
    public static volatile SafetyNetAttestor instance;
    public AttestationNonce nonce;
    public Task<SafetyNetApi.AttestationResponse> task;
    public ApiClient apiClient;
    public UserIdentity identity;
    public ProtectionManager.RegistrationCallback listener;

    public SafetyNetAttestor(ApiClient apiClient, UserIdentity identity, ProtectionManager.RegistrationCallback listener) {
        this.apiClient = apiClient;
        this.identity = identity;
        this.listener = listener;
    }

    /**
     * Only the first call's arguments are used; later calls get the same attestor even if they
     * pass a different client, identity or callback.
     */
    public static synchronized SafetyNetAttestor getInstance(ApiClient apiClient,
                                                      UserIdentity userIdentity,
                                                      ProtectionManager.RegistrationCallback listener) {
        if (instance != null) {
            return instance;
        }
        instance = new SafetyNetAttestor(apiClient, userIdentity, listener);
        return instance;
    }

    public synchronized void attest(Context context, String sdkKey) {
        // Any of isComplete, isSuccessful or isCanceled counts as finished. While the task is
        // still pending, the call returns without touching nonce, so the running attestation keeps
        // the timestamp it was hashed with.
        if (task != null && !(task.isComplete() || task.isSuccessful() || task.isCanceled())) {
            // an attestation is still running
            return;
        }
        String uuid = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE)
                .getString("uuid", "uuid");
        nonce = new AttestationNonce(uuid, identity.getAdvertisingIdHashed(), System.currentTimeMillis());
        // 0 means play services are available
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != 0) {
            // Without Play services the literal "play services unavailable" is sent in place of a
            // JWS and then the listener is told; the backend's answer later also reaches onSuccess
            // or onError.
            sendSafetyNetRequest(context, "play services unavailable");
            listener.onPlayServicesNotAvailable();
            return;
        }
        byte[] nonceHash = new byte[0];
        try {
            nonceHash = nonce.hash();
        } catch (NoSuchAlgorithmException e) {
            listener.onError(new ProtectionException("failed to get a nonce", e));
            return;
        }
        task = SafetyNet.getClient(context).attest(nonceHash, sdkKey);
        task.addOnSuccessListener(new TokenSuccessListener(this, context));
        task.addOnFailureListener(new TokenFailureListener(this));
        listener.onScheduled();
    }

    /**
     * Reads the nonce's timestamp, so it must run after attest has set nonce. The parsed backend
     * body is not inspected: any successful response becomes onSuccess.
     */
    public final void sendSafetyNetRequest(Context context, String jws) {
        try {
            JSONObject payload = JsonPayloads.buildJwsJson(context, identity.getExternalUserId(),
                    identity.getClientUserId(), identity.getAdvertisingId(), jws, nonce.getTimestamp());
            apiClient.requestSafetyNetAttestation(payload.toString(), new ApiClient.JsonCallback() {
                @Override
                public void onResponse(JSONObject json) {
                    if (getListener(SafetyNetAttestor.this) != null) {
                        getListener(SafetyNetAttestor.this).onSuccess();
                    }

                }

                @Override
                public void onError(Exception e) {
                    if (getListener(SafetyNetAttestor.this) != null) {
                        getListener(SafetyNetAttestor.this).onError(new ProtectionException("safetynet error", e));
                    }
                }
            });
        } catch (JSONException e) {
            // Failures to build the JSON are reported directly, with a different message from
            // backend errors.
            if (listener != null) {
                listener.onError(new ProtectionException("safetynet attestation error", e));
            }
        }
    }

    /**
     * Static entry points that the token listeners use to reach this attestor's request method and
     * callback.
     */
    public static void requestAttestation(SafetyNetAttestor owner, Context context, String jws) {
        owner.sendSafetyNetRequest(context, jws);
    }

    public static ProtectionManager.RegistrationCallback getListener(SafetyNetAttestor owner) {
        return owner.listener;
    }
}
