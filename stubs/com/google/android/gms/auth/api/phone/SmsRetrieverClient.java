// Stand-in for Google Play services' SmsRetrieverClient (not available to this build).
package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Callable;

public class SmsRetrieverClient {

    /**
     * SmsRetriever.getClient.
     */
    public static SmsRetrieverClient a(Context context) {
        return new SmsRetrieverClient();
    }

    /**
     * startSmsRetriever: succeeds once waiting for the app's SMS has begun. The message itself
     * arrives as the SMS_RETRIEVED broadcast.
     */
    public Task<Void> p() {
        return new Task<>(new Callable<Void>() {
            @Override
            public Void call() {
                return null;
            }
        });
    }
}
