// Stand-in for Google Play services' SmsRetriever (not available to this build).
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {
    public static SmsRetrieverClient getClient(Context context) {
        // Context is ignored in this stub.
        return new SmsRetrieverClient();
    }
}
