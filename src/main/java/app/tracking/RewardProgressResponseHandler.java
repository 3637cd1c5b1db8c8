/*
 * Handles reward progress from the backend. Each element of the "Apps" array becomes an AppReward,
 * a reward toast is shown for each package with the configured currency label, and then all those
 * packages are marked as sent in one call. Network errors are only logged, wrapped with the HTTP
 * status, and array or string responses are logged as unexpected.
 */
package app.tracking;

import android.content.Context;

import io.privonor.sdk.PrivonorServerException;
import io.privonor.sdk.SharedPreferencesProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.network.RequestError;

public class RewardProgressResponseHandler extends BackendResponseHandler {

    public final Context appContext;

    public RewardProgressResponseHandler(BackendApi api, Context context, Context appContext) {
        super(context);
        this.appContext = appContext;
    }

    @Override
    public void onError(RequestError error) {
        Logger.errorWithException("PrivonorBackend", "Network error while retrieving PIR reward progress",
                new PrivonorServerException("A server error occurred (HTTP " + error.statusCode + ")", error));
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // Without a configured currency, the label "rewards" is used.
            String currency = SharedPreferencesProvider.getString(appContext, "config_Currency", "rewards");
            Logger.debug("PrivonorBackend", "JSONObject " + response);

            JSONArray rewards = response.optJSONArray("Apps");

            List<AppReward> rewardList = new ArrayList<>();
            // A missing "Apps" array leaves the list empty, so no toast is shown and an empty set
            // is marked.
            if (rewards != null) {
                final int numRewards = rewards.length();
                for (int i = 0; i < numRewards; ++i) {
                    // All elements are parsed before the toast loop, so one bad element stops the
                    // handler before any toast is shown or any app is marked.
                    final JSONObject appObj = rewards.getJSONObject(i);
                    AppReward reward = new AppReward(appObj);
                    rewardList.add(reward);
                }
            }

            // The set merges duplicate app ids for marking, but each duplicate still gets its own
            // toast.
            Set<String> packages = new HashSet<>();
            for (AppReward appReward : rewardList) {
                packages.add(appReward.appId);
                UsageCollector.Utils.showRewardToastForPackage(appContext, appReward.appId, appReward.coins, currency);
            }
            UsageCollector.Utils.markPartnerAppsSent(appContext, packages);
        } catch (Exception e) {
            Logger.errorWithException("PrivonorBackend", "Exception while parsing PIR Reward Progress Response.", e);
        }
    }

    @Override
    public void onResponse(JSONArray response) {
        Logger.warn("PrivonorBackend", "Received a JSON array response \"" + response + "\" where a JSON object was expected");
    }

    @Override
    public void onResponse(String response) {
        Logger.warn("PrivonorBackend", "Received a raw string response \"" + response + "\" where a JSON object was expected");
    }
}
