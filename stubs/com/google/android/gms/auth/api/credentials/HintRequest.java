// Stand-in for Google Play services' HintRequest and its builder `a` (not available to this build).
package com.google.android.gms.auth.api.credentials;

public class HintRequest {
    public final boolean phoneNumberIdentifierSupported;

    HintRequest(boolean phoneNumberIdentifierSupported) {
        this.phoneNumberIdentifierSupported = phoneNumberIdentifierSupported;
    }

    public static class a {
        private boolean phoneNumberIdentifierSupported;

        /**
         * setPhoneNumberIdentifierSupported.
         */
        public a b(boolean supported) {
            phoneNumberIdentifierSupported = supported;
            return this;
        }

        /**
         * build.
         */
        public HintRequest a() {
            return new HintRequest(phoneNumberIdentifierSupported);
        }
    }
}
