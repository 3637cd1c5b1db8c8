/*
 * Runs the installed-apps check of the package install receiver as a named async task, logs any
 * exception and always returns null.
 */
package app.tracking;

import android.content.Context;

import io.privonor.sdk.PrivonorPackageInstallReceiver;

public final class InstalledPackagesAction extends NamedAsyncTask {

    public InstalledPackagesAction(String name) {
        super(name);
    }

    @Override
    public Object runTask(Context context) {
        try {
            PrivonorPackageInstallReceiver.checkInstalledApps(context);
        } catch (Exception e) {
            Logger.errorWithException("Privonor", "Exception while handling installed apps from Intent Receiver", e);
        }
        return null;
    }

}
