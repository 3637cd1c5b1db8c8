/*
 * Drives SDK start-up in stages. initialize checks its arguments on the calling thread, claims the
 * initializing flag, stores a new session id and starts this task on the thread pool. runTask
 * calls performInit, which migrates old preference keys, may end early when already initialized,
 * records local settings and starts tracking and the device-status service. When performInit
 * returns null, runTask calls the backend and picks follow-up setup from stored flags.
 * onPostExecute turns the InitResult into flag updates, an analytics event, an error report for
 * non-transient failures and a listener callback, while saveInitResponse and saveConfigs write
 * backend data into preference keys that runTask and performInit read.
 */
package app.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebSettings;

import app.tracking.UsageCollector.Utils;

import app.logging.remote.LogSink;
import app.logging.remote.RemoteLogSink;
import privonor.sdk.client.NativeProtectionException;
import privonor.sdk.client.ProtectionManager;

import io.privonor.sdk.Privonor;
import io.privonor.sdk.PrivonorClientException;
import io.privonor.sdk.PrivonorException;
import io.privonor.sdk.PrivonorInitialisationListener;
import io.privonor.sdk.PrivonorPackageInstallReceiver;
import io.privonor.sdk.PrivonorParams;
import io.privonor.sdk.PrivonorServerException;
import io.privonor.sdk.PrivonorUserProfile;
import io.privonor.sdk.DeviceStatusService;
import io.privonor.sdk.SharedPreferencesProvider;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vendor.net.base.client.errors.TransientErrorException;
import vendor.net.base.client.errors.TransientFailureException;

public class SdkInitTask extends NamedAsyncTask {
    /**
     * Process-wide: set true only by onInitSucceeded and reset to false on every failure path in
     * onPostExecute. It persists across calls, so a later initialize goes through the
     * already-initialized check in performInit.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Claimed atomically by initialize and cleared again by onInitSucceeded, by both failure
     * branches of onPostExecute, and by initialize itself when the executor refuses the task.
     * While it is true, any further initialize call is rejected.
     */
    public static final AtomicBoolean initializing = new AtomicBoolean(false);
    public final PrivonorInitialisationListener listener;
    public final PrivonorParams params;
    public final Privonor.Options options;
    /**
     * Stored under "h" on every run of performInit.
     */
    public final String sdkHash;
    /**
     * Start of the Duration value sent with both the init_finished and init_finished_error events.
     */
    public final long startTime;

    /**
     * Result handed from runTask to onPostExecute; a null error means success. The context is held
     * weakly, so a finished task does not keep it alive while the result waits for delivery.
     */
    public static class InitResult {
        public final Exception error;
        public final WeakReference<Context> contextRef;

        public InitResult(Context context, Exception error) {
            this.contextRef = new WeakReference<>(context);
            this.error = error;
        }
    }

