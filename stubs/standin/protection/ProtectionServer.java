// Stand-in for the fraud-protection backend (JsonPayloads.Environment): a small working
// replacement on com.sun.net.httpserver, bound to 127.0.0.1 on a free port. Point the SDK at it
// with the system property protection.backend.url = url().
package standin.protection;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Answers the SDK from what its requests carry. Every request needs the X-API-KEY the server was
 * made with (else 401) and a Date header within 15 minutes of the server clock (else 400).
 * register-challenge issues a one-time challenge; create and device update accept only a correct
 * solution of an issued challenge (result = hex SHA-256 of challenge:androidId, signature = hex
 * HMAC-SHA256 of challenge:result keyed with the androidId). Phone check answers 100 (code sent
 * by SMS), 101 (not an international number), 102 (already verified by this user), 103 (verified
 * by another user), 104 (too many checks), 105 (country code 0); phone verify answers 200
 * (verified), 203 (verified, replacing an earlier number), 201 (wrong or no code), 202 (too many
 * wrong codes), 204 (number verified on too many devices of this user).
 */
public class ProtectionServer {
    public static final int MAX_PHONE_CHECKS = 3;
    public static final int MAX_CODE_ATTEMPTS = 3;
    public static final int MAX_PHONE_DEVICES = 2;
    public static final int MAX_FACE_ATTEMPTS = 3;

