// Stand-in for Google Play services' SmsRetriever client under its shrunk name (not available to
// this build).
package e.i.b.c.c.e.e;

import android.content.Context;

import e.i.b.c.n.i_2;

import java.util.concurrent.Callable;

public class a {

    /**
     * SmsRetriever.getClient.
     */
    public static a a(Context context) {
        return new a();
    }

    /**
     * startSmsRetriever: succeeds once waiting for the app's SMS has begun. The message itself
     * arrives as the SMS_RETRIEVED broadcast.
     */
    public i_2<Void> p() {
        return new i_2<>(new Callable<Void>() {
            @Override
            public Void call() {
                return null;
            }
        });
    }
}
