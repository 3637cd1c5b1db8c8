/*
 * Background task that runs SdkInitTask's deferred setup with the given context and returns no
 * result.
 */
package app.tracking;

import android.content.Context;

public final class DeferredSetupTask extends NamedAsyncTask {
    public DeferredSetupTask(String name) {
        super(name);
    }

    @Override
    public Object runTask(Context context) {
        SdkInitTask.runDeferredSetup(context);
        return null;
    }
}
