// Stand-in for the Fyber SDK's com.fyber.Fyber (the ad SDK cannot be had here).
package com.fyber;

import android.app.Activity;

/** Starts the SDK for an app id, a user and a security token; requests need a started SDK. */
public class Fyber {
    /** The SDK as last started, or null. */
    public static Fyber started;

    public final String appId;
    public String userId;
    public String securityToken;

    private Fyber(String appId) {
        this.appId = appId;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId);
    }

    public Fyber withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Fyber withSecurityToken(String securityToken) {
        this.securityToken = securityToken;
        return this;
    }

    public void start() {
        started = this;
    }
}
