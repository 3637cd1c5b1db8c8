/*
 * Builds error reports and sends them. A caller creates a report for a component, fills in
 * message, priority, throwable and extras through the setters or their aliases, and calls send.
 * send always logs through Logger. Only after attach has stored an application context does it go
 * on: it checks and stores a per-report timestamp through SharedPreferencesProvider, then posts
 * the body from toJson to the SDK error endpoint through BackendApi. The static context is shared
 * by all reports, so attach must run before send for anything to be posted.
 */
package app.tracking;

import android.content.Context;
import android.util.Log;

import app.tracking.UsageCollector.Utils;

import io.privonor.sdk.Privonor;
import io.privonor.sdk.SharedPreferencesProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A report of an unexpected failure, posted to the backend by send(). The same component and
 * message go out at most once a day: the time of the last send is kept under "__err" + component +
 * ":" + message (SdkInitTask drops such entries after a day).
 */
public class ErrorReport {
    public enum ErrorPriority { LOW, MEDIUM, HIGH }

    /** The application context of the SDK's last init; without one reports are only logged. */
    public static volatile Context context;

    public final String component;
    /**
     * putExtra writes here, and the contents are nested under "Extra" in the posted JSON.
     */
    public final JSONObject extras = new JSONObject();
    public String message;
    public ErrorPriority priority = ErrorPriority.LOW;
    public boolean important;
    public Throwable throwable;

    public ErrorReport(String component) {
        this.component = component;
    }

    public static ErrorReport create(String component) {
        return new ErrorReport(component);
    }

    public static void attach(Context c) {
        if (c != null) {
            // Keeping the application context rather than the given one avoids holding on to an
            // activity that may be destroyed. Each later call replaces the stored context.
            context = c.getApplicationContext();
        }
    }

    public static void setContext(Context c) {
        attach(c);
    }

    public void message(String message) {
        this.message = message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void priority(ErrorPriority priority) {
        this.priority = priority;
    }

    public void setPriority(ErrorPriority priority) {
        this.priority = priority;
    }

    public void throwable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void setCause(Throwable throwable) {
        this.throwable = throwable;
    }

    public void setException(Exception exception) {
        this.throwable = exception;
    }

    public void putExtra(String key, Object value) {
        try {
            // JSONObject.put throws for a non-finite double or a null key. Such an extra is
            // dropped with a warning, and the other extras stay.
            extras.put(key, value);
        } catch (JSONException e) {
            Logger.warn("ErrorReport", "Cannot add extra " + key, e);
        }
    }

    public void putString(String key, String value) {
        putExtra(key, value);
    }

    public void putInt(String key, int value) {
        putExtra(key, value);
    }

    public void putBoolean(String key, boolean value) {
        putExtra(key, value);
    }

    /**
     * Important reports are sent even within a day of the same report.
     */
    public void markImportant() {
        important = true;
    }

    public void flag() {
        markImportant();
    }

    public JSONObject toJson(Context c) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Component", component);
        json.put("Message", message);
        json.put("Priority", priority.name());
        json.put("Important", important);
        // The package name comes from the context passed in here, not from the static context, so
        // toJson works for any report given a context.
        json.put("AppID", c.getPackageName());
        json.put("SDKVersion", Privonor.getVersion());
        json.put("Timestamp", Utils.getTimestamp());
        json.put("Extra", extras);
        // Without a throwable, the three exception fields are left out of the JSON rather than set
        // to null.
        if (throwable != null) {
            json.put("Exception", throwable.getClass().getName());
            json.put("ExceptionMessage", throwable.getMessage());
            json.put("StackTrace", Log.getStackTraceString(throwable));
        }
        return json;
    }

    /**
     * Logs the report and posts it in the background. Failures are only logged.
     */
    public void send() {
        Logger.error("ErrorReport", component + ": " + message, throwable);
        Context c = context;
        if (c == null) {
            return;
        }
        try {
            // The key includes the message, so the same component with a different message is
            // throttled separately. A null message puts the text "null" into the key.
            String key = "__err" + component + ":" + message;
            long now = System.currentTimeMillis();
            // Example: a report sent at 10:00 and again at 09:00 the next day has a 23-hour gap,
            // under 86400000 ms, so the second one is skipped unless it is important. A missing
            // key reads as 0, so the first send of a report always passes.
            if (!important && now - SharedPreferencesProvider.getLong(c, key, 0L) < 86400000L) {
                Logger.debug("ErrorReport", "Already sent today: " + key);
                return;
            }
            // The timestamp is stored before the post, so a post that then fails still counts as
            // sent for the day.
            SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
            editor.putLong(key, now);
            editor.apply(c);
            BackendApi api = BackendApi.getInstance(c);
            // The URL is built from the backend's sdkId, and BackendResponseHandler receives the
            // response.
            api.postJson(c, Utils.buildUrl("/v2/error/sdk/%s", api.sdkId), toJson(c), true, new BackendResponseHandler(c));
        } catch (Exception e) {
            Logger.warn("ErrorReport", "Could not send the error report", e);
        }
    }
}
