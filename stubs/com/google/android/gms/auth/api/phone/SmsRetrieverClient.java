// Stand-in for Google Play services' SmsRetrieverClient (not available to this build).
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Callable;

public class SmsRetrieverClient {

    /**
     * Succeeds once waiting for the app's SMS has begun. The message itself
     * arrives as the SMS_RETRIEVED broadcast.
     */
    public Task<Void> startSmsRetriever() {
        return new Task<>(new Callable<Void>() {
            @Override
            public Void call() {
                // No SMS_RETRIEVED broadcast ever follows here, unlike Play services.
                return null;
            }
        });
    }
}
