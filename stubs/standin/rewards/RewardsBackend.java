// Stand-in for the rewards backend (the ad service behind UsageCollector.Utils.buildUrl): a small
// HTTP server on com.sun.net.httpserver, bound to 127.0.0.1 on a free port, that answers the SDK's
// requests from what they carry. Point the SDK at it with the system property
// rewards.backend.url = start().
package standin.rewards;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The init (POST /v2/init/sdk/{hash}, body SdkRequestModel) keeps one user per SDK hash and
 * DeviceIDHash: a uuid made on first sight, the external user id, the profile and the terms
 * acceptance it was sent. It answers 403 for a hash not in sdkHashes (when that set is not empty),
 * 406 for a device in fraudDevices, 510 for an acceptance without the full app list while
 * requireFullAppList is set, and otherwise the user, the configs, the terms permission, the log
 * endpoint and the offerwall bundle: a zip with index.html that it builds, with its real SHA-256.
 * An "app_engage_clicked" event suppresses that app's engagement notifications for
 * suppressionMillis. Events, error reports and log lines are kept in lists. Further endpoints
 * are added with route(); a later route for the same request wins.
 */
public class RewardsBackend {

    public interface Route {
        Answer answer(Call call) throws Exception;
    }

    /**
     * A request: its method, path, the path pattern's groups, its query and its body.
     */
    public static class Call {
        public final String method;
        public final String path;
        public final List<String> groups = new ArrayList<>();
        public final Map<String, String> query = new HashMap<>();
        public final byte[] body;

