// Stand-in for Google Play services' SafetyNetClient (not available to this build).
package com.google.android.gms.safetynet;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SafetyNetClient {
    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    /**
     * Answers a JWS (header.payload.signature, base64url) whose payload carries the nonce
     * (base64), the time and the package name, signed with HMAC-SHA256 under the API key. An
     * empty API key fails with ApiException 10 (developer error).
     */
    public Task<SafetyNetApi.AttestationResponse> attest(final byte[] nonce, final String apiKey) {
        final String packageName = context.getPackageName();
        return new Task<>(new Callable<SafetyNetApi.AttestationResponse>() {
            @Override
            public SafetyNetApi.AttestationResponse call() throws Exception {
                if (apiKey == null || apiKey.isEmpty()) {
                    throw new ApiException(10, "API key missing");
                }
                JSONObject payload = new JSONObject();
                payload.put("nonce", Base64.getEncoder().encodeToString(nonce));
                payload.put("timestampMs", System.currentTimeMillis());
                payload.put("apkPackageName", packageName);
                // Both verdicts are always true here, whatever the device; Play services judges
                // the device.
                payload.put("basicIntegrity", true);
                payload.put("ctsProfileMatch", true);
                Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
                String signed = url.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                        + "." + url.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
                // Play services signs with its own RSA key and puts a certificate chain in the
                // header; this HMAC checks out only against the same API key.
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                return new SafetyNetApi.AttestationResponse(signed + "." + url.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))));
            }
        });
    }
}
