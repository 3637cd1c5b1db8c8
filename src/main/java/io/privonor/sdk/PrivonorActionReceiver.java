package io.privonor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

/**
 * Answers the diagnostics broadcast: uploads the SDK's database dump and debug log lines off the
 * main thread (PrivonorActionReceiver$a$a) and sets the broadcast's result to the report that
 * the backend made of them (DiagnosticsUploadHandler).
 */
public class PrivonorActionReceiver extends BroadcastReceiver {
    public static final String ACTION_DIAGNOSTICS = "io.privonor.sdk.action.UPLOAD_DIAGNOSTICS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_DIAGNOSTICS.equals(intent.getAction())) {
            return;
        }
        a broadcast = new a(goAsync(), context.getApplicationContext(), intent.getStringExtra("token"));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new PrivonorActionReceiver$a$a(broadcast));
    }

    /**
     * One diagnostics broadcast being answered: its pending result (val$b), the context (val$c)
     * and the token it carries.
     */
    public static class a {
        public final PendingResult val$b;
        public final Context val$c;
        public final String token;

        public a(PendingResult pendingResult, Context context, String token) {
            this.val$b = pendingResult;
            this.val$c = context;
            this.token = token;
        }
    }
}
