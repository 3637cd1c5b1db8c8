// Stand-in for the Fyber SDK's com.fyber.requesters.RequestCallback (the ad SDK cannot be had here).
package com.fyber.requesters;

import android.content.Intent;

/** The answer to an ad request: the intent that shows the ad, or an error. */
public interface RequestCallback {
    void onAdAvailable(Intent intent);

    void onRequestError(RequestError requestError);
}
