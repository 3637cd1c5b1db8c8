// Stand-in for Google Play services' Auth, its credentials API and hint picker (not available to
// this build).
package com.google.android.gms.auth.api;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    /**
     * Added to a client with its builder's addApi.
     */
    public static final String CREDENTIALS_API = "Auth.CREDENTIALS_API";

    public static final class CredentialsApi {
        /**
         * The picker answers with a Credential under Credential.EXTRA_KEY.
         */
        public static PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
            if (!client.apis.contains(CREDENTIALS_API)) {
                throw new IllegalStateException("Auth.CREDENTIALS_API was not added to the client");
            }
            Intent intent = new Intent("com.google.android.gms.auth.api.credentials.PICKER")
                    .putExtra("phoneNumberIdentifierSupported", request.phoneNumberIdentifierSupported);
            // This only starts whatever activity handles the action; Play services' PendingIntent
            // opens its own phone number hint picker.
            return PendingIntent.getActivity(client.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
    }
}
