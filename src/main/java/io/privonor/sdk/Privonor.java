/*
 * Static entry points the host app calls. init hands its Activity, hash and Options to
 * SdkInitTask. canShowOfferwall requires that init has finished and checks for the bundle's page.
 * getOfferwallIntent builds an explicit intent for PrivonorActivity.
 */
package io.privonor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.tracking.SdkInitTask;
import app.tracking.UsageCollector;

import java.io.File;

import privonor.sdk.client.ProtectionManager;

/**
 * The app's entry point to the rewards SDK.
 */
public final class Privonor {
    /**
     * The SDK's own version number, returned by getVersion.
     */
    public static final int VERSION = 11;

    /**
     * Starts the SDK in the background; the listener hears how it ended. Only the main process
     * initialises (see Options.processName).
     */
    public static void init(Activity activity, String sdkHash, Options options, PrivonorInitialisationListener listener) {
        SdkInitTask.initialize(activity, sdkHash, options, listener);
    }

    public static int getVersion() {
        return VERSION;
    }

    /**
     * True once an offerwall bundle is installed (its index.html in the bundle directory).
     */
    public static boolean canShowOfferwall(Context context) throws PrivonorNotInitializedException {
        // Throws rather than returning false before init, so callers must handle
        // PrivonorNotInitializedException.
        if (!SdkInitTask.isInitialized()) {
            throw new PrivonorNotInitializedException("Privonor is not initialized");
        }
        // The same file PrivonorActivity.loadBundle requires before loading the page.
        return new File(UsageCollector.Utils.getBundleDirectory(context), "index.html").exists();
    }

    /**
     * The intent that starts the offerwall screen.
     */
    public static Intent getOfferwallIntent(Context context) {
        // Checks nothing, so callers call canShowOfferwall first.
        return new Intent(context, PrivonorActivity.class);
    }

    /**
     * What init is told besides the SDK hash. All fields are optional.
     */
    public static class Options {
        /** The app's main process when it differs from the package name. */
        public String processName;
        /** How the app was installed; stored by name and handed to the protection init. */
        public ProtectionManager.InstallSource installSource;
        public PrivonorParams params;
        /** The app's own id of the user. */
        public String userId;
        public PrivonorUserProfile userProfile;

        public String getProcessName() {
            return processName;
        }

        public ProtectionManager.InstallSource getInstallSource() {
            return installSource;
        }

        public PrivonorParams getParams() {
            return params;
        }

        public String getUserId() {
            return userId;
        }

        public PrivonorUserProfile getUserProfile() {
            return userProfile;
        }

        /**
         * Only userId and params have setters; the other fields are assigned directly.
         */
        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setParams(PrivonorParams params) {
            this.params = params;
        }
    }
}
