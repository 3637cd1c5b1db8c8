// Stand-in for the rewards backend's install, usage and reward endpoints (part of the RewardsBackend
// stand-in, which creates it as its field "tracking"): it keeps per user the installs and the usage
// it was sent, and answers from them and from the campaigns a test gives it.
package standin.rewards;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Endpoints (all answer 404 for an unknown user uuid):
 * <ul>
 * <li>POST /v2/reward/sdk/{hash}/user/{uuid}/device/{id}/installed, body {"Apps": [{"AppID",
 * "AppTitle", "ClickUUID", "ViewUUID", "InstalledAt"}]}: records the installs; a campaign app with
 * a post-install reward now owes it. Answers all installs of the user as {"Apps": {package:
 * {"AppTitle", "InstalledAt", "HideEngagementNotification"}}, "RewardConfigs": {package: levels}}.</li>
 * <li>GET /v2/reward/sdk/{hash}/user/{uuid}/usages: {"AppUsages": {package: milliseconds}}, 404
 * while no usage was sent.</li>
 * <li>POST /v2/usage/sdk/{hash}/user/{uuid}/device/{id}, body {"TransactionID", "Usages":
 * [{"AppID", "Start", "Stop"}]}: adds each interval not sent before (package and start) to the
 * app's usage. When the usage reaches a higher reward level, the end of the app's last interval is
 * its last reward time. Answers {"AppUsages", "LastRewardTimes", "RewardConfigs"} of the apps
 * sent.</li>
 * <li>GET /v2/reward/advance/sdk/{hash}/user/{uuid}/device/{id}/progress: {"Apps": [{"AppID",
 * "Coins"}]}, the post-install rewards owed, each answered once.</li>
 * </ul>
 */
public class TrackingEndpoints {

    /**
     * What the backend keeps of one user.
     */
    public static class Tracking {
        public final JSONObject installs = new JSONObject();
        public final Map<String, Long> usage = new ConcurrentHashMap<>();
        public final Map<String, Long> lastRewardTimes = new ConcurrentHashMap<>();
        public final Set<String> intervals = ConcurrentHashMap.newKeySet();
        public final Map<String, Integer> owedRewards = new ConcurrentHashMap<>();
    }

    /** Campaigns: the reward levels by package ([{"Level", "Seconds", "Coins", "Currency"}]). */
    public final Map<String, JSONArray> rewardLevels = new ConcurrentHashMap<>();
    /** Campaigns: the coins for installing, by package. */
    public final Map<String, Integer> postInstallRewards = new ConcurrentHashMap<>();
    /** By user uuid. */
    public final Map<String, Tracking> users = new ConcurrentHashMap<>();
    public final RewardsBackend backend;

