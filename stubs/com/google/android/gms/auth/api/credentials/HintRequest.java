// Stand-in for Google Play services' HintRequest and its Builder (not available to this build).
package com.google.android.gms.auth.api.credentials;

public class HintRequest {
    public final boolean phoneNumberIdentifierSupported;

    HintRequest(boolean phoneNumberIdentifierSupported) {
        this.phoneNumberIdentifierSupported = phoneNumberIdentifierSupported;
    }

    /**
     * Only the phone flag can be set here; Play services' builder has further options.
     */
    public static class Builder {
        private boolean phoneNumberIdentifierSupported;

        public Builder setPhoneNumberIdentifierSupported(boolean supported) {
            phoneNumberIdentifierSupported = supported;
            return this;
        }

        public HintRequest build() {
            return new HintRequest(phoneNumberIdentifierSupported);
        }
    }
}
