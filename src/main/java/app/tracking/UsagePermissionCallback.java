package app.tracking;

import io.privonor.sdk.PrivonorActivity;
import io.privonor.sdk.PrivonorException;
import io.privonor.sdk.PrivonorUsageManagerCallback;

public class UsagePermissionCallback implements PrivonorUsageManagerCallback {

    public final PrivonorActivity activity;

    public UsagePermissionCallback(WebBridge bridge, PrivonorActivity activity) {
        this.activity = activity;
    }

    /**
     * Acceptance and error both open the usage settings; only the flag differs, true here and
     * false on error.
     */
    @Override
    public void onUsagePermissionAccepted() {
        UsagePermissionManager.openUsageSettings(activity, true);
    }

    @Override
    public void onUsagePermissionError(PrivonorException exception) {
        Logger.error("PrivonorJSI", "An error occurred while requesting the usage permission: " + exception.getMessage(), exception);
        UsagePermissionManager.openUsageSettings(activity, false);
    }
}