    @Override
    public void onPostExecute(Object object) {
        // runTask returns an InitResult on every path, including every caught exception, so this
        // cast holds.
        InitResult initResult = (InitResult) object;
        super.onPostExecute(initResult);
        Context context = initResult.contextRef.get();
        // An exception thrown inside the success handler is only logged. Because onInitSucceeded
        // updates the flags first, they are already set, but the listener may not have been
        // called.
        try {
            if (initResult.error == null) {
                onInitSucceeded(context);
                return;
            }
        } catch (Exception e) {
            Logger.warn("Privonor", "Error in Init Success Handler.");
            return;
        }
        // The weak reference was cleared, so the event and the error report, which both need a
        // context, are skipped. The flags are still reset and the listener is still told.
        if (context == null) {
            Logger.warn("Privonor", "onPostExecute: Context was GC'd!");
            Exception failure = initResult.error;
            initialized.set(false);
            initializing.set(false);
            Logger.publicMessage("Initialization failed with error \"" + failure.getMessage() + "\".");
            if (this.listener != null) {
                this.listener.onInitialisationError(failure);
            }
        } else {
            initialized.set(false);
            initializing.set(false);
            String message = initResult.error.getMessage();
            JSONObject eventContext = new JSONObject();
            JSONObject extra = new JSONObject();
            try {
                eventContext.put("ErrorMessage", initResult.error.getMessage());
                extra.put("Duration", System.currentTimeMillis() - startTime);
            } catch (JSONException e) {
                Logger.error("Privonor", "Exception while constructing init user event context", e);
            }
            try {
                BackendApi
                        .getInstance(context)
                        .sendEvent(
                                context,
                                "init_finished_error",
                                "system",
                                eventContext,
                                extra,
                                this.params,
                                true);
            } catch (Exception e2) {
                Logger.error("Privonor", "Exception while sending user event", e2);
            }
            // Not reported: the "not available for this user" case that runTask builds from error
            // code 406, and errors whose cause chain holds a transient, timeout, TLS handshake or
            // connection failure. For example, a PrivonorException caused by a
            // SocketTimeoutException matches one level down, so no report is sent; the listener is
            // called either way.
            if (!("not available for this user".equals(message)
                    || hasCause(TransientFailureException.class, initResult.error)
                    || hasCause(TransientErrorException.class, initResult.error)
                    || hasCause(TimeoutException.class, initResult.error)
                    || hasCause(SocketTimeoutException.class, initResult.error)
                    || hasCause(SSLHandshakeException.class, initResult.error)
                    || hasCause(ConnectException.class, initResult.error))) {
                ErrorReport report = ErrorReport.create("init");
                report.message("Error while initializing the SDK");
                report.priority(ErrorReport.ErrorPriority.MEDIUM);
                report.throwable(initResult.error);
                report.send();
            }
            if (this.listener != null) {
                this.listener.onInitialisationError(initResult.error);
            }
        }
    }

    /**
     * Walks the getCause chain until it finds an instance of type or reaches null.
     * isInstance(null) is false, so a null throwable ends the recursion with false. Example: type
     * ConnectException with chain PrivonorServerException → BackendException → ConnectException
     * gives true at depth 2.
     */
    public static boolean hasCause(Class<? extends Throwable> type, Throwable throwable) {
        return type.isInstance(throwable) || (throwable != null && hasCause(type, throwable.getCause()));
    }

    /**
     * The flags are set before the context check, so the state is correct even when the context
     * was collected; in that case only the event is skipped and the listener still hears of
     * success.
     */
    public final void onInitSucceeded(Context context) {
        initialized.set(true);
        initializing.set(false);
        Logger.publicMessage("Initialized successfully.");
        if (context != null) {
            JSONObject extra = new JSONObject();
            try {
                extra.put("Duration", System.currentTimeMillis() - this.startTime);
            } catch (JSONException e) {
                Logger.notice("Privonor", "Cannot create extra");
            }
            try {
                BackendApi
                        .getInstance(context)
                        .sendEvent(
                                context,
                                "init_finished",
                                "system",
                                null,
                                extra,
                                this.params,
                                true);
            } catch (Exception e) {
                Logger.error("Privonor", "Exception while sending user event", e);
            }
        }
        if (this.listener != null) {
            this.listener.onInitialisationFinished();
        }
    }

    /**
     * Built on the thread that called initialize, so Duration also covers the time the task waits
     * in the pool. params is read once here from options.
     */
    public SdkInitTask(String sdkHash, Privonor.Options options, PrivonorInitialisationListener listener) {
        super("init");
        this.sdkHash = sdkHash;
        this.options = options;
        this.listener = listener;
        this.params = options.getParams();
        this.startTime = Utils.currentTimeMillis();
    }

