// Stand-in for the Fyber SDK's com.fyber.requesters.RequestError (the ad SDK cannot be had here).
package com.fyber.requesters;

/** Why an ad request failed. */
public enum RequestError {
    SDK_NOT_STARTED("The SDK was not started with an app id and a user id");

    private final String description;

    RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