    public final String apiKey;
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /**
     * Text of the last SMS sent to each phone number.
     */
    public final Map<String, String> sentSms = new ConcurrentHashMap<>();
    /**
     * Path of every request, in order of arrival.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<JSONObject> infoLogs = new CopyOnWriteArrayList<>();
    public final List<JSONObject> errorLogs = new CopyOnWriteArrayList<>();
    private final Set<Long> challenges = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private String faceMapPublicKey;
    private HttpServer server;

    public static class User {
        public final String uuid;
        public JSONObject deviceId;
        public boolean attested;
        public String verifiedPhone;
        public String pendingPhone;
        public String code;
        public int phoneChecks;
        public int wrongCodes;
        public int faceAttempts;
        public Boolean faceApproved;

        User(String uuid) {
            this.uuid = uuid;
        }
    }

    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public ProtectionServer(String apiKey) {
        this.apiKey = apiKey;
    }

    public ProtectionServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The face reviewer's decision on the user's last scan.
     */
    public synchronized void review(String uuid, boolean approved) {
        users.get(uuid).faceApproved = approved;
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestHeaders(), path, body.isEmpty() ? new JSONObject() : new JSONObject(body)).toString();
        } catch (Failure e) {
            status = e.status;
            answer = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    synchronized JSONObject answer(Headers headers, String path, JSONObject body) throws Exception {
        if (!apiKey.equals(headers.getFirst("X-API-KEY"))) {
            throw new Failure(401, "unknown api key");
        }
        String date = headers.getFirst("Date");
        if (date == null || Duration.between(ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME),
                ZonedDateTime.now()).abs().toMinutes() > 15) {
            throw new Failure(400, "missing or stale Date");
        }
        JSONObject answer = new JSONObject();
        switch (path) {
            case "/v0/register-challenge":
                long challenge = random.nextLong() & Long.MAX_VALUE;
                challenges.add(challenge);
                return answer.put("challenge", challenge);
            case "/v0/user/create": {
                checkSolution(body);
                User user = new User(UUID.randomUUID().toString());
                user.deviceId = body.getJSONObject("deviceId");
                users.put(user.uuid, user);
                return answer.put("uuid", user.uuid);
            }
            case "/v0/user/device/update": {
                User user = user(body);
                checkSolution(body);
                user.deviceId = body.getJSONObject("deviceId");
                return answer.put("uuid", user.uuid);
            }
            case "/v0/safetynet":
                return answer.put("attested", attest(user(body), body));
            case "/v0/phone-verification/check":
                return answer.put("code", checkPhone(user(body), body));
            case "/v0/phone-verification/verify":
                return answer.put("code", verifyPhone(user(body), body.optString("validationCode")));
            case "/v0/phone-verification/status":
                return answer.put("verified", user(body).verifiedPhone != null);
            case "/v0/passport-verification/init":
                return initPassport(user(body), body.optString("client"));
            case "/v0/passport-verification/status": {
                User user = user(body);
                boolean verified = Boolean.TRUE.equals(user.faceApproved);
                return answer.put("verified", verified)
                        .put("pendingReview", user.faceAttempts > 0 && user.faceApproved == null)
                        .put("maxAttemptsReached", !verified && user.faceAttempts >= MAX_FACE_ATTEMPTS);
            }
            case "/v0/log/info":
                infoLogs.add(body);
                return answer;
            case "/v0/log/error":
                errorLogs.add(body);
                return answer;
            default:
                throw new Failure(404, "no such endpoint");
        }
    }

    User user(JSONObject body) throws Failure {
        User user = users.get(body.optString("uuid"));
        if (user == null) {
            throw new Failure(404, "unknown uuid");
        }
        return user;
    }

    void checkSolution(JSONObject body) throws Exception {
        long challenge = body.getLong("challenge");
        String androidId = body.getJSONObject("deviceId").optString("androidId");
        String result = hex(sha256(challenge + ":" + androidId));
        if (!challenges.remove(challenge) || !result.equals(body.optString("token"))
                || !hex(hmac(androidId, challenge + ":" + result)).equals(body.optString("token2"))) {
            throw new Failure(403, "challenge not solved");
        }
    }

    /**
     * A JWS whose payload carries nonce = SHA-256(uuid + hex SHA-256(advertisingId) + timestamp),
     * the package of the device id and basic integrity.
     */
    boolean attest(User user, JSONObject body) throws Exception {
        String[] parts = body.optString("jwsResult").split("\\.");
        JSONObject deviceId = body.getJSONObject("deviceId");
        if (parts.length == 3) {
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            String nonce = user.uuid + hex(sha256(deviceId.optString("advertisingId"))) + body.getLong("timestamp");
            user.attested = payload.optString("nonce").equals(Base64.getEncoder().encodeToString(sha256(nonce)))
                    && payload.optString("apkPackageName").equals(deviceId.optString("packageName"))
                    && payload.optBoolean("basicIntegrity");
        } else {
            user.attested = false;
        }
        return user.attested;
    }

    int checkPhone(User user, JSONObject body) {
        String phone = body.optString("phoneNumber").replaceAll("[\\s()-]", "");
        if (!phone.matches("\\+\\d{7,15}")) {
            return 101;
        }
        if (phone.startsWith("+0")) {
            return 105;
        }
        if (phone.equals(user.verifiedPhone)) {
            return 102;
        }
        for (User other : users.values()) {
            if (phone.equals(other.verifiedPhone) && !externalUserId(other).equals(externalUserId(user))) {
                return 103;
            }
        }
        if (++user.phoneChecks > MAX_PHONE_CHECKS) {
            return 104;
        }
        user.pendingPhone = phone;
        user.code = String.format("%06d", random.nextInt(1000000));
        user.wrongCodes = 0;
        sentSms.put(phone, "<#> Your verification code is " + user.code + "\n" + body.optString("appHash"));
        return 100;
    }

    int verifyPhone(User user, String code) {
        if (user.code == null) {
            return 201;
        }
        if (user.wrongCodes >= MAX_CODE_ATTEMPTS) {
            return 202;
        }
        if (!user.code.equals(code)) {
            return ++user.wrongCodes >= MAX_CODE_ATTEMPTS ? 202 : 201;
        }
        int devices = 0;
        for (User other : users.values()) {
            if (other != user && user.pendingPhone.equals(other.verifiedPhone)) {
                devices++;
            }
        }
        if (devices >= MAX_PHONE_DEVICES) {
            return 204;
        }
        int result = user.verifiedPhone == null ? 200 : 203;
        user.verifiedPhone = user.pendingPhone;
        user.pendingPhone = null;
        user.code = null;
        return result;
    }

    /**
     * Starts a face scan attempt (awaiting review) and hands out a licence for the client app.
     */
    JSONObject initPassport(User user, String client) throws Exception {
        if (faceMapPublicKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            faceMapPublicKey = "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(generator.generateKeyPair().getPublic().getEncoded())
                    + "\n-----END PUBLIC KEY-----\n";
        }
        user.faceAttempts++;
        user.faceApproved = null;
        String deviceKey = "d" + hex(sha256(client)).substring(0, 31);
        String licence = "appId = " + client + "\nexpiryDate = " + LocalDate.now().plusYears(1)
                + "\ndeviceKeyIdentifier = " + deviceKey + "\n";
        licence += "key = " + hex(hmac(apiKey, licence)) + "\n";
        return new JSONObject().put("deviceLicenseKey", deviceKey).put("publicFaceMapEncryptionKey", faceMapPublicKey)
                .put("licenseText", licence).put("verificationMode", 1);
    }

    static String externalUserId(User user) {
        return user.deviceId.optString("externalUserId");
    }

    static byte[] sha256(String value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] hmac(String key, String value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