        public Call(String method, String path, String rawQuery, byte[] body) {
            this.method = method;
            this.path = path;
            this.body = body;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) {
                        query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                    }
                }
            }
        }

        public String group(int index) {
            return groups.get(index - 1);
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }

        static String decode(String text) {
            try {
                return URLDecoder.decode(text, "UTF-8");
            } catch (IOException e) {
                return text;
            }
        }
    }

    public static class Answer {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Answer json(int status, Object json) {
            return new Answer(status, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A user as this backend keeps it.
     */
    public static class User {
        public final String uuid;
        public final String sdkHash;
        public final String deviceIdHash;
        public boolean seen;
        public String externalUserId;
        public String profileValue;
        public String profileDate;
        public boolean accepted;
        public String acceptanceDate;
        public int acceptanceVersion;
        public String deviceId;
        public JSONArray apps;
        public JSONArray usageHistory;
        public final Map<String, Long> suppressedUntil = new ConcurrentHashMap<>();

        public User(String sdkHash, String deviceIdHash) {
            this.uuid = UUID.randomUUID().toString();
            this.sdkHash = sdkHash;
            this.deviceIdHash = deviceIdHash;
        }
    }

    /** The SDK hashes it knows; empty means any. */
    public final Set<String> sdkHashes = ConcurrentHashMap.newKeySet();
    /** DeviceIDHashes of devices flagged as fraud. */
    public final Set<String> fraudDevices = ConcurrentHashMap.newKeySet();
    public volatile boolean requireFullAppList;
    /** The version of its terms, recorded with a first acceptance. */
    public volatile int termsVersion = 1;
    public volatile long suppressionMillis = 24 * 3600 * 1000L;
    /** Name/Value configs sent with every init ("config_" entries) and bundle configs. */
    public final JSONArray configs = new JSONArray();
    public final JSONArray bundleConfigs = new JSONArray();
    /** Further keys of every init answer, such as "SupportsPIRRewards" or "BMEnabled". */
    public final JSONObject flags = new JSONObject();
    public final int bundleVersion;
    public final byte[] bundle;
    public final String bundleChecksum;

    /** Users by SDK hash + "/" + DeviceIDHash. */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<JSONObject> initRequests = new CopyOnWriteArrayList<>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final List<JSONObject> errorReports = new CopyOnWriteArrayList<>();
    public final List<JSONObject> logLines = new CopyOnWriteArrayList<>();
    public final List<Object[]> routes = new CopyOnWriteArrayList<>();
    /** S2S clicks and views (the request body with "PackageName" added) and diagnostics uploads. */
    public final List<JSONObject> s2sClicks = new CopyOnWriteArrayList<>();
    public final List<JSONObject> s2sViews = new CopyOnWriteArrayList<>();
    public final List<JSONObject> diagnostics = new CopyOnWriteArrayList<>();
    public HttpServer server;
    public String url;
    /** Installs, usage and rewards (TrackingEndpoints); made after routes, which it adds to. */
    public final TrackingEndpoints tracking = new TrackingEndpoints(this);

    public RewardsBackend() throws IOException {
        bundleVersion = 1;
        bundle = buildBundle(bundleVersion);
        bundleChecksum = sha256(bundle);
        route("POST", "/v2/init/sdk/([^/]+)", this::init);
        route("POST", "/v2/event/sdk/([^/]+)/user/([^/]+)", this::event);
        route("POST", "/v2/error/sdk/([^/]+)", call -> {
            errorReports.add(call.json());
            return Answer.json(200, new JSONObject().put("ReportID", UUID.randomUUID().toString()));
        });
        route("POST", "/v1/logs", call -> {
            JSONObject body = call.json();
            JSONArray lines = body.getJSONArray("Lines");
            for (int i = 0; i < lines.length(); i++) {
                logLines.add(lines.getJSONObject(i).put("Device", body.optJSONObject("Device")));
            }
            return Answer.json(200, new JSONObject().put("Lines", lines.length()));
        });
        route("GET", "/bundles/(\\d+)/ow.zip", call -> Integer.parseInt(call.group(1)) == bundleVersion
                ? new Answer(200, "application/zip", bundle) : Answer.json(404, new JSONObject().put("Error", "no such bundle")));
        route("GET", "/v2/engagement/sdk/([^/]+)/user/([^/]+)/suppression", call -> {
            User user = userByUuid(call.group(2));
            if (user == null) {
                return Answer.json(404, new JSONObject().put("Error", "unknown user"));
            }
            JSONObject apps = new JSONObject();
            for (Map.Entry<String, Long> entry : user.suppressedUntil.entrySet()) {
                if (entry.getValue() > System.currentTimeMillis()) {
                    apps.put(entry.getKey(), formatDate(entry.getValue()));
                }
            }
            return Answer.json(200, new JSONObject().put("Apps", apps));
        });
        route("POST", "/v2/usage/sdk/([^/]+)/user/([^/]+)/device/([^/]+)/history", call -> {
            User user = userByUuid(call.group(2));
            if (user == null) {
                return Answer.json(404, new JSONObject().put("Error", "unknown user"));
            }
            user.usageHistory = call.json().getJSONArray("Usages");
            return Answer.json(200, new JSONObject().put("Apps", user.usageHistory.length()));
        });
        // An icon: a 16x16 PNG in a colour made from its name.
        route("GET", "/icons/(.+)\\.png", call -> {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < 256; i++) {
                image.setRGB(i % 16, i / 16, call.group(1).hashCode() | 0xFF000000);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return new Answer(200, "image/png", png.toByteArray());
        });
        // Tracking links of an app: a click answers a new click uuid and the app's market link.
        route("POST", "/s2s/click/([^/]+)", call -> {
            s2sClicks.add(call.json().put("PackageName", call.group(1)));
            return Answer.json(200, new JSONObject().put("ClickUUID", UUID.randomUUID().toString())
                    .put("MarketLink", "market://details?id=" + call.group(1)));
        });
        route("POST", "/s2s/view/([^/]+)", call -> {
            s2sViews.add(call.json().put("PackageName", call.group(1)));
            return Answer.json(200, new JSONObject().put("ViewUUID", UUID.randomUUID().toString()));
        });
        // A diagnostics upload (DiagnosticsRequest) needs its token; the answer names the report.
        route("POST", "/v1/diagnostics", call -> {
            JSONObject upload = call.json();
            if (upload.optString("Token").isEmpty()) {
                return Answer.json(400, new JSONObject().put("Error", "token missing"));
            }
            diagnostics.add(upload);
            return Answer.json(200, new JSONObject().put("UUID", UUID.randomUUID().toString())
                    .put("UploadedAt", formatDate(System.currentTimeMillis())));
        });
    }

    /**
     * Adds an endpoint. pathRegex must match the whole path; its groups are the call's groups.
     */
    public void route(String method, String pathRegex, Route route) {
        routes.add(0, new Object[]{method, Pattern.compile(pathRegex), route});
    }

    /**
     * Starts the server and returns its base URL, e.g. "http://127.0.0.1:41234".
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    public User userByUuid(String uuid) {
        for (User user : users.values()) {
            if (user.uuid.equals(uuid)) {
                return user;
            }
        }
        return null;
    }

    public void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            requests.add(method + " " + path);
            Call call = new Call(method, path, exchange.getRequestURI().getRawQuery(), exchange.getRequestBody().readAllBytes());
            answer = Answer.json(404, new JSONObject().put("Error", "no such endpoint"));
            for (Object[] route : routes) {
                Matcher matcher = ((Pattern) route[1]).matcher(path);
                if (route[0].equals(method) && matcher.matches()) {
                    for (int i = 1; i <= matcher.groupCount(); i++) {
                        call.groups.add(matcher.group(i));
                    }
                    answer = ((Route) route[2]).answer(call);
                    break;
                }
            }
        } catch (Exception e) {
            answer = new Answer(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer.body);
        out.close();
    }

    public Answer init(Call call) throws JSONException {
        String sdkHash = call.group(1);
        JSONObject request = call.json();
        initRequests.add(request);
        if (!sdkHashes.isEmpty() && !sdkHashes.contains(sdkHash)) {
            return Answer.json(403, new JSONObject().put("Error", "unknown SDK hash"));
        }
        String deviceIdHash = request.getString("DeviceIDHash");
        if (fraudDevices.contains(deviceIdHash)) {
            return Answer.json(406, new JSONObject().put("Error", "not available for this user"));
        }
        boolean accepting = request.optBoolean("Accepted");
        if (accepting && requireFullAppList && !request.optBoolean("FullAppList")) {
            return Answer.json(510, new JSONObject().put("Error", "profile prediction needs the full app list"));
        }
        User user = users.computeIfAbsent(sdkHash + "/" + deviceIdHash, key -> new User(sdkHash, deviceIdHash));
        boolean isNewUser = !user.seen;
        user.seen = true;
        if (request.has("ExternalUserID")) {
            user.externalUserId = request.getString("ExternalUserID");
        }
        if (request.has("ProvidedGender") || request.has("ProvidedDayOfBirth")) {
            user.profileValue = request.optString("ProvidedGender", null);
            user.profileDate = request.optString("ProvidedDayOfBirth", null);
        }
        if (accepting) {
            user.accepted = true;
            user.acceptanceDate = request.optString("AcceptanceDate", formatDate(System.currentTimeMillis()));
            user.acceptanceVersion = request.optInt("AcceptanceVersion") > 0 ? request.getInt("AcceptanceVersion") : termsVersion;
            user.deviceId = request.optString("DeviceID", null);
            if (request.has("Apps")) {
                user.apps = new JSONArray(request.getString("Apps"));
            }
        }
        JSONObject permission = new JSONObject().put("Accepted", user.accepted);
        if (user.accepted) {
            permission.put("AcceptanceDate", user.acceptanceDate).put("AcceptanceVersion", user.acceptanceVersion);
        }
        JSONObject answer = new JSONObject()
                .put("UserUUID", user.uuid)
                .put("ExternalUserID", user.externalUserId)
                .put("IsNewUser", isNewUser)
                .put("LogEndpoint", url + "/v1/logs")
                .put("ProfileValue", user.profileValue)
                .put("ProfileDate", user.profileDate)
                .put("Configs", configs)
                .put("Permission", permission)
                .put("DownloadBundles", true)
                .put("Bundles", new JSONArray().put(new JSONObject()
                        .put("URL", url + "/bundles/" + bundleVersion + "/ow.zip")
                        .put("Version", bundleVersion)
                        .put("Checksum", bundleChecksum)))
                .put("BundleConfigs", bundleConfigs);
        for (Iterator<String> keys = flags.keys(); keys.hasNext(); ) {
            String key = keys.next();
            answer.put(key, flags.get(key));
        }
        return Answer.json(200, answer);
    }

    public Answer event(Call call) throws JSONException {
        JSONObject event = call.json();
        events.add(event);
        User user = userByUuid(call.group(2));
        JSONObject context = event.optJSONObject("Context");
        if (user != null && "app_engage_clicked".equals(event.optString("Message")) && context != null && context.has("app_id")) {
            user.suppressedUntil.put(context.getString("app_id"), System.currentTimeMillis() + suppressionMillis);
        }
        return Answer.json(200, new JSONObject().put("EventID", UUID.randomUUID().toString()));
    }

    /**
     * An offerwall bundle: index.html and a script naming its version.
     */
    public static byte[] buildBundle(int version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(("<!DOCTYPE html><html><head><script src=\"ow.js\"></script></head>"
                    + "<body><div id=\"offerwall\"></div></body></html>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("ow.js"));
            zip.write(("var bundleVersion = " + version + ";").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    public static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String formatDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
