/*
 * Parses a terms-acceptance record from JSON. Accepted is always read; the date and version are
 * read only when it is true.
 */
package app.tracking;

import io.privonor.sdk.BasePrivonorModel;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsAcceptance extends BasePrivonorModel {

    public boolean accepted;
    public String acceptanceDate;
    public int acceptanceVersion;

    public TermsAcceptance(JSONObject jsonObject) throws JSONException {
        accepted = jsonObject.getBoolean("Accepted");
        // When not accepted, acceptanceDate stays null and acceptanceVersion stays 0. A missing
        // key throws JSONException.
        if (accepted) {
            acceptanceDate = jsonObject.getString("AcceptanceDate");
            acceptanceVersion = jsonObject.getInt("AcceptanceVersion");
        }
    }

}
