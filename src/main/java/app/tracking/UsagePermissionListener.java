/*
 * Adapts the initialisation listener to a UsageManagerTask's callback, forwarding completion as
 * permission accepted and errors wrapped in PrivonorException.
 */
package app.tracking;

import io.privonor.sdk.PrivonorException;
import io.privonor.sdk.PrivonorInitialisationListener;

public class UsagePermissionListener implements PrivonorInitialisationListener {
    public final UsageManagerTask usageManager;

    public UsagePermissionListener(UsageManagerTask usageManager) {
        this.usageManager = usageManager;
    }

    @Override
    public void onInitialisationError(Exception e) {
        // Assumes the task's callback is non-null; UsageManagerTask creates this listener only
        // when it has one.
        usageManager.callback.onUsagePermissionError(
                new PrivonorException(
                        "could not save usage permission allowed state",
                        e
                )
        );
    }

    @Override
    public void onInitialisationFinished() {
        usageManager.callback.onUsagePermissionAccepted();
    }
}
