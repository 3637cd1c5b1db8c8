package privonor.sdk.client;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Attestation nonce is SHA-256 over the UTF-8 concatenation of uuid, packageName and the decimal
 * timestamp, with no separators. E.g. "u1", "p", 5 gives "u1p5".
 */
public class AttestationNonce {
    public String uuid;
    public String packageName;
    public long timestamp;

    public AttestationNonce(String uuid, String packageName, long timestamp) {
        this.uuid = uuid;
        this.packageName = packageName;
        this.timestamp = timestamp;
    }

    public byte[] hash() throws NoSuchAlgorithmException {
        String nonceData = String.format(Locale.ROOT, "%s%s%d", uuid, packageName, timestamp);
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
