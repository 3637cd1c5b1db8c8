// Stand-in for Google Play services' SafetyNet client under its shrunk name (not available to
// this build).
package e.i.b.c.k;

import android.content.Context;

import e.i.b.c.n.i_2;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class c_2 {
    private final Context context;

    private c_2(Context context) {
        this.context = context;
    }

    /**
     * SafetyNet.getClient.
     */
    public static c_2 a(Context context) {
        return new c_2(context);
    }

    /**
     * attest: a JWS (header.payload.signature, base64url) whose payload carries the nonce
     * (base64), the time and the package name, signed with HMAC-SHA256 under the API key. An
     * empty API key fails with ApiException 10 (developer error).
     */
    public i_2<d_2> p(final byte[] nonce, final String apiKey) {
        final String packageName = context.getPackageName();
        return new i_2<>(new Callable<d_2>() {
            @Override
            public d_2 call() throws Exception {
                if (apiKey == null || apiKey.isEmpty()) {
                    throw new e.i.b.c.f.o.b_2(10, "API key missing");
                }
                JSONObject payload = new JSONObject();
                payload.put("nonce", Base64.getEncoder().encodeToString(nonce));
                payload.put("timestampMs", System.currentTimeMillis());
                payload.put("apkPackageName", packageName);
                payload.put("basicIntegrity", true);
                payload.put("ctsProfileMatch", true);
                Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
                String signed = url.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                        + "." + url.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                return new d_2(signed + "." + url.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))));
            }
        });
    }
}