    /**
     * Every rejection below reports through the listener and returns without touching the
     * initializing flag. The flag is claimed last, so only a call that passes all argument checks
     * can block other calls.
     */
    public static void initialize(
            Context context,
            String sdkHash,
            Privonor.Options options,
            PrivonorInitialisationListener listener) {
        Logger.attachContext(context);
        // Defaulted before the null-context check, so getProcessName and getUserId below are never
        // called on null.
        if (options == null) {
            options = new Privonor.Options();
        }
        if (context == null) {
            if (listener != null) {
                listener.onInitialisationError(new PrivonorException("context is null"));
            }
            return;
        }
        ProcessHelper.setProcessName(context, options.getProcessName());
        if (!ProcessHelper.isMainProcess()) {
            Logger.publicMessage("Init() Method should only run on the main process");
            if (listener != null) {
                listener.onInitialisationError(
                        new PrivonorException(
                                "init() method should only run on the main process. Please check documentation on adding processName to Privonor.Options."));
            }
        } else if (sdkHash == null) {
            if (listener != null) {
                listener.onInitialisationError(new PrivonorException("sdk hash is null"));
            }
        } else if (sdkHash.isEmpty()) {
            if (listener != null) {
                listener.onInitialisationError(new PrivonorException("sdk hash is empty"));
            }
        } else if (initializing.getAndSet(true)) {
            Logger.publicMessage("Already initializing.");
            if (listener != null) {
                listener.onInitialisationError(new PrivonorException("Already initializing."));
            }
        } else {
            try {
                // A new session id "aj" is written only when this process has not yet initialized
                // successfully, so re-initializing keeps the current session. A failure here is
                // logged and does not stop initialization.
                if (!initialized.get()) {
                    SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
                    editor.putString("aj", UUID.randomUUID().toString());
                    editor.apply(context);
                }
            } catch (Exception e) {
                Logger.warnException("Privonor", "Exception while setting Session ID", e);
            }
            SdkInitTask sdkInitTask = new SdkInitTask(sdkHash, options, listener);
            ErrorReport.attach(context);
            try {
                // If the executor refuses the task, onPostExecute will never run, so the flag is
                // cleared here to let a later call retry.
                sdkInitTask.executeOnExecutor(THREAD_POOL_EXECUTOR, new Context[]{context});
            } catch (Exception e2) {
                initializing.set(false);
                Logger.warnException("Privonor", "Could not execute async task to initialize the SDK", e2);
                Logger.publicMessage("Failed to start the initialization.");
                if (listener != null) {
                    listener.onInitialisationError(e2);
                }
            }
        }
    }

    public static boolean isInitialized() {
        return initialized.get();
    }

    /**
     * Runs on a pool thread. Any InitResult from performInit, such as the already-initialized
     * shortcut, is returned as it is. A null from performInit means local setup is done and the
     * backend call is still needed.
     */
    @Override
    public Object runTask(Context context) {
        Object result;
        try {
            result = performInit(context);
            if (result == null) {
                // prepareInit runs before the backend call and afterInit after it succeeds; the
                // early 406 return skips afterInit.
                Utils.prepareInit(context);
                try {
                    BackendApi.getInstance(context).initialize(
                            context,
                            this.options.getUserId(),
                            false,
                            this.options.getUserProfile(),
                            this.params,
                            false,
                            false);
                } catch (BackendException error) {
                    // 406 counts as success without further setup unless
                    // config_UseLegacyProtection is true. In that case the error is not 510, so it
                    // is rethrown and the BackendException catch below turns it into "not
                    // available for this user".
                    if (error.getErrorCode() == 406
                            && !SharedPreferencesProvider.getBoolean(context, "config_UseLegacyProtection", false)) {
                        return new InitResult(context, null);
                    }
                    // 510 triggers one retry that differs only in the last argument being true. A
                    // second failure there is not caught here and goes to the outer
                    // BackendException handler, which maps it by code.
                    if (error.getErrorCode() == 510) {
                        Logger.warn(
                                "Privonor",
                                "Init failed due to missing profile prediction data. Retry with full app list");
                        BackendApi.getInstance(context).initialize(
                                context,
                                this.options.getUserId(),
                                false,
                                this.options.getUserProfile(),
                                this.params,
                                false,
                                true);
                    } else {
                        throw error;
                    }
                }
                Utils.afterInit(context);
                SharedPreferencesProvider.Values prefs =
                        SharedPreferencesProvider.getValues(
                                context,
                                new SharedPreferencesProvider.Key("i", "boolean"),
                                new SharedPreferencesProvider.Key("config_BestPlayOfferwall", "string"),
                                new SharedPreferencesProvider.Key("l", "int"),
                                new SharedPreferencesProvider.Key("bl", "boolean"));
                // Follow-up work runs only when "i" is set and either usage permission is granted
                // or "bl" is true (saveInitResponse stores "bl" from supportsPirRewards).
                // Otherwise init still succeeds, but with no deferred setup and no engage
                // notifications.
                if (prefs.getBoolean("i", false) && (Utils.hasUsagePermission(context) || prefs.getBoolean("bl", false))) {
                    // Both branches end in runDeferredSetup. With "l" at 0 it runs here on this
                    // pool thread before success is reported; otherwise launchConfigSync runs it
                    // as a separate task, and success can be reported before it finishes.
                    if (prefs.getInt("l", 0) == 0) {
                        runDeferredSetup(context);
                    } else {
                        launchConfigSync(context);
                    }
                    EngageNotifier.showEngageNotifications(context);
                    result = new InitResult(context, null);
                } else {
                    return new InitResult(context, null);
                }
            }
        } catch (NativeProtectionException e) {
            Logger.publicMessage("An internal service error related to this build occurred.");
            result =
                    new InitResult(
                            context,
                            new PrivonorException("An internal service error occurred."));
        } catch (BackendException e) {
            // Error code 0 becomes a client error, 406 becomes the "not available for this user"
            // error that onPostExecute leaves out of error reports, and every other code becomes a
            // server error that includes the code.
            switch (e.getErrorCode()) {
                case 0:
                    result =
                            new InitResult(
                                    context,
                                    new PrivonorClientException(
                                            "A client error occurred: " + e.getMessage(),
                                            e));
                    break;
                case 406:
                    result =
                            new InitResult(
                                    context,
                                    new PrivonorException("not available for this user", e));
                    break;
                default:
                    result =
                            new InitResult(
                                    context,
                                    new PrivonorServerException(
                                            "A server error occurred (HTTP " + e.getErrorCode() + ")",
                                            e));
                    break;
            }
        } catch (Exception e) {
            result = new InitResult(context, e);
        }
        return result;
    }

