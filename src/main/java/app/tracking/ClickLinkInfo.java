package app.tracking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A click UUID with its market link, read from JSON.
 */
public final class ClickLinkInfo {

    public final String clickUuid;
    public final String marketLink;

    /**
     * getString throws JSONException when either key is absent, so both keys are required.
     */
    public ClickLinkInfo(JSONObject json) throws JSONException {
        this.clickUuid = json.getString("ClickUUID");
        this.marketLink = json.getString("MarketLink");
    }

    public String getClickUuid() {
        return clickUuid;
    }

    public String getMarketLink() {
        return marketLink;
    }

}
