/*
 * Keeps the diagnostics broadcast open with goAsync and hands the work to a pool thread, so the
 * upload runs neither on the main thread nor within onReceive. The application context is kept
 * instead of the receiver's short-lived one, because the work outlives onReceive.
 */
package io.privonor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

/**
 * Answers the diagnostics broadcast: uploads the SDK's database dump and debug log lines off the
 * main thread (DiagnosticsUpload) and sets the broadcast's result to the report that
 * the backend made of them (DiagnosticsUploadHandler).
 */
public class PrivonorActionReceiver extends BroadcastReceiver {
    public static final String ACTION_DIAGNOSTICS = "io.privonor.sdk.action.UPLOAD_DIAGNOSTICS";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions return at once, which finishes the broadcast normally.
        if (!ACTION_DIAGNOSTICS.equals(intent.getAction())) {
            return;
        }
        DiagnosticsBroadcast broadcast = new DiagnosticsBroadcast(goAsync(), context.getApplicationContext(), intent.getStringExtra("token"));
        // AsyncTask.THREAD_POOL_EXECUTOR is a shared executor, so the upload may wait behind other
        // tasks.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new DiagnosticsUpload(broadcast));
    }

    /**
     * One diagnostics broadcast being answered: its pending result, the context
     * and the token it carries.
     */
    public static class DiagnosticsBroadcast {
        /**
         * Must be finished exactly once, by DiagnosticsUpload on failure or by the handler
         * otherwise.
         */
        public final PendingResult pendingResult;
        public final Context context;
        public final String token;

        public DiagnosticsBroadcast(PendingResult pendingResult, Context context, String token) {
            this.pendingResult = pendingResult;
            this.context = context;
            this.token = token;
        }
    }
}
