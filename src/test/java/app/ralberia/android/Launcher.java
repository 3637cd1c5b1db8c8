/*
 * Drives the app end to end without a device. It starts two local servers, publishes their URLs as
 * system properties, sets a few device facts, builds MainActivity and replays scripted method
 * calls on its channel. After start-up and after each call, settle waits until the main looper and
 * the AsyncTask pool are quiet, then prints and clears what reached Dart and drains the started
 * activities, so each block of output belongs to the call before it. toJava turns the parsed
 * arguments into the plain maps and lists a method handler receives.
 */
package app.ralberia.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.protection.ProtectionServer;
import standin.rewards.RewardsBackend;

/**
 * The program's start (see README, Start): plays the Dart side of "ralberia.channel.common". It
 * starts the stand-in servers, the Application and MainActivity under Robolectric, sends the calls
 * of the system property "calls" ("method [JSON-ish argument]; ...") and prints each answer (<-),
 * each call the activity sends back (<=) and each activity it starts. "dartUserId" is the user id
 * the Dart side has stored. Surefire does not pick this class up by default.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    static final String CHANNEL = "ralberia.channel.common";

    @Test
    public void run() throws Exception {
        RewardsBackend rewards = new RewardsBackend();
        // start returns the server's URL, which is set as a system property before the activity is
        // built or any call is sent.
        System.setProperty("rewards.backend.url", rewards.start());
        ProtectionServer protection = new ProtectionServer("app-key").start();
        System.setProperty("protection.backend.url", protection.url());
        Application app = (Application) RuntimeEnvironment.getApplication();
        // What a device gives the app: its install-time permission, a battery status, no SIM.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // A sticky broadcast stays readable by later registerReceiver calls; 80 of 100 gives a
        // level of 80 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimOperatorName("");
        shadowOf(telephony).setNetworkOperatorName("");
        String dartUserId = System.getProperty("dartUserId");
        if (dartUserId != null) {
            // as Dart's shared_preferences plugin stores an int
            app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                    .putLong("flutter.userId", Long.parseLong(dartUserId)).apply();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.flutterEngine.getDartExecutor();
        // Lets the start-up work finish and prints its output before the first call.
        settle(dart, activity);
        // Calls are split on every ';', so an argument cannot contain one; empty pieces, such as
        // the one after a trailing ';', are skipped.
        for (String call : System.getProperty("calls", "").split(";")) {
            call = call.trim();
            if (call.isEmpty()) {
                continue;
            }
            int space = call.indexOf(' ');
            String method = space < 0 ? call : call.substring(0, space);
            // Everything after the first space is parsed as one JSON value, and JSONTokener also
            // accepts a bare word. So "showUnityQuizVideo QuizVideo" passes the string QuizVideo,
            // while "getSerialNo" passes null.
            Object arguments = space < 0 ? null : toJava(new JSONTokener(call.substring(space + 1).trim()).nextValue());
            System.out.println("-> " + method + (arguments == null ? "" : " " + arguments));
            // Every reply the handler produced is printed, so a call answered twice shows two
            // lines.
            for (DartExecutor.Reply reply : dart.handleMessageFromDart(CHANNEL, new MethodCall(method, arguments))) {
                System.out.println("<- " + reply);
            }
            settle(dart, activity);
        }
        rewards.stop();
        protection.stop();
    }

    /** Runs posted and background work until all is quiet, then prints what reached Dart and the screen. */
    static void settle(DartExecutor dart, MainActivity activity) throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 30000;
        // Needs five consecutive quiet polls 20 ms apart, each after draining the main looper; any
        // active or queued AsyncTask resets the count. After 30 s it stops waiting and prints
        // whatever has arrived.
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        }
        for (MethodCall call : dart.sentToDart) {
            System.out.println("<= " + call.method + "(" + call.arguments + ")");
        }
        // Cleared so that the next settle prints only the calls made since this one.
        dart.sentToDart.clear();
        // Drains the queue of started intents, one line per started activity.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("   started " + started.getComponent().getClassName());
        }
    }

    /** JSON values as Flutter's codec hands them over: maps, lists, strings, numbers, booleans. */
    static Object toJava(Object json) throws Exception {
        // Converts recursively: objects become HashMaps, which do not keep key order, and arrays
        // become ArrayLists, with nested values converted the same way.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; numbers, strings and booleans pass through as parsed,
        // with 7 arriving as an Integer.
        return json == JSONObject.NULL ? null : json;
    }
}
