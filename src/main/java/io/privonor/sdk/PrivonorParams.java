/*
 * Immutable set of user acquisition strings built through a fluent Builder: the setters fill the
 * builder's public fields, and build() copies them into the final fields of a new PrivonorParams.
 */
package io.privonor.sdk;

/**
 * User acquisition parameters sent with init and events. Unset fields stay null and are left out.
 */
public class PrivonorParams {
    public final String uaNetwork;
    public final String uaChannel;
    public final String uaSubPublisherCleartext;
    public final String uaSubPublisherEncrypted;
    public final String placement;

    /**
     * Copies the builder's current values, so setter calls made after build() don't change this
     * object. A null builder throws NullPointerException.
     */
    public PrivonorParams(Builder builder) {
        this.uaNetwork = builder.uaNetwork;
        this.uaChannel = builder.uaChannel;
        this.uaSubPublisherCleartext = builder.uaSubPublisherCleartext;
        this.uaSubPublisherEncrypted = builder.uaSubPublisherEncrypted;
        this.placement = builder.placement;
    }

    /**
     * The builder can be reused: each build() takes a fresh snapshot, a repeated setter keeps the
     * last value, and passing null clears a field again.
     */
    public static class Builder {
        public String uaNetwork;
        public String uaChannel;
        public String uaSubPublisherCleartext;
        public String uaSubPublisherEncrypted;
        public String placement;

        public Builder setUaNetwork(String uaNetwork) {
            this.uaNetwork = uaNetwork;
            return this;
        }

        public Builder setUaChannel(String uaChannel) {
            this.uaChannel = uaChannel;
            return this;
        }

        public Builder setUaSubPublisherCleartext(String uaSubPublisherCleartext) {
            this.uaSubPublisherCleartext = uaSubPublisherCleartext;
            return this;
        }

        public Builder setUaSubPublisherEncrypted(String uaSubPublisherEncrypted) {
            this.uaSubPublisherEncrypted = uaSubPublisherEncrypted;
            return this;
        }

        public Builder setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        public PrivonorParams build() {
            return new PrivonorParams(this);
        }
    }
}
