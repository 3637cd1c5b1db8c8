package privonor.sdk.client;

import org.json.JSONArray;

/**
 * A register challenge with its solution: token is the result and token2 the signature from
 * DeviceUtils.solveChallenge.
 */
public class ChallengeData {
    public long challenge;
    public String token;
    public String token2;
    public JSONArray udsNames;

    public ChallengeData(long challenge, String token, String token2, JSONArray udsNames) {
        this.challenge = challenge;
        this.token = token;
        this.token2 = token2;
        this.udsNames = udsNames;
    }
}