    public TrackingEndpoints(RewardsBackend backend) {
        this.backend = backend;
        backend.route("POST", "/v2/reward/sdk/([^/]+)/user/([^/]+)/device/([^/]+)/installed", call -> {
            Tracking tracking = tracking(call.group(2));
            if (tracking == null) {
                return unknownUser();
            }
            JSONArray apps = call.json().getJSONArray("Apps");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                String packageName = app.getString("AppID");
                if (!tracking.installs.has(packageName) && postInstallRewards.containsKey(packageName)) {
                    tracking.owedRewards.put(packageName, postInstallRewards.get(packageName));
                }
                tracking.installs.put(packageName, new JSONObject().put("AppTitle", app.optString("AppTitle", packageName))
                        .put("InstalledAt", app.getString("InstalledAt")).put("HideEngagementNotification", false));
            }
            JSONObject levels = new JSONObject();
            for (Iterator<String> keys = tracking.installs.keys(); keys.hasNext(); ) {
                String packageName = keys.next();
                levels.put(packageName, levels(packageName));
            }
            return RewardsBackend.Answer.json(200, new JSONObject().put("Apps", tracking.installs).put("RewardConfigs", levels));
        });
        backend.route("GET", "/v2/reward/sdk/([^/]+)/user/([^/]+)/usages", call -> {
            Tracking tracking = tracking(call.group(2));
            if (tracking == null || tracking.usage.isEmpty()) {
                return tracking == null ? unknownUser() : RewardsBackend.Answer.json(404, new JSONObject().put("Error", "no usage"));
            }
            return RewardsBackend.Answer.json(200, new JSONObject().put("AppUsages", new JSONObject(tracking.usage)));
        });
        backend.route("POST", "/v2/usage/sdk/([^/]+)/user/([^/]+)/device/([^/]+)", call -> {
            Tracking tracking = tracking(call.group(2));
            if (tracking == null) {
                return unknownUser();
            }
            JSONArray usages = call.json().getJSONArray("Usages");
            Map<String, Long> usageBefore = new HashMap<>();
            Map<String, Long> lastStops = new HashMap<>();
            for (int i = 0; i < usages.length(); i++) {
                JSONObject interval = usages.getJSONObject(i);
                String packageName = interval.getString("AppID");
                usageBefore.putIfAbsent(packageName, tracking.usage.getOrDefault(packageName, 0L));
                lastStops.merge(packageName, interval.getLong("Stop"), Math::max);
                if (tracking.intervals.add(packageName + "@" + interval.getLong("Start"))) {
                    tracking.usage.merge(packageName, Math.max(0, interval.getLong("Stop") - interval.getLong("Start")), Long::sum);
                }
            }
            JSONObject appUsages = new JSONObject();
            JSONObject rewardTimes = new JSONObject();
            JSONObject levels = new JSONObject();
            for (String packageName : usageBefore.keySet()) {
                long total = tracking.usage.getOrDefault(packageName, 0L);
                if (level(packageName, total) > level(packageName, usageBefore.get(packageName))) {
                    tracking.lastRewardTimes.put(packageName, lastStops.get(packageName));
                }
                appUsages.put(packageName, total);
                if (tracking.lastRewardTimes.containsKey(packageName)) {
                    rewardTimes.put(packageName, tracking.lastRewardTimes.get(packageName));
                }
                levels.put(packageName, levels(packageName));
            }
            return RewardsBackend.Answer.json(200, new JSONObject().put("AppUsages", appUsages).put("LastRewardTimes", rewardTimes)
                    .put("RewardConfigs", levels));
        });
        backend.route("GET", "/v2/reward/advance/sdk/([^/]+)/user/([^/]+)/device/([^/]+)/progress", call -> {
            Tracking tracking = tracking(call.group(2));
            if (tracking == null) {
                return unknownUser();
            }
            JSONArray apps = new JSONArray();
            for (String packageName : tracking.owedRewards.keySet()) {
                apps.put(new JSONObject().put("AppID", packageName).put("Coins", tracking.owedRewards.remove(packageName)));
            }
            return RewardsBackend.Answer.json(200, new JSONObject().put("Apps", apps));
        });
    }

    /**
     * The tracking of a user the init made, or null.
     */
    public Tracking tracking(String uuid) {
        return backend.userByUuid(uuid) == null ? null : users.computeIfAbsent(uuid, key -> new Tracking());
    }

    public JSONArray levels(String packageName) {
        return rewardLevels.getOrDefault(packageName, new JSONArray());
    }

    /**
     * The highest level whose seconds, added to those of the levels before it (given in ascending
     * order), fit into the usage; 0 for none.
     */
    public int level(String packageName, long usageMillis) {
        long seconds = 0;
        int reached = 0;
        JSONArray levels = levels(packageName);
        for (int i = 0; i < levels.length(); i++) {
            seconds += levels.optJSONObject(i).optLong("Seconds");
            if (seconds * 1000 <= usageMillis) {
                reached = levels.optJSONObject(i).optInt("Level");
            }
        }
        return reached;
    }

    public static RewardsBackend.Answer unknownUser() throws JSONException {
        return RewardsBackend.Answer.json(404, new JSONObject().put("Error", "unknown user"));
    }
}
