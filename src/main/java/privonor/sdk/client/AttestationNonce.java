package privonor.sdk.client;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Attestation nonce is SHA-256 over the UTF-8 concatenation of uuid, advertisingIdHashed and the
 * decimal timestamp, with no separators. E.g. "u1", "a", 5 gives "u1a5".
 */
public class AttestationNonce {
    public String uuid;
    public String advertisingIdHashed;
    public long timestamp;

    public AttestationNonce(String uuid, String advertisingIdHashed, long timestamp) {
        this.uuid = uuid;
        this.advertisingIdHashed = advertisingIdHashed;
        this.timestamp = timestamp;
    }

    public byte[] hash() throws NoSuchAlgorithmException {
        String nonceData = String.format(Locale.ROOT, "%s%s%d", uuid, advertisingIdHashed, timestamp);
        if (nonceData == null) {
            return new byte[0];
        }
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        return messageDigest.digest(nonceData.getBytes(Charset.forName("UTF-8")));
    }

    public long getTimestamp() {
        return timestamp;
    }
}
