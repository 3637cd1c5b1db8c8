/*
 * Matches the device's installed packages against the SDK's stored AppList and its clicked partner
 * apps, then reports new partner installs to the backend. Both the broadcast path and the public
 * entry points end in checkInstalledApps. It writes changed package records and newly installed
 * partner apps to local storage first, then posts the installs, and from the response handler may
 * chain a usage fetch. Its state lives in Utils' stores and the preference keys "an" and "f". The
 * optional ResultCallback gets a boolean and a payload.
 */
package io.privonor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import app.core.network.RequestError;
import app.tracking.AppUsageResponseHandler;
import app.tracking.BackendApi;
import app.tracking.InstalledAppRecord;
import app.tracking.InstalledAppsResponseHandler;
import app.tracking.InstalledPackagesAction;
import app.tracking.Logger;
import app.tracking.PartnerApp;
import app.tracking.ResultCallback;
import app.tracking.UsageCollector.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the SDK's view of the installed apps up to date, on every package install and before each
 * usage collection.
 */
public class PrivonorPackageInstallReceiver extends BroadcastReceiver {

    /**
     * PACKAGE_ADDED: the installed packages are checked in the background.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            // The work runs off the main thread on the shared pool, not AsyncTask's default serial
            // executor, and gets the application context because the receiver's own context is
            // only valid during onReceive.
            new InstalledPackagesAction("pi").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[]{context.getApplicationContext()});
        }
    }

    /**
     * Without a callback, the method returns before any request when there are no new partner
     * installs and usage is already restored.
     */
    public static void checkInstalledApps(Context context) {
        checkInstalledApps(context, null);
    }

    /**
     * Stores new and reinstalled packages in the AppList and marks clicked partner apps that are
     * now installed as installed. The backend is told of those installs and answers the user's
     * installed partner apps with their reward levels (InstalledAppsResponseHandler); until their
     * previous usage was restored ("an"), it is then asked for that usage too
     * (AppUsageResponseHandler). Without new installs, with the usage restored and without a
     * callback, no request is made. The callback learns whether the installed apps were updated.
     */
    public static void checkInstalledApps(Context context, final ResultCallback callback) {
        // Everything below uses the application context, including the response handlers that run
        // later, because it outlives the caller's context.
        final Context appContext = context.getApplicationContext();
        try {
            Map<String, InstalledAppRecord> appList = Utils.getAppList(appContext);
            Map<String, PackageInfo> installed = new HashMap<>();
            List<InstalledAppRecord> changed = new ArrayList<>();
            // Flag 0 asks for plain PackageInfo. Each package is indexed by name for the partner
            // lookup below and compared with its stored record.
            for (PackageInfo packageInfo : appContext.getPackageManager().getInstalledPackages(0)) {
                installed.put(packageInfo.packageName, packageInfo);
                InstalledAppRecord record = new InstalledAppRecord();
                record.readPackageInfo(packageInfo);
                // A package with no stored record is compared against null, which by the equals
                // contract counts as changed.
                if (!record.equals(appList.get(packageInfo.packageName))) {
                    changed.add(record);
                }
            }
            // Called even when the list is empty.
            Utils.insertAppList(appContext, changed);

            List<PartnerApp> newlyInstalled = new ArrayList<>();
            JSONArray installs = new JSONArray();
            // Each clicked partner app found among the installed packages is marked installed with
            // its first install time and adds one JSON entry. Apps that are still absent stay as
            // they are.
            for (PartnerApp partnerApp : Utils.getClickedNotInstalledApps(appContext)) {
                PackageInfo packageInfo = installed.get(partnerApp.getPackageName());
                if (packageInfo != null) {
                    partnerApp.setInstalled(true);
                    partnerApp.setInstalledAt(packageInfo.firstInstallTime);
                    newlyInstalled.add(partnerApp);
                    installs.put(new JSONObject().put("AppID", partnerApp.getPackageName()).put("AppTitle", partnerApp.getAppName())
                            .put("ClickUUID", partnerApp.getClickUuid()).put("ViewUUID", partnerApp.getViewUuid())
                            .put("InstalledAt", Utils.formatDate(packageInfo.firstInstallTime)));
                }
            }
            // Saved before the backend is contacted, so a failed request leaves the local install
            // flags in place.
            Utils.insertPartnerApps(appContext, newlyInstalled);

            // Read once and captured, so the response handler decides on the usage fetch by this
            // value.
            final boolean usageRestored = SharedPreferencesProvider.getBoolean(appContext, "an", false);
            // For example, with no new installs, "an" true and no callback, there is nothing to
            // report and the method returns. A non-null callback alone forces the request, even
            // with an empty "Apps" array.
            if (installs.length() == 0 && usageRestored && callback == null) {
                return;
            }
            final BackendApi backendApi = BackendApi.getInstance(appContext);
            // From here on, any exception from this check, the JSON building or the request setup
            // reaches the catch below.
            backendApi.checkInitialized(appContext);
            // The value stored under "f" fills the user segment of both URLs, and an absent key
            // gives null.
            final String userId = SharedPreferencesProvider.getString(appContext, "f", null);
            backendApi.postJson(appContext, Utils.buildUrl("/v2/reward/sdk/%s/user/%s/device/%s/installed", backendApi.sdkId, userId, backendApi.deviceId),
                    new JSONObject().put("Apps", installs), true, new InstalledAppsResponseHandler(callback, appContext, appContext) {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The base handler processes the response first, then the usage fetch
                            // is sent, then the callback runs.
                            super.onResponse(response);
                            // The fetch happens only while usage was not restored at the time of
                            // this call, and its handler gets the same callback.
                            if (!usageRestored) {
                                backendApi.getJson(appContext, Utils.buildUrl("/v2/reward/sdk/%s/user/%s/usages", backendApi.sdkId, userId), null, true,
                                        new AppUsageResponseHandler(callback, appContext, appContext));
                            }
                            if (callback != null) {
                                callback.onResult(true, response);
                            }
                        }

                        @Override
                        public void onError(RequestError error) {
                            // The caller hears of the failure before the base handler's own error
                            // handling.
                            if (callback != null) {
                                callback.onResult(false, error);
                            }
                            super.onError(error);
                        }
                    });
        } catch (Exception e) {
            Logger.warnWithCause("Privonor", "Could not check the installed apps", e);
            if (callback != null) {
                callback.onResult(false, e);
            }
        }
    }
}
