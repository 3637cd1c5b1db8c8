/*
 * Applies a backend response of per-package usage durations to partner apps already stored on the
 * device, and sets the "an" flag in shared preferences once the lookup has an answer. onResponse
 * reads the "AppUsages" object, puts each package's usage on its stored PartnerApp and writes the
 * changed apps back in one batch insert. onError treats HTTP 404 as an empty result and sets the
 * same flag; any other error goes to the base handler.
 */
package app.tracking;

import android.content.Context;

import io.privonor.sdk.SharedPreferencesProvider;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.core.network.RequestError;

public class AppUsageResponseHandler extends BackendResponseHandler {

    public final Context appContext;

    public AppUsageResponseHandler(ResultCallback listener, Context context, Context appContext) {
        super(context);
        this.appContext = appContext;
    }

    @Override
    public void onError(RequestError error) {
        // A 404 means the backend has no usages for this user, so the flag is set just as after a
        // successful response; other errors leave it unset.
        if(error.statusCode == HttpURLConnection.HTTP_NOT_FOUND){
            Logger.warnWithException("Privonor", "No usages for this user", error);
            SharedPreferencesProvider.Editor shared = new SharedPreferencesProvider.Editor();
            shared.putBoolean("an", true);
            shared.apply(appContext);
        } else{
            super.onError(error);
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        Logger.debug("Privonor", "JSONObject " + response);
        JSONObject usageResponse = response.optJSONObject("AppUsages");
        // Without an "AppUsages" object nothing is stored and the flag is not set.
        if (usageResponse == null) return;
        Iterator<String> keys = usageResponse.keys();

        List<PartnerApp> partnerApps = new ArrayList<>(usageResponse.length());
        while (keys.hasNext()) {
            String packageName = keys.next();
            // optLong yields 0 for a value that is missing or not numeric.
            long usageMillis = usageResponse.optLong(packageName);
            PartnerApp partnerApp = UsageCollector.Utils.getPartnerApp(appContext, packageName);
            // Packages with no stored partner app are skipped, not created, so only apps already
            // known locally get a usage value.
            if(partnerApp == null){
                continue;
            }
            partnerApp.setUsage(usageMillis);
            partnerApps.add(partnerApp);
        }

        UsageCollector.Utils.insertPartnerApps(appContext, partnerApps);
        SharedPreferencesProvider.Editor shared = new SharedPreferencesProvider.Editor();
        shared.putBoolean("an", true);
        shared.apply(appContext);

        Logger.debug("Privonor", "Requested data for previously installed apps");
    }

}
