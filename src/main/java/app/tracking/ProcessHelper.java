/*
 * Finds the current process name and compares it with a stored main process name. setProcessName
 * must run first: it records the package name and, optionally, an explicit override. isMainProcess
 * uses the override when one is set and the package name otherwise. Before setProcessName runs,
 * both references hold an empty string.
 */
package app.tracking;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import app.tracking.UsageCollector.Utils;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Helper class, that determines if we are running in the main process or a background process.
 */
public final class ProcessHelper {
    public static final AtomicReference<String> processName = new AtomicReference<>("");
    public static final AtomicReference<String> overrideProcessName = new AtomicReference<>(
            ""
    );

    public static String getProcessName() {
        // API 28 provides the name directly; older levels use reflection on ActivityThread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }

        String procName = null;
        try {
            final Class<?> activityThreadClass =
                    Class.forName("android.app.ActivityThread");
            final Method getProcessName;
            // API 18 and later expose currentProcessName; older levels fall back to
            // currentPackageName, which gives the package name rather than the process name.
            getProcessName = activityThreadClass.getDeclaredMethod(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                            ? "currentProcessName" : "currentPackageName");
            procName = (String) getProcessName.invoke(null);
        } catch (Exception e) {
            // On any reflection failure the name becomes "PID" plus the process id, for example
            // "PID1234", and isMainProcess compares that string.
            procName = "PID" + android.os.Process.myPid();
        }

        return procName;
    }

    public static void setProcessName(Context context, String name) {
        try {
            // A null or empty name leaves any earlier override in place.
            if (!Utils.isNullOrEmpty(name)) {
                overrideProcessName.set(name);
            }
            // The package name is the default main process name, since an app's main process is
            // named after its package.
            processName.set(context.getPackageName());
        } catch (Exception e) {
            // Any exception, such as one from a null context, is logged; by then the override may
            // already be set.
            Logger.warn("Privonor", "Exception while setting up process name", e);
        }
    }

    public static boolean isMainProcess() {
        String currentProcessName = getProcessName();
        // A null or empty name never counts as the main process.
        if (Utils.isNullOrEmpty(currentProcessName)) {
            return false;
        }

        AtomicReference<String> mainProcessName = overrideProcessName;
        if (Utils.isNullOrEmpty(mainProcessName.get())) {
            mainProcessName = processName;
        }

        // Before setProcessName runs, the stored name is empty, so any non-empty process name
        // yields false.
        return Utils.equalsNullable(currentProcessName, mainProcessName.get());
    }
}
