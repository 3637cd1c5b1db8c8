/*
 * Every logging call passes through log(). The level helpers and their aliases only choose an
 * android.util.Log priority and a level name. The remote sink and the attached context are static,
 * shared by all threads, and can be set at any time. Until attachContext has run, nothing is
 * written to the file.
 */
package app.tracking;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import app.logging.remote.LogSink;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's logger. Each message goes to android.util.Log under its tag, to the remote sink when
 * one is set, and to the debug log file when file logging is on. Public messages are meant for the
 * app's developer and always use the tag "Privonor".
 */
public final class Logger {
    /**
     * Set by SdkInitTask.saveInitResponse when the init response names a log endpoint.
     */
    public static final AtomicReference<LogSink> remoteSink = new AtomicReference<>();
    /**
     * Written by attachContext and read without a lock, which is why it is volatile. getLogFile
     * assumes it is non-null.
     */
    public static volatile Context appContext;

    /**
     * Keeps the application context, which file logging needs. A null context is ignored.
     */
    public static void attachContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * File logging is on in a debuggable app once a context was attached. The file is read (and
     * emptied) by UsageCollector.Utils.readDebugLogs for the diagnostics upload.
     */
    public static boolean isFileLoggingEnabled() {
        Context context = appContext;
        // Apps built without the debuggable flag never write the log file, even when a context is
        // attached.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static File getLogFile() {
        // Inside log, this runs only after isFileLoggingEnabled has confirmed that appContext is
        // set. A direct call before attachContext throws NullPointerException.
        return new File(appContext.getFilesDir(), "privonor_debug.log");
    }

    public static void log(int priority, String level, String tag, String message, Throwable t) {
        // The stack trace is appended to the Logcat line, while the sink receives the message and
        // the throwable separately.
        Log.println(priority, tag, t == null ? message : message + '\n' + Log.getStackTraceString(t));
        // The sink is read once per message, so a change made concurrently takes effect from the
        // next message.
        LogSink sink = remoteSink.get();
        if (sink != null) {
            sink.log(level, tag, message, t);
        }
        if (isFileLoggingEnabled()) {
            // Locking on the class keeps lines from different threads whole in the file, and
            // opening in append mode keeps the earlier lines.
            synchronized (Logger.class) {
                try (FileWriter writer = new FileWriter(getLogFile(), true)) {
                    // Each line reads as epoch milliseconds, a space, level/tag, a colon and the
                    // message, with any stack trace after it.
                    writer.write(System.currentTimeMillis() + " " + level + "/" + tag + ": " + message
                            + (t == null ? "" : " " + Log.getStackTraceString(t)) + "\n");
                } catch (IOException ignored) {
                    // nowhere left to report it
                }
            }
        }
    }

    public static void verbose(String tag, String message) {
        log(Log.VERBOSE, "VERBOSE", tag, message, null);
    }

    public static void debug(String tag, String message) {
        log(Log.DEBUG, "DEBUG", tag, message, null);
    }

    public static void info(String tag, String message) {
        log(Log.INFO, "INFO", tag, message, null);
    }

    public static void notice(String tag, String message) {
        // Notices print at Log.INFO priority but keep the level name NOTICE for the sink and the
        // file.
        log(Log.INFO, "NOTICE", tag, message, null);
    }

    public static void publicMessage(String message) {
        log(Log.INFO, "INFO", "Privonor", message, null);
    }

    public static void warn(String tag, String message) {
        log(Log.WARN, "WARN", tag, message, null);
    }

    public static void warn(String tag, String message, Throwable t) {
        log(Log.WARN, "WARN", tag, message, t);
    }

    public static void warnWithCause(String tag, String message, Throwable t) {
        warn(tag, message, t);
    }

    public static void warnWithException(String tag, String message, Throwable t) {
        warn(tag, message, t);
    }

    public static void warnException(String tag, String message, Throwable t) {
        warn(tag, message, t);
    }

    public static void error(String tag, String message) {
        log(Log.ERROR, "ERROR", tag, message, null);
    }

    public static void error(String tag, String message, Throwable t) {
        log(Log.ERROR, "ERROR", tag, message, t);
    }

    public static void errorWithCause(String tag, String message, Throwable t) {
        error(tag, message, t);
    }

    public static void errorWithException(String tag, String message, Throwable t) {
        error(tag, message, t);
    }

    /**
     * An exception caught where no message says more than the exception itself.
     */
    public static void logException(String tag, Throwable t) {
        // String.valueOf gives the exception's class name and message, or "null" for a null
        // throwable.
        error(tag, String.valueOf(t), t);
    }
}