    /**
     * Removes every stored entry whose key starts with the prefix, then stores the given
     * Name/Value pairs under that prefix.
     */
    public static void saveConfigs(
            Context context, SharedPreferencesProvider.Editor editor, String prefix, JSONArray configs) {
        // Removals and puts are only queued on the caller's editor; nothing is written until the
        // caller applies it.
        try {
            // Old keys under the prefix are removed first so names missing from the new array do
            // not linger. With prefix "config_" this also matches every "config_bundle_" key,
            // which saveInitResponse writes back only in its second call.
            for (String key : SharedPreferencesProvider.getAll(context).keySet()) {
                if (key.startsWith(prefix)) {
                    editor.remove(key);
                }
            }
            // A null or empty array still leaves the removals queued, so it clears every key under
            // the prefix.
            if (configs == null || configs.length() == 0) {
                return;
            }
            for (int index = 0; index < configs.length(); index++) {
                JSONObject config = configs.getJSONObject(index);
                String name = config.getString("Name");
                Object value = config.get("Value");
                String key = prefix + name;
                // Example: prefix "config_" and {"Name":"BestPlayOfferwall","Value":"x"} give the
                // string "config_BestPlayOfferwall". Values of any other JSON type, such as nested
                // objects, arrays or JSON null, are not stored, and their old key stays removed.
                if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Double) {
                    editor.putDouble(key, (Double) value);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                }
            }
        } catch (JSONException e) {
            Logger.logException("Privonor", e);
        }
    }

    /**
     * With skipPermission true, the permission block is skipped. With it false, a missing
     * permission object or bad JSON becomes BackendException code 0.
     */
    public static void saveInitResponse(
            Context context, InitResponse initResponse, FraudStatus fraudStatus, boolean skipPermission)
            throws BackendException {
        Logger.debug("Privonor", "JSONObject " + initResponse);
        // Every write below goes into this one editor, which is applied only at the end. A
        // BackendException thrown on the way discards everything queued from this response.
        SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
        String externalUserId = initResponse.externalUserId;
        if (externalUserId != null) {
            editor.putString("g", externalUserId);
        }
        String userUuid = initResponse.userUuid;
        if (userUuid != null) {
            editor.putString("f", userUuid);
        }
        if (initResponse.isNewUser) {
            Logger.info("Privonor", "This user is a new user");
        }
        if (initResponse.supportsPirRewards) {
            Logger.info("Privonor", "This user supports pir rewards");
        }
        // A remote log sink is built only when the response has a log endpoint; it replaces any
        // previous sink through the shared AtomicReference.
        if (!Utils.isBlank(initResponse.logEndpoint)) {
            AtomicReference<LogSink> remoteSink = Logger.remoteSink;
            // Registering with a null receiver only returns the current sticky battery broadcast;
            // no receiver is kept.
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            int status = batteryStatus.getIntExtra("status", -1);
            // A full battery counts as charging too.
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            int level = batteryStatus.getIntExtra("level", -1);
            int scale = batteryStatus.getIntExtra("scale", -1);
            // level is multiplied by 100 before the division, which happens in double. Example:
            // level 50, scale 200 gives 25.0.
            double batteryPercent = (double) (level * 100) / (double) scale;
            String deviceString = Utils.getDeviceString(context);
            String packageName = context.getPackageName();
            PackageInfo packageInfo = null;
            // If the lookup fails, packageInfo stays null and is passed on as null.
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (Exception ignored) {
            }
            CharSequence applicationLabel = context.getPackageManager()
                    .getApplicationLabel(context.getApplicationInfo());
            boolean deviceState = Utils.checkDeviceState();
            SharedPreferencesProvider.Values prefs = SharedPreferencesProvider.getValues(context,
                    new SharedPreferencesProvider.Key("c", "string"), new SharedPreferencesProvider.Key("f", "string"));
            String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            Point screenSize = Utils.getScreenSize(context);
            DeviceInfoProvider snapshot = new DeviceInfoProvider(prefs, batteryPercent, screenSize, charging, deviceString,
                    deviceState, androidId, packageName, applicationLabel, packageInfo);
            String logEndpoint = initResponse.logEndpoint;
            remoteSink.set(new RemoteLogSink(snapshot, "Privonor", logEndpoint));
        }
        // These flags and profile values are written from every response, so each init overwrites
        // what an earlier one stored.
        editor.putBoolean("bl", initResponse.supportsPirRewards);
        editor.putBoolean("ad", initResponse.isNewUser);
        editor.putBoolean("ao", initResponse.aoEnabled);
        editor.putBoolean("bm", initResponse.bmEnabled);
        editor.putBoolean("am", initResponse.amEnabled);
        editor.putString("bb", initResponse.profileValue);
        editor.putString("bc", initResponse.profileDate);
        editor.putBoolean("aucce", initResponse.aucceEnabled);
        saveConfigs(context, editor, "config_", initResponse.configs);
        if (!skipPermission) {
            try {
                JSONObject permission = initResponse.permission;
                if (permission == null) {
                    throw new BackendException(0, "Permission is not provided");
                }
                TermsAcceptance termsAcceptance = new TermsAcceptance(permission);
                // "i" is only ever cleared here, never set to true. ProtectionManager is told the
                // acceptance result either way.
                if (!termsAcceptance.accepted) {
                    editor.putBoolean("i", false);
                }
                ProtectionManager.setTosAccepted(context, termsAcceptance.accepted);
                if (termsAcceptance.accepted) {
                    editor.putString("j", termsAcceptance.acceptanceDate);
                    editor.putInt("k", termsAcceptance.acceptanceVersion);
                }
                // performInit compares "bd" with 45, so when this pair is not written, the next
                // init in the same process does not skip the backend.
                if (termsAcceptance.accepted && Utils.hasUsagePermission(context)) {
                    editor.putInt("bd", 45);
                    editor.putInt("be", 0);
                }
            } catch (JSONException e) {
                // Permission parse errors use code 0, the same code that runTask reports as a
                // client error.
                throw new BackendException(0, e);
            }
        }
        // Stored under "m", the key that the migration in performInit also moves "fraud_status"
        // into.
        editor.putInt("m", fraudStatus.getCode());
        // Bundles download synchronously, one at a time; a failed download is logged and the loop
        // moves on, and entries with an empty URL are skipped. Because apply comes last, the
        // preferences from this response are written only after all downloads finish.
        if (initResponse.downloadBundles) {
            if (!initResponse.bundles.isEmpty()) {
                for (AppBundleInfo appBundleInfo : initResponse.bundles) {
                    if (!appBundleInfo.bundleUrl.isEmpty()) {
                        try {
                            BackendApi.getInstance(context).downloadBundle(context, appBundleInfo.bundleUrl,
                                    appBundleInfo.bundleVersion, appBundleInfo.bundleChecksum, true);
                        } catch (Exception e) {
                            Logger.error("Privonor", "Exception while downloading JS Bundle", e);
                        }
                    }
                }
            } else {
                Logger.notice("Privonor", "No bundles in SDK init response");
            }
        }
        JSONArray bundleConfigs = initResponse.bundleConfigs;
        // This second pass runs after the "config_" pass has already queued removal of the bundle
        // keys. A null array therefore leaves them removed, while an empty array goes through
        // saveConfigs and has the same effect.
        if (bundleConfigs != null) {
            saveConfigs(context, editor, "config_bundle_", bundleConfigs);
        } else {
            Logger.notice("Privonor", "No bundle configs in SDK init response");
        }
        editor.apply(context);
    }

    /**
     * The steps run in order. The first exception stops all later steps and is only logged, so a
     * failing startup check also skips the usage and engagement calls.
     */
    public static void runDeferredSetup(Context context) {
        try {
            Utils.runStartupChecks(context);
            PrivonorPackageInstallReceiver.checkInstalledApps(context);
            UsageCollector.Utils.checkPirProgress(context);
            boolean tosAccepted = SharedPreferencesProvider.getBoolean(context, "i", false);
            // Usage history is posted and collected only on Android 8.0 or later, with "i" set and
            // usage permission granted. Engagement suppression needs only "i".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && tosAccepted && Utils.hasUsagePermission(context)) {
                BackendApi.getInstance(context).postUsageHistory(context, true);
                Logger.debug("Privonor", "Collect usage on init");
                UsageCollector.Utils.getInstance().collectUsage(context);
            }
            if (tosAccepted) {
                BackendApi.getInstance(context).fetchEngagementSuppression(context, true);
            }
        } catch (Exception e) {
            Logger.logException("Pokemon", e);
        }
    }

    /**
     * Runs the same runDeferredSetup as a separate pool task instead of on the caller's thread.
     */
    public static void launchConfigSync(Context context) {
        new DeferredSetupTask("cu").executeOnExecutor(THREAD_POOL_EXECUTOR, new Context[]{context});
    }

    /**
     * Returns an InitResult only for the already-initialized shortcut. Otherwise it returns null,
     * which tells runTask to contact the backend.
     */
    public InitResult performInit(Context context) {
        SharedPreferencesProvider.Values prefs;
        int sdkInt = Build.VERSION.SDK_INT;
        Logger.publicMessage("Started initialization.");
        // prefs is a snapshot taken before the key migration, so values moved in this run cannot
        // be read through it.
        prefs =
                SharedPreferencesProvider.getValues(
                        context,
                        new SharedPreferencesProvider.Key("r", "boolean"),
                        new SharedPreferencesProvider.Key("config_BestPlayOfferwall", "string"),
                        new SharedPreferencesProvider.Key("g", "string"),
                        new SharedPreferencesProvider.Key("o", "boolean"),
                        new SharedPreferencesProvider.Key("bb", "string"),
                        new SharedPreferencesProvider.Key("bc", "string"),
                        new SharedPreferencesProvider.Key("bd", "int"),
                        new SharedPreferencesProvider.Key("bg", "long"),
                        new SharedPreferencesProvider.Key("AJDOE_BROWSER_USER_AGENT", "string"));
        // The migration runs at most once: "r" is written in the same editor as the moved values,
        // so both are stored together. If any step throws, none of the queued moves are applied,
        // "r" stays unset so the next init tries again, and "dk_stat_b" is recorded.
        if (Privonor.getVersion() >= 11) {
            if (!prefs.getBoolean("r", false)) {
                try {
                    Logger.debug("PrivonorSPP", "Updating shared preferences keys");
                    SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
                    // Used as a marker default: a getInt result different from it means the old
                    // key exists, so its value is moved.
                    Integer absent = -84653231;
                    Integer partnerAppsCount = SharedPreferencesProvider.getInt(context, "partner_apps_count_offerwall", absent);
                    if (partnerAppsCount.intValue() != -84653231) {
                        editor.putInt("a", partnerAppsCount);
                        editor.remove("partner_apps_count_offerwall");
                    }
                    String gaid = SharedPreferencesProvider.getString(context, "gaid", null);
                    if (gaid != null) {
                        editor.putString("c", gaid);
                        editor.remove("gaid");
                    }
                    String userAgent = SharedPreferencesProvider.getString(context, "webview_user_agent", null);
                    if (userAgent != null) {
                        editor.putString("d", userAgent);
                        editor.remove("webview_user_agent");
                    }
                    String userUuid = SharedPreferencesProvider.getString(context, "user_uuid", null);
                    if (userUuid != null) {
                        editor.putString("f", userUuid);
                        editor.remove("user_uuid");
                    }
                    String externalUserId = SharedPreferencesProvider.getString(context, "external_user_id", null);
                    if (externalUserId != null) {
                        editor.putString("g", externalUserId);
                        editor.remove("external_user_id");
                    }
                    String apiKey = SharedPreferencesProvider.getString(context, "api_key", null);
                    if (apiKey != null) {
                        editor.putString("h", apiKey);
                        editor.remove("api_key");
                    }
                    // Written on every migration, even without an old entry: "i" and "o" default
                    // to false and "p" to true.
                    editor.putBoolean("i", Boolean.valueOf(SharedPreferencesProvider.getBoolean(context, "tos_accepted", false)));
                    editor.remove("tos_accepted");
                    String tosDate = SharedPreferencesProvider.getString(context, "tos_accepted_date", null);
                    if (tosDate != null) {
                        editor.putString("j", tosDate);
                        editor.remove("tos_accepted_date");
                    }
                    Integer tosVersion = SharedPreferencesProvider.getInt(context, "tos_accepted_version", absent);
                    if (tosVersion.intValue() != -84653231) {
                        editor.putInt("k", tosVersion);
                        editor.remove("tos_accepted_version");
                    }
                    Integer fraudStatus = SharedPreferencesProvider.getInt(context, "fraud_status", absent);
                    if (fraudStatus.intValue() != -84653231) {
                        editor.putInt("m", fraudStatus);
                        editor.remove("fraud_status");
                    }
                    Integer bundleVersion = SharedPreferencesProvider.getInt(context, "bundle_version", absent);
                    if (bundleVersion.intValue() != -84653231) {
                        editor.putInt("n", bundleVersion);
                        editor.remove("bundle_version");
                    }
                    editor.putBoolean("o", Boolean.valueOf(SharedPreferencesProvider.getBoolean(context, "is_daydreaming", false)));
                    editor.remove("is_daydreaming");
                    editor.putBoolean("p", Boolean.valueOf(SharedPreferencesProvider.getBoolean(context, "screen_was_off", true)));
                    editor.remove("screen_was_off");
                    Long lastJobRun = SharedPreferencesProvider.getLong(context, "last_job_run", -263786244367L);
                    if (lastJobRun.longValue() != -263786244367L) {
                        editor.putLong("q", lastJobRun);
                        editor.remove("last_job_run");
                    }
                    editor.putBoolean("r", true);
                    editor.apply(context);
                } catch (Exception e) {
                    Logger.logException("PrivonorSPP", e);
                    SharedPreferencesProvider.Editor fallbackEditor = new SharedPreferencesProvider.Editor();
                    fallbackEditor.putBoolean("dk_stat_b", true);
                    fallbackEditor.apply(context);
                }
            }
        }
        // Even when already initialized, the backend is skipped only if nothing has changed. A
        // re-run is needed when the supplied user id differs from stored "g", when "bd" is not 45,
        // or when the supplied profile's value or date differs from "bb"/"bc". Example: same user
        // id, "bd" 45 and no profile give changed false, so only deferred setup runs and success
        // is returned.
        if (initialized.get()) {
            String externalUserId = this.options.getUserId();
            boolean changed = externalUserId != null && !externalUserId.equals(prefs.getString("g", null));
            if (prefs.getInt("bd", 0) != 45) {
                changed = true;
            }
            PrivonorUserProfile profile = this.options.getUserProfile();
            if (profile != null) {
                String storedProfileValue = prefs.getString("bb", "");
                Date storedDate = Utils.parseDate(prefs.getString("bc", null));
                // The identity check covers the case where both dates are null, where equals could
                // not be called.
                boolean sameDate = storedDate == profile.getDate()
                        || (storedDate != null && storedDate.equals(profile.getDate()));
                if (!storedProfileValue.equals(profile.getValue()) || !sameDate) {
                    changed = true;
                }
            }
            if (!changed) {
                new DeferredSetupTask("cu").executeOnExecutor(
                        THREAD_POOL_EXECUTOR,
                        new Context[]{context});
                Logger.publicMessage("Already initialized.");
                return new InitResult(context, null);
            }
        }
        // The last cleanup time defaults to 0, so a first run always does the cleanup. A value
        // under an "__err" key that is not a number makes parseLong throw, and runTask then ends
        // init with that exception.
        long lastCleanup = SharedPreferencesProvider.getLong(context, "v", Long.valueOf(0)).longValue();
        // Drops "__err" entries older than a day, at most once a day
        if (System.currentTimeMillis() - lastCleanup > 86400000) {
            Map<String, String> entries = SharedPreferencesProvider.getAll(context);
            SharedPreferencesProvider.Editor cleanupEditor = new SharedPreferencesProvider.Editor();
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                if (entry.getKey().startsWith("__err")
                        && System.currentTimeMillis()
                        - Long.parseLong(entry.getValue())
                        > 86400000) {
                    cleanupEditor.remove(entry.getKey());
                    Logger.verbose(
                            "Privonor",
                            "Removing error sending entry <" + entry.getKey() + ";" + entry.getValue() + ">");
                }
            }
            cleanupEditor.putLong("v", System.currentTimeMillis());
            cleanupEditor.apply(context);
        }
        // The hash is stored on every run; "bg" keeps the time of the first run; the default
        // WebView user agent is cached once, on Android 4.2 or later, where
        // WebSettings.getDefaultUserAgent exists.
        SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
        editor.putString("h", this.sdkHash);
        if (prefs.getLong("bg", 0L) == 0L) {
            editor.putLong("bg", System.currentTimeMillis());
        }
        if (this.options.getInstallSource() != null) {
            editor.putString("s", this.options.getInstallSource().name());
        }
        if (prefs.getString("AJDOE_BROWSER_USER_AGENT", null) == null && sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            editor.putString("AJDOE_BROWSER_USER_AGENT", String.valueOf(WebSettings.getDefaultUserAgent(context)));
        }
        editor.apply(context);
        // Tracking starts as its own task, whether or not the backend call that follows succeeds.
        new StartTrackingTask("s").executeOnExecutor(THREAD_POOL_EXECUTOR, new Context[]{context});
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Intent intent = new Intent(context, DeviceStatusService.class);
                // On Android 8.0 or later the service is also bound through the application
                // context, so the binding does not depend on how long the passed context lives. A
                // failure to bind or start is only logged.
                if (sdkInt >= Build.VERSION_CODES.O) {
                    context.getApplicationContext().bindService(intent, DeviceStatusService.CONNECTION, Context.BIND_AUTO_CREATE);
                }
                context.startService(intent);
            } catch (Exception e2) {
                Logger.warnException("Privonor", "Could not start DeviceStatusService", e2);
            }
        }
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Intent intent = new Intent(context, DeviceStatusService.class);
                if (sdkInt >= Build.VERSION_CODES.O) {
                    context.getApplicationContext().bindService(intent, DeviceStatusService.CONNECTION, Context.BIND_AUTO_CREATE);
                }
                context.startService(intent);
            } catch (Exception e4) {
                Logger.warnException("Privonor", "Could not start DeviceStatusService", e4);
            }
        }
        // Null sends runTask on to the backend call.
        return null;
    }
}
