/*
 * Runs on a pool thread. It builds a DiagnosticsRequest from the broadcast's token, stored
 * preferences "h" and "c", the ANDROID_ID, database data and log data, and posts it to
 * /v1/diagnostics. DiagnosticsUploadHandler receives this object, and through it the broadcast, to
 * answer with the backend's result. If building or posting throws, the pending result is finished
 * here so the broadcast does not stay open.
 */
package io.privonor.sdk;

import android.content.Context;
import android.provider.Settings;

import app.tracking.BackendApi;
import app.tracking.DiagnosticsRequest;
import app.tracking.DiagnosticsUploadHandler;
import app.tracking.Logger;
import app.tracking.UsageCollector;

/**
 * The upload of one diagnostics broadcast: DiagnosticsUploadHandler completes the
 * broadcast with the backend's answer.
 */
public class DiagnosticsUpload implements Runnable {
    public final PrivonorActionReceiver.DiagnosticsBroadcast broadcast;

    public DiagnosticsUpload(PrivonorActionReceiver.DiagnosticsBroadcast broadcast) {
        this.broadcast = broadcast;
    }

    @Override
    public void run() {
        Context context = broadcast.context;
        try {
            DiagnosticsRequest request = new DiagnosticsRequest(broadcast.token,
                    SharedPreferencesProvider.getString(context, "h", null),
                    SharedPreferencesProvider.getString(context, "c", null),
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                    .loadDatabaseData(context)
                    .loadLogData();
            BackendApi.getInstance(context).postJson(context, UsageCollector.Utils.buildUrl("/v1/diagnostics"),
                    request.toJson(), false, new DiagnosticsUploadHandler(this, context));
        } catch (Exception e) {
            Logger.error("PrivonorActionReceiver", "Could not upload diagnostic data", e);
            // A goAsync result must be finished once; this covers failures before the handler
            // takes over.
            broadcast.pendingResult.finish();
        }
    }
}
