/*
 * Starts the protection setup once per process and reports the result to a listener. The static
 * initialize method checks its input, claims the initializing flag, saves the app id and install
 * source, and launches the task on the thread pool. runTask then does the backend initialisation
 * off the main thread and turns failures into typed exceptions. onPostExecute clears the flag,
 * records success, posts a timing event, sends an error report when needed and calls the listener.
 * Every task shares both static flags: initializing blocks overlapping runs and must be reset on
 * every exit path.
 */
package app.tracking;

import android.content.Context;
import android.os.AsyncTask;

import app.tracking.UsageCollector.Utils;

import privonor.sdk.client.ProtectionManager;

import io.privonor.sdk.Privonor;
import io.privonor.sdk.PrivonorClientException;
import io.privonor.sdk.PrivonorException;
import io.privonor.sdk.PrivonorInitialisationListener;
import io.privonor.sdk.PrivonorParams;
import io.privonor.sdk.PrivonorServerException;
import io.privonor.sdk.SharedPreferencesProvider;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtectionInitTask extends NamedAsyncTask<ProtectionInitTask.InitResult> {

    /**
     * Set by getAndSet in initialize. It is cleared in the already-initialized branch, when the
     * executor refuses the task, and in both branches of onPostExecute.
     */
    public static final AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * Set only after a successful run and cleared after a failed one.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    public final PrivonorParams params;
    public final Privonor.Options options;
    /**
     * Taken at construction and used for the Duration value in the completion events, so it
     * includes time spent waiting in the executor queue.
     */
    public final long startTime;
    public final PrivonorInitialisationListener listener;

    public ProtectionInitTask(Privonor.Options options, PrivonorInitialisationListener listener) {
        super("pinit");
        this.options = options;
        this.listener = listener;
        this.params = options.getParams();
        startTime = Utils.currentTimeMillis();
    }

    @Deprecated
    public static void initialize(Context context, String appId, Privonor.Options options, String secret,
                                  String userId, PrivonorInitialisationListener listener) {
        PrivonorParams params = UsageCollector.Utils.buildPrivonorParams(secret, userId);
        if (options == null) {
            options = new Privonor.Options();
        }
        // Params must be set before the task is built, because the constructor reads
        // options.getParams().
        options.setParams(params);
        // This early return comes before the initializing flag is claimed, so no flag needs
        // resetting here.
        if (context == null) {
            if (listener != null) {
                listener.onInitialisationError(new PrivonorException("context is null"));
            }
            return;
        }
        ProtectionInitTask task = new ProtectionInitTask(options, listener);
        ErrorReport.setContext(context);
        // getAndSet checks and claims the flag in one atomic step, so only one of two concurrent
        // callers goes on. The other gets an error and leaves the flag untouched.
        if (initializing.getAndSet(true)) {
            Logger.publicMessage("Already initializing protection.");
            if (listener != null) {
                listener.onInitialisationError(new PrivonorException("already initializing protection"));
            }
            return;
        }
        Logger.publicMessage("Started protection initialization.");
        // The work is skipped only when already initialized and options.getUserId() is null or equals the
        // value stored under "g". Any other value forces a fresh run.
        if (initialized.get() && (options.getUserId() == null || options.getUserId().equals(SharedPreferencesProvider.getString(context, "g", null)))) {
            Logger.publicMessage("Already initialized protection.");
            if (listener != null) {
                listener.onInitialisationFinished();
            }
            initializing.set(false);
            return;
        }
        // store the app id and the options' name in the shared preferences
        SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
        editor.putString("h", appId);
        if (options.getInstallSource() != null) {
            editor.putString("s", options.getInstallSource()
                    .name());
        }
        editor.apply(context);

        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        } catch (Exception e) {
            initializing.set(false);
            Logger.error("Privonor", "Could not execute async task to initialize the protection", e);
            Logger.publicMessage("Failed to start the protection initialization.");
            if (listener != null) {
                listener.onInitialisationError(e);
            }
        }
    }

    public static boolean isInitialized() {
        // True when either this flow or the SdkInitTask flow has completed.
        return initialized.get() || SdkInitTask.isInitialized();
    }

    @Override
    public InitResult runTask(Context context) {
        InitResult result;
        try {
            // Runs on the background thread. Each step must succeed before the next runs, and any
            // thrown exception becomes the error of the result.
            Utils.checkPrerequisites(context);

            BackendApi.getInstance(context).initialize(context, options.getUserId(), true, options.getUserProfile(), params, false, false);
            ProtectionManager.setTosAccepted(context, true);
            Utils.finishSetup(context);
            result = new InitResult(context, null);

        } catch (BackendException e) {
            int code = e.getErrorCode();
            // Error code 0 is reported as a client error and 406 as unavailable for this user. Any
            // other code becomes a server error that carries the code; for example, 503 gives the
            // message A server error occurred (HTTP 503).
            if (code == 0) {
                result = new InitResult(context, new PrivonorClientException("A client error occurred: " +
                        e.getMessage(), e));
            } else if (code == 406) { // Not Acceptable
                // onPostExecute matches this exact message to skip the error report, so the two
                // strings must change together.
                result = new InitResult(context, new PrivonorException("not available for this user", e));
            } else {
                result = new InitResult(context, new PrivonorServerException("A server error occurred (HTTP " + code + ")", e));
            }
        } catch (Exception e) {
            result = new InitResult(context, e);
        }
        return result;
    }

    @Override
    public void onPostExecute(InitResult result) {
        // The context may already have been collected. In that case the events and the report are
        // skipped, but the listener is still called.
        final Context context = result.context.get();

        if (result.error == null) {
            // no error - initialisation is done
            initialized.set(true);
            initializing.set(false);
            Logger.publicMessage("Initialized protection successfully.");

            if (context != null) {
                JSONObject extra = new JSONObject();
                try {
                    extra.put("Duration", Utils.currentTimeMillis() - startTime);
                } catch (JSONException ignored) {
                    Logger.warn("Privonor", "Cannot create extra");
                }
                try {
                    BackendApi.getInstance(context).sendEventNoThrow(context, "init_finished", "system", null, extra, params, true);
                } catch (Exception ex) {
                    Logger.error("Privonor", "Error while posting user event", ex);
                }
            }

            if (listener != null) {
                listener.onInitialisationFinished();
            }
        } else {
            // error - initialisation failed
            Exception error = result.error;
            initialized.set(false);
            initializing.set(false);
            Logger.publicMessage("Protection initialization failed with error \"" + error.getMessage() + "\".");

            if (context != null) {
                JSONObject eventContext = new JSONObject();
                JSONObject extra = new JSONObject();
                try {
                    eventContext.put("ErrorMessage", error.getMessage());
                    extra.put("Duration", Utils.currentTimeMillis() - startTime);
                } catch (JSONException ignored) {
                }
                try {
                    BackendApi.getInstance(context).sendEventNoThrow(context, "init_finished_error", "system",
                            eventContext, extra, params, true);
                } catch (Exception ex) {
                    Logger.error("Privonor", "Error while posting user event", ex);
                }


                // Compares by message text against the 406 case. A null message does not match, so
                // a report is sent.
                if (!"not available for this user".equals(error.getMessage())) {
                    ErrorReport errorReport = ErrorReport.create("init");
                    errorReport.setMessage("Error while initializing protection");
                    errorReport.setCause(error);
                    errorReport.send();
                }
            }

            if (listener != null) {
                listener.onInitialisationError(error);
            }
        }
    }

    /**
     * Carries the result back to the main thread and holds the context only weakly, so a finished
     * result does not keep it reachable.
     */
    public static class InitResult {
        public final WeakReference<Context> context;
        public final Exception error;

        public InitResult(Context c, Exception e) {
            context = new WeakReference<>(c);
            error = e;
        }
    }
}
