/*
 * Turns a backend list of installed partner apps and their reward configs into stored PartnerApp
 * and UsageRecord rows. For each package key under "Apps", it reuses the stored app or creates
 * one, fills in the title, install time and notification flag, and builds one UsageRecord per
 * entry of that package's "RewardConfigs" array. After the loop it deletes stored levels above
 * each package's new highest level, then batch-inserts the apps and the levels. Any exception is
 * logged and the whole response is dropped.
 */
package app.tracking;

import android.content.Context;

import app.tracking.UsageCollector.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstalledAppsResponseHandler extends BackendResponseHandler {

    public final Context appContext;

    public InstalledAppsResponseHandler(ResultCallback listener, Context context, Context appContext) {
        super(context);
        this.appContext = appContext;
    }

    @Override
    public void onResponse(JSONObject response) {
        Logger.debug("Privonor", "JSONObject " + response);
        Set<String> apps = new HashSet<>();
        try {
            long startTimestamp = System.currentTimeMillis();
            JSONObject appObj = response.optJSONObject("Apps");
            JSONObject rewardObj = response.optJSONObject("RewardConfigs");
            // Both objects are required; if either is missing, nothing is written.
            if (appObj == null || rewardObj == null) {
                return;
            }
            List<PartnerApp> partnerApps = new ArrayList<>();
            List<UsageRecord> usageRecords = new ArrayList<>();
            Map<String, Integer> maxLevels = new HashMap<>();

            Iterator<String> keys = appObj.keys();
            while (keys.hasNext()) {
                String currentKey = keys.next();
                // getJSONObject and getString throw on missing keys, and a null result from
                // parseDate would throw on getTime; any of these drops the whole response in the
                // catch below.
                JSONObject partnerAppJson = appObj.getJSONObject(currentKey);

                PartnerApp partnerApp = UsageCollector.Utils.getPartnerApp(appContext, currentKey);
                if (partnerApp == null) {
                    partnerApp = new PartnerApp();
                    apps.add(currentKey);
                }
                partnerApp.setPackageName(currentKey);
                partnerApp.setAppName(partnerAppJson.getString("AppTitle"));
                partnerApp.setInstalled(true);
                partnerApp.setHideEngagementNotif(partnerAppJson.optBoolean("HideEngagementNotification"));
                partnerApp.setInstalledAt(Utils.parseDate(partnerAppJson.getString("InstalledAt")).getTime());

                JSONArray rewardArr = rewardObj.optJSONArray(currentKey);
                // A package without a reward array is skipped before it reaches partnerApps, so
                // its app row is not written either.
                if (rewardArr == null) {
                    continue;
                }
                // maxLevel starts at -1, so an empty array records no maximum and deletes nothing;
                // missing levels read as 0. With levels 1, 2 and 3, stored levels above 3 are
                // removed.
                int maxLevel = -1;
                for (int i = 0; i < rewardArr.length(); i++) {
                    JSONObject reward = rewardArr.optJSONObject(i);
                    UsageRecord usageRecord = new UsageRecord();
                    usageRecord.setPackageName(currentKey);
                    usageRecord.setLevel(reward.optInt("Level"));
                    usageRecord.setSeconds(reward.optLong("Seconds"));
                    usageRecord.setValue(reward.optLong("Coins"));
                    usageRecord.setCurrency(reward.optString("Currency"));
                    if (usageRecord.getLevel() > maxLevel) {
                        maxLevel = usageRecord.getLevel();
                    }
                    usageRecords.add(usageRecord);
                }
                if (maxLevel > -1) {
                    // Stored levels above the new maximum are removed after the loop so the table
                    // matches the received config.
                    maxLevels.put(currentKey, maxLevel);
                }
                partnerApps.add(partnerApp);
            }
            // The deletes and both inserts run once after the loop, so a failure on any app
            // changes nothing.
            for (Map.Entry<String, Integer> maxLevel : maxLevels.entrySet()) {
                UsageCollector.Utils.deleteRewardLevelsAbove(appContext, maxLevel.getKey(), maxLevel.getValue());
            }
            UsageCollector.Utils.insertPartnerApps(appContext, partnerApps);
            UsageCollector.Utils.insertRewardLevels(appContext, usageRecords);

            Logger.debug("Privonor", "Created " + partnerApps.size() + " previously installed campaigns with " + usageRecords.size() + " reward levels" +
                    " in " + (System.currentTimeMillis() - startTimestamp) + "ms");

        } catch (Exception e) {
            Logger.logException("Pokemon", e);
        }
    }
}
