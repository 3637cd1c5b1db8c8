/*
 * Completes a pending broadcast result once a diagnostics upload finishes. Both callbacks set
 * RESULT_OK with the current time as result data and then finish the pending result. A response
 * carrying a UUID and a parseable upload date adds a Bundle describing the stored report; the
 * error path passes none.
 */
package app.tracking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.privonor.sdk.DiagnosticsUpload;

import app.tracking.UsageCollector.Utils;

import java.util.Date;

import org.json.JSONObject;

import app.core.network.RequestError;

public class DiagnosticsUploadHandler extends BackendResponseHandler {
    public final DiagnosticsUpload upload;

    public DiagnosticsUploadHandler(DiagnosticsUpload upload, Context context) {
        super(context);
        this.upload = upload;
    }

    @Override
    public void onError(RequestError error) {
        Logger.errorWithException("PrivonorActionReceiver", "Network error on uploading diagnostic data", error);
        // Network errors also end with RESULT_OK; only the null extras bundle sets them apart from
        // a success.
        upload.broadcast.pendingResult.setResult(Activity.RESULT_OK, String.valueOf(System.currentTimeMillis()), null);
        upload.broadcast.pendingResult.finish();
    }

    @Override
    public void onResponse(JSONObject response) {
        Bundle backendData = null;
        try {
            String uuid = response.optString("UUID");
            Date creationDate = Utils.parseDate(response.optString("UploadedAt"));

            // The bundle is built only when the UUID is non-empty and the date parses; otherwise,
            // or on any exception, the extras stay null.
            if (!Utils.isNullOrEmpty(uuid) && creationDate != null) {
                Context context = upload.broadcast.context;
                backendData = new Bundle();
                backendData.putString("operation_type", "post_data");
                backendData.putString("package_name", context.getPackageName());
                backendData.putString("app_name", Utils.getAppName(context));
                backendData.putString("report_id", uuid);
                backendData.putLong("creation_time", creationDate.getTime());
            }
        } catch (Exception e) {
            Logger.errorWithException("PrivonorActionReceiver", "Exception while parsing backend response", e);
            backendData = null;
        }
        // Setting and finishing the result sit outside the try, so a parse failure still completes
        // the broadcast.
        upload.broadcast.pendingResult.setResult(Activity.RESULT_OK, String.valueOf(System.currentTimeMillis()), backendData);
        upload.broadcast.pendingResult.finish();
    }
}
