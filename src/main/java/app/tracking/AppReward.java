/*
 * Holds one reward read from JSON; a missing or mistyped AppID or Coins key makes the constructor
 * throw JSONException.
 */
package app.tracking;

import io.privonor.sdk.BasePrivonorModel;

import org.json.JSONException;
import org.json.JSONObject;

public class AppReward extends BasePrivonorModel {
    public AppReward(JSONObject rewardInfo) throws JSONException {
        this.appId = rewardInfo.getString("AppID");
        this.coins = rewardInfo.getInt("Coins");
    }

    public int coins;
    public String appId;
}
