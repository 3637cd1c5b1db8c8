/*
 * Handles the device-update response. Success logs init_success, calls
 * ProtectionManager.markInitialized and then the init callback's onFinished. Failure logs
 * init_fail, reports onError wrapped as "Could not post update" and clears the initializing flag.
 * Any response body is ignored, since this is a plain callback.
 */
package privonor.sdk.client;

import android.content.Context;

public final class UserUpdateCallback extends ApiClient.Callback {
    public final ParamMap params;
    public final Context context;

    public UserUpdateCallback(ParamMap params, Context context) {
        super();
        this.params = params;
        this.context = context;
    }

    @Override
    public void onSuccess() {
        ProtectionManager.getApi().logInfo("init_success", params);
        ProtectionManager.markInitialized(context);
        if (ProtectionManager.getInitCallback() != null) {
            ProtectionManager.getInitCallback().onFinished();
        }
    }

    @Override
    public void onError(Exception e) {
        ProtectionManager.getApi().logError("init_fail", params, e);
        if (ProtectionManager.getInitCallback() != null) {
            ProtectionManager.getInitCallback().onError(
                new ProtectionException("Could not post update", e));
        }
        ProtectionManager.setInitializing(false);
    }
}
