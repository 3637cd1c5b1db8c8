/*
 * Gathers the device's ids for registration and answers a server challenge. solveChallenge reads
 * ANDROID_ID through getDeviceId and hashes the challenge with that id using sha256Hex. It then
 * signs the challenge and the result with HMAC-SHA256 keyed by the same id, and hex encodes both.
 * Finally it fills the caller's RegisterTokenExtra with the socket names from readSocketNames.
 * buildDeviceIdJson puts the same id, the package name and the caller's ids into one object.
 */
package io.privonor.protection;

import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device identity and the register challenge, in plain Java: nothing native is loaded.
 */
public final class DeviceUtils {

    /**
     * Receives the advertising id, or "errorReading" when it could not be read.
     */
    public interface AdvertisingIdCallback {
        void onAdvertisingIdResult(String id);
    }

    /**
     * The solved challenge: result is the hex SHA-256 of challenge + ":" + device id, signature
     * the hex HMAC-SHA256 of challenge + ":" + result keyed with the device id.
     */
    public static final class ChallengeResult {
        public final String result;
        public final String signature;

        public ChallengeResult(String result, String signature) {
            this.result = result;
            this.signature = signature;
        }

        public String getResult() {
            return result;
        }

        public String getSignature() {
            return signature;
        }
    }

    private DeviceUtils() {
    }

    /**
     * Always null: there is no native library whose load could have failed.
     */
    public static Throwable getLoadError() {
        return null;
    }

    /**
     * The ids that name this device and user: the platform device id (Settings.Secure.ANDROID_ID),
     * the package, and the three ids the caller passes.
     */
    public static JSONObject buildDeviceIdJson(Context context, String externalUserId, String clientUserId, String advertisingId) throws JSONException {
        JSONObject json = new JSONObject();
        // On Android, JSONObject.put with a null value removes the name, so any null id is left
        // out of the object instead of being stored as null.
        json.put("androidId", getDeviceId(context));
        json.put("packageName", context.getPackageName());
        json.put("externalUserId", externalUserId);
        json.put("clientUserId", clientUserId);
        json.put("advertisingId", advertisingId);
        return json;
    }

    /**
     * Solves a register challenge for this device and lists the named local (unix domain) sockets
     * in extra.udsNames.
     */
    public static ChallengeResult solveChallenge(Context context, String challenge, RegisterTokenExtra extra) throws GeneralSecurityException {
        String deviceId = getDeviceId(context);
        // Example: challenge "abc" with device id "x1" hashes the text "abc:x1"; the signature
        // then covers "abc:" followed by that hex result.
        String result = sha256Hex(challenge + ":" + deviceId);
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is the UTF-8 bytes of the device id, so only a party that holds the same id can
        // recompute the signature.
        mac.init(new SecretKeySpec(deviceId.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = hex(mac.doFinal((challenge + ":" + result).getBytes(StandardCharsets.UTF_8)));
        // The socket list is written into the caller's extra only after both digests succeed. A
        // GeneralSecurityException thrown earlier leaves extra unchanged.
        extra.udsNames = readSocketNames();
        return new ChallengeResult(result, signature);
    }

    static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Path column of /proc/net/unix (abstract names start with "@"); empty when unreadable.
     */
    static JSONArray readSocketNames() {
        Set<String> names = new LinkedHashSet<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/unix"))) {
            // The first line is the column header, which is read and thrown away before the loop.
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                // The path is the eighth column. Entries without a path have only seven columns
                // and are skipped.
                String[] columns = line.trim().split("\\s+");
                if (columns.length >= 8) {
                    // The LinkedHashSet drops repeated names and keeps them in the order first
                    // seen.
                    names.add(columns[7]);
                }
            }
        } catch (IOException e) {
            // no socket table on this system
        }
        // Names read before an IOException are still returned.
        return new JSONArray(names);
    }

    /**
     * Hex SHA-256 of the UTF-8 bytes of a string.
     */
    public static String sha256Hex(String value) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints each byte as two lowercase hex digits. A negative byte such as -1 is
            // formatted as its unsigned value, ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
