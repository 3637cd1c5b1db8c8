/*
 * Background task that saves the usage-permission-allowed state through Utils and reports the
 * outcome to an optional callback. With a callback, a UsagePermissionListener relays success or
 * failure from the save; without one, the save runs silently. A synchronous exception is wrapped
 * in PrivonorException and passed to the callback when one exists.
 */
package app.tracking;

import android.content.Context;

import app.tracking.UsageCollector.Utils;

import io.privonor.sdk.PrivonorException;
import io.privonor.sdk.PrivonorParams;
import io.privonor.sdk.PrivonorUsageManagerCallback;

public final class UsageManagerTask extends NamedAsyncTask<Object> {
    public final PrivonorUsageManagerCallback callback;
    public final PrivonorParams params;

    public UsageManagerTask(String name, PrivonorUsageManagerCallback callback, PrivonorParams params) {
        super(name);
        this.callback = callback;
        this.params = params;
    }

    @Override
    public Object runTask(Context context) {
        try {
            // A null listener is passed when there is no callback, because UsagePermissionListener
            // dereferences the callback without a check.
            if (callback == null) {
                Utils.saveUsagePermissionAllowed(context, params, null);
            } else {
                Utils.saveUsagePermissionAllowed(context, params, new UsagePermissionListener(this));
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onUsagePermissionError(
                        new PrivonorException(
                                "could not save usage permission allowed state",
                                e
                        )
                );
            }
        }

        // Always returns null; outcomes go only through the callback.
        return null;
    }
}
