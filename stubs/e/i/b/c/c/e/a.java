// Stand-in for Google Play services' Auth (credentials API and hint picker) under its shrunk
// name (not available to this build).
package e.i.b.c.c.e;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.credentials.HintRequest;

import e.i.b.c.f.o.f_2;

public final class a {
    /**
     * CREDENTIALS_API, added to a client with its builder's a().
     */
    public static final String e_4 = "Auth.CREDENTIALS_API";

    /**
     * CredentialsApi.
     */
    public static final class g {
        /**
         * getHintPickerIntent: the picker answers with a Credential under Credential.EXTRA_KEY.
         */
        public static PendingIntent a(f_2 client, HintRequest request) {
            if (!client.apis.contains(e_4)) {
                throw new IllegalStateException("Auth.CREDENTIALS_API was not added to the client");
            }
            Intent intent = new Intent("com.google.android.gms.auth.api.credentials.PICKER")
                    .putExtra("phoneNumberIdentifierSupported", request.phoneNumberIdentifierSupported);
            return PendingIntent.getActivity(client.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
    }
}
