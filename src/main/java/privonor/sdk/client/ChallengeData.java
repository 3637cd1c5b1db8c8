/*
 * Groups a challenge number with its result, signature and udsNames array in public, non-final
 * fields that the constructor fills.
 */
package privonor.sdk.client;

import org.json.JSONArray;

/**
 * A register challenge with its solution: the result and the signature from
 * DeviceUtils.solveChallenge, sent as token and token2.
 */
public class ChallengeData {
    public long challenge;
    public String result;
    public String signature;
    public JSONArray udsNames;

    public ChallengeData(long challenge, String result, String signature, JSONArray udsNames) {
        this.challenge = challenge;
        this.result = result;
        this.signature = signature;
        this.udsNames = udsNames;
    }
}
