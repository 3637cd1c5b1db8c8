/*
 * Static entry point that registers the device with the backend and then serves phone, face and
 * attestation requests, all through the shared static fields below. init stores the caller's
 * settings, checks the native load state and starts an asynchronous chain:
 * fetchAdvertisingIdAndRegister obtains an advertising id, registerWithToken fetches and solves a
 * challenge, and sendRegistration either creates or updates the user depending on a stored
 * preference. Each failure caught along that chain is logged through api, reported to initCallback
 * and clears initializing. The phone and face methods refuse work until initialized is set and the
 * terms preference is true, while register queues its call until markInitialized replays it.
 */
package privonor.sdk.client;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.facetec.zoom.sdk.ZoomSDK;

import io.privonor.protection.DeviceUtils;
import io.privonor.protection.RegisterTokenExtra;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtectionManager {

    /**
     * Re-entry guard for init; set just before the native check and cleared by markInitialized or
     * by the error paths of the chain, so it stays true while asynchronous work is pending.
     */
    public static volatile boolean initializing;
    /**
     * Error sink for the whole asynchronous registration chain; replaced by each init call that
     * passes the re-entry check, and may be null, which every use checks.
     */
    public static ProtectionCallback initCallback;
    /**
     * Stored by init and read by sendRegistration for both the create and the update payload.
     */
    public static InstallSource installSource;
    /**
     * Set by init from the integration token; the phone, face and register methods reach it only
     * once initialized is true.
     */
    public static ApiClient api;
    /**
     * Cached advertising id; when non-null, fetchAdvertisingIdAndRegister skips the background
     * lookup and registers with it directly.
     */
    public static String advertisingId;
    /**
     * The caller's user id from init, included in the log identities and most request payloads
     * built here.
     */
    public static String externalUserId;
    /**
     * Refreshed from the context by init and by register.
     */
    public static String packageName;
    /**
     * Read when identities and payloads are built, so a change through setClientKey affects only
     * requests built afterwards.
     */
    public static String clientKey;
    /**
     * Set only by markInitialized; gates the phone, face and register methods.
     */
    public static volatile boolean initialized;
    /**
     * At most one register call waiting for initialization; a second call before markInitialized
     * overwrites the first, whose token and callback are dropped.
     */
    public static volatile PendingRegistration pendingRegistration;

    /**
     * Returns before registration completes; later results and errors arrive on callback. Being
     * synchronized, concurrent calls run one after another, and a later call is rejected while
     * initializing is still true. Only a native load failure is thrown to the caller; any other
     * synchronous exception goes to callback.
     */
    public static synchronized void init(final Context context, final String integrationToken, final String userId, final InstallSource installSource, final ProtectionCallback callback) throws NativeProtectionException {
        // A call made while a previous one is still running is rejected before any stored state
        // changes.
        if(initializing){
            if(callback != null){
                callback.onError(new ProtectionException("already initializing"));
            }
            return;
        }
        // These statics are overwritten before the native check, so even a failing init leaves the
        // new user id, api client, install source and callback in place.
        externalUserId = userId;
        api = ApiClient.getInstance(integrationToken);
        ProtectionManager.installSource = installSource;
        initCallback = callback;
        // Falls back to the literal "uuid" when the preference has not been stored yet; the same
        // lookup is repeated throughout this class.
        String uuid = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE).getString("uuid", "uuid");
        packageName = context.getPackageName();
        ParamMap extrasMap = LogBuilder.buildUserParams(context, new UserIdentity(uuid, externalUserId, advertisingId, clientKey, packageName));
        api.logInfo("init_started", extrasMap);
        initializing = true;
        try {
            // A non-null load error ends init here: it is logged once, the guard is cleared so
            // init can be called again, and the error is thrown to the caller rather than passed
            // to callback.
            Throwable loadError = DeviceUtils.getLoadError();
            if(loadError != null){
                api.logError("init_error", extrasMap, loadError);
                initializing = false;
                throw new NativeProtectionException("Init error", loadError);
            }
            // Returns as soon as the lookup or the challenge request has been started; everything
            // after that reaches the caller through initCallback.
            fetchAdvertisingIdAndRegister(context);
        }  catch (Exception e) {
            // The native failure was logged above.
            if (!(e instanceof NativeProtectionException)) {
                api.logError("init_error", extrasMap, e);
            }
            initializing = false;
            // Native failures propagate to the caller; all other exceptions are wrapped as "Init
            // error" and handed to callback instead.
            if (e instanceof NativeProtectionException) {
                throw e;
            }
            if (callback != null) {
                callback.onError(new ProtectionException("Init error", e));
            }
        }
    }

    /**
     * Setting the id before init makes fetchAdvertisingIdAndRegister use it instead of starting a
     * lookup; returns the stored value.
     */
    public static String setAdvertisingId(String id) {
        advertisingId = id;
        return advertisingId;
    }

    /**
     * Lets the asynchronous callbacks below clear the re-entry guard; returns the new value.
     */
    public static boolean setInitializing(boolean value) {
        initializing = value;
        return initializing;
    }

    public static ProtectionCallback getInitCallback() {
        return initCallback;
    }

    public static ApiClient getApi() {
        return api;
    }

    /**
     * Ends initialization: clears the guard, opens the gated methods, then replays a queued
     * register call with its token and callback. Since initialized is already true, the replayed
     * call goes straight to attestation instead of queuing again, and the pending field is cleared
     * afterwards.
     */
    public static void markInitialized(Context context) {
        setInitializing(false);
        initialized = true;
        if (pendingRegistration != null) {
            register(context, PendingRegistration.getToken(pendingRegistration), PendingRegistration.getCallback(pendingRegistration));
            pendingRegistration = null;
        }
    }

    /**
     * Uses the cached advertising id when there is one, otherwise starts a background lookup and
     * registers from its result. Both branches catch only exceptions thrown synchronously by
     * registerWithToken; failures of its request arrive through that method's own callback.
     */
    public static void fetchAdvertisingIdAndRegister(final Context context) {
        String uuid = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE).getString("uuid", "uuid");
        // Built before any lookup, so in the lookup branch the logged identity carries a null
        // advertising id.
        ParamMap extrasMap = LogBuilder.buildUserParams(context, new UserIdentity(uuid, externalUserId, advertisingId, clientKey, packageName));
        if (advertisingId != null) {
            try {
                registerWithToken(context, advertisingId);
            } catch (Exception e) {
                api.logError("register_token_error", extrasMap, e);
                if (initCallback != null) {
                    initCallback.onError(new ProtectionException("Prepare advertisingId error", e));
                }
                setInitializing(false);
            }
            // Keeps the cached branch from also starting a lookup.
            return;
        }
        DeviceUtils.AdvertisingIdCallback listener = new DeviceUtils.AdvertisingIdCallback(){

            @Override
            public void onAdvertisingIdResult(String id) {
                // Cached before registering, so later requests and a repeated init reuse the
                // looked-up id.
                setAdvertisingId(id);

                try {
                    registerWithToken(context, id);
                } catch (Exception e) {
                    getApi().logError("register_token_error", extrasMap, e);
                    if (getInitCallback() != null) {
                        getInitCallback().onError(new ProtectionException("Prepare advertisingId error", e));
                    }
                    setInitializing(false);
                }
            }
        };
        // AsyncTask.execute runs the task on the shared serial background executor, so this method
        // returns before the id is known.
        AsyncTask.execute(new AdvertisingIdTask(context, listener));


    }

    /**
     * Second step of the chain: asks the backend for a numeric challenge, solves it on the device
     * and hands the result to sendRegistration. The advertisingId argument, not the static field,
     * goes into this identity.
     */
    public static void registerWithToken(final Context context, final String advertisingId) {
        String uuid = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE).getString("uuid", "uuid");
        UserIdentity userIdentity = new UserIdentity(uuid, externalUserId, advertisingId, clientKey, packageName);
        final ParamMap extrasMap = LogBuilder.buildUserParams(context, userIdentity);
        getApi().requestRegisterChallenge(new ApiClient.JsonCallback() {
            @Override
            public void onResponse(JSONObject data) {
                try {

                    // getLong throws JSONException when the key is absent or not numeric; the
                    // catch below logs that as a challenge_error.
                    Long challenge = data.getLong("challenge");
                    RegisterTokenExtra extra = new RegisterTokenExtra();
                    // The solver receives the challenge as decimal text, for example 42 becomes
                    // "42", and fills extra as it runs; extra.udsNames is read only after it
                    // returns.
                    DeviceUtils.ChallengeResult solution = DeviceUtils.solveChallenge(context, String.valueOf(challenge), extra);
                    ChallengeData challengeData = new ChallengeData(challenge, solution.getResult(), solution.getSignature(), extra.udsNames);
                    sendRegistration(context, advertisingId, challengeData);
                } catch (Throwable e) {
                    // Link errors are logged under the same event as the token failures in
                    // fetchAdvertisingIdAndRegister; every other failure counts as a challenge
                    // error.
                    if (e instanceof UnsatisfiedLinkError) {
                        getApi().logError("register_token_error", extrasMap, e);
                    } else {
                        getApi().logError("challenge_error", extrasMap, e);
                    }
                    if (getInitCallback() != null) {
                        getInitCallback().onError(new ProtectionException("Prepare create error", e));
                    }
                    setInitializing(false);
                }
            }

            @Override
            public void onError(Exception e) {
                getApi().logError("challenge_error", extrasMap, e);
                if (getInitCallback() != null) {
                    getInitCallback().onError(new ProtectionException("Could not get register challenge", e));
                }
                setInitializing(false);
            }
        });
    }

    /**
     * Third step: the create-finished preference picks the call, an update of the device info when
     * set and a new user otherwise. Each branch tags its log map with an event name before passing
     * it to the response callback, and a JSONException from either payload propagates to
     * registerWithToken.
     */
    public static void sendRegistration(final Context context, final String advertisingId, final ChallengeData data) throws JSONException {
        // Defaults to false, so a fresh install takes the create branch.
        if (context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE).getBoolean("create-finished", false)) {
            // installSource must not be null, because getValue dereferences it. For example, AFFILIATE
            // is sent as "affiliate".
            JSONObject body = JsonPayloads.buildUserDeviceInfo(context, externalUserId, clientKey, advertisingId, data, InstallSource.getValue(installSource));
            String uuid = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE).getString("uuid", "uuid");
            // The log identity reads the static advertisingId while the payload uses the argument;
            // on the chain started by init both hold the same id.
            UserIdentity userIdentity = new UserIdentity(uuid, externalUserId, ProtectionManager.advertisingId, clientKey, packageName);
            ParamMap extrasMap = LogBuilder.buildUserParams(context, userIdentity);
            extrasMap.put("event", "update");
            api.updateDeviceInfo(body.toString(), new UserUpdateCallback(extrasMap, context));
        } else {
            JSONObject body = JsonPayloads.buildChallengeJson(context, externalUserId, clientKey, advertisingId, data, InstallSource.getValue(installSource));
            // The create branch logs with an empty uuid instead of the stored one.
            UserIdentity userIdentity = new UserIdentity("", externalUserId, ProtectionManager.advertisingId, clientKey, packageName);
            ParamMap extrasMap = LogBuilder.buildUserParams(context, userIdentity);
            extrasMap.put("event", "create");
            api.createUser(body.toString(), new UserCreateCallback(extrasMap, context));
        }
    }

    /**
     * Sends phone and appHash to the backend and maps the numeric reply code onto one callback
     * method. Precondition failures, payload errors, request failures and unreadable replies all
     * go to onError; with a null callback every outcome is dropped.
     */
    public static void checkPhoneVerification(final Context context, String phone, String appHash, final PhoneCheckCallback callback) {
        if (!initialized) {
            if (callback != null) {
                callback.onError(new ProtectionException("not initialized"));
            }
            return;
        }
        if (!isTosAccepted(context)) {
            if (callback != null) {
                callback.onError(new ProtectionException("tos not accepted"));
            }
            return;
        }
        try {
            JSONObject body = JsonPayloads.buildPhoneJson(context, externalUserId, clientKey, advertisingId, phone, appHash);
            api.checkPhoneVerification(body.toString(), new ApiClient.JsonCallback() {
                @Override
                public void onResponse(JSONObject data) {
                    try {
                        // A missing or non-integer code throws and is reported as a check error by
                        // the catch below.
                        int responseCode = data.getInt("code");
                        // Codes 100 to 105 each have a fixed outcome, for example 103 calls
                        // onAlreadyTaken and 101 becomes onError with "invalid phone number"; any
                        // other code is reported as an invalid response code.
                        switch (responseCode) {
                            case 100:
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                                break;
                            case 101:
                                if (callback != null) {
                                    callback.onError(new ProtectionException("invalid phone number"));
                                }
                                break;
                            case 102:
                                if (callback != null) {
                                    callback.onAlreadyVerified();
                                }
                                break;
                            case 103:
                                if (callback != null) {
                                    callback.onAlreadyTaken();
                                }
                                break;
                            case 104:
                                if (callback != null) {
                                    callback.onTooManyAttempts();
                                }
                                break;
                            case 105:
                                if (callback != null) {
                                    callback.onInvalidCountryCode();
                                }
                                break;
                            default:
                                if (callback != null) {
                                    callback.onError(new ProtectionException("invalid response code"));
                                }
                                break;
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onError(new ProtectionException("phone verification check error", e));
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (callback != null) {
                        callback.onError(new ProtectionException("phone verification check error", e));
                    }
                }
            });
        } catch (JSONException e) {
            if (callback != null) {
                callback.onError(new ProtectionException("phone verification check error", e));
            }
        }
    }

    /**
     * Asks whether the current user's phone is verified; the reply's boolean verified picks
     * onVerified or onNotVerified, and a missing or non-boolean field becomes onError.
     */
    public static void checkPhoneVerificationStatus(final Context context, final PhoneStatusCallback callback) {
        if (!initialized) {
            if (callback != null) {
                callback.onError(new ProtectionException("not initialized"));
            }
            return;
        }
        if (!isTosAccepted(context)) {
            if (callback != null) {
                callback.onError(new ProtectionException("tos not accepted"));
            }
            return;
        }
        try {
            JSONObject body = JsonPayloads.buildBaseJson(context, externalUserId, clientKey, advertisingId);
            api.getPhoneVerificationStatus(body.toString(), new ApiClient.JsonCallback() {
                @Override
                public void onResponse(JSONObject data) {
                    try {
                        if (data.getBoolean("verified")) {
                            if (callback != null) {
                                callback.onVerified();
                            }
                        } else {
                            if (callback != null) {
                                callback.onNotVerified();
                            }
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onError(new ProtectionException("phone verification status error", e));
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (callback != null) {
                        callback.onError(new ProtectionException("phone verification status error", e));
                    }
                }
            });
        } catch (JSONException e) {
            if (callback != null) {
                callback.onError(new ProtectionException("phone verification status error", e));
            }
        }
    }

    /**
     * Submits a received code after the same initialized and terms checks as the other phone
     * methods; a null or empty code is refused locally, so no request is made for it.
     */
    public static void verifyPhoneCode(final Context context, String code, final PhoneVerifyCallback callback) {
        if (!initialized) {
            if (callback != null) {
                callback.onError(new ProtectionException("not initialized"));
            }
            return;
        }
        if (!isTosAccepted(context)) {
            if (callback != null) {
                callback.onError(new ProtectionException("tos not accepted"));
            }
            return;
        }
        if (code == null || code.isEmpty()) {
            if (callback != null) {
                callback.onError(new ProtectionException("empty validation code supplied"));
            }
            return;
        }
        try {
            JSONObject body = JsonPayloads.buildValidationJson(context, externalUserId, clientKey, advertisingId, code);
            api.verifyPhoneNumber(body.toString(), new ApiClient.JsonCallback() {
                @Override
                public void onResponse(JSONObject data) {
                    try {
                        int responseCode = data.getInt("code");
                        // Codes 200 and 203 both count as verified, while 201, 202 and 204 have
                        // their own callbacks; for example 205 falls to the default error.
                        switch (responseCode) {
                            case 200:
                            case 203:
                                if (callback != null) {
                                    callback.onVerified();
                                }
                                break;
                            case 201:
                                if (callback != null) {
                                    callback.onInvalidCode();
                                }
                                break;
                            case 202:
                                if (callback != null) {
                                    callback.onTooManyAttempts();
                                }
                                break;
                            case 204:
                                if (callback != null) {
                                    callback.onMaxAllowedDevicesReached();
                                }
                                break;
                            default:
                                if (callback != null) {
                                    callback.onError(new ProtectionException("invalid response code"));
                                }
                                break;
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onError(new ProtectionException("phone verification verify error", e));
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (callback != null) {
                        callback.onError(new ProtectionException("phone verification verify error", e));
                    }
                }
            });
        } catch (JSONException e) {
            if (callback != null) {
                callback.onError(new ProtectionException("phone verification verify error", e));
            }
        }
    }

    /**
     * Checks that the optional face dependency is present, then the OS level, initialization and
     * terms, then requests license data from the backend and initializes the face SDK with it. The
     * not-initialized and terms cases use their own callback methods; the other errors go through
     * SdkErrorReporter.
     */
    public static void startFaceVerification(Activity activity, final FaceVerificationCallback callback) {
        try {
            // Loading the class by name tests for the optional dependency before any ZoomSDK call
            // below runs.
            Class.forName("com.facetec.zoom.sdk.ZoomSDK");
        } catch (ClassNotFoundException e) {
            // The dependency exception is checked but this method declares none, so sneakyThrow
            // throws it unchanged; the outer throw only satisfies the compiler, since sneakyThrow
            // never returns.
            throw sneakyThrow(new FaceVerificationDependencyException());
        }
        final Activity activityReference = activity;
        final SdkErrorReporter reporter = new SdkErrorReporter();
        // KITKAT is API level 19; older versions are refused before any backend call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            reporter.reportError(callback, new ProtectionException("Unsupported OS Version"));
            return;
        }
        if (!initialized) {
            if (callback != null) {
                callback.onNotInitialized();
            }
            ZoomSDK.unload();
            return;
        }
        if (!isTosAccepted(activity)) {
            if (callback != null) {
                callback.onTosIsNotAccepted();
            }
            ZoomSDK.unload();
            return;
        }
        String uuid = activity.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE).getString("uuid", "uuid");
        final UserIdentity userIdentity = new UserIdentity(uuid, externalUserId, advertisingId, clientKey, packageName);
        final ParamMap extrasMap = LogBuilder.buildUserParams(activity, userIdentity);
        // Logged only after all local checks pass, so a refused start leaves no log entry.
        api.logInfo("passport_verification_started", extrasMap);
        JSONObject body;
        try {
            // A failure to build the body is reported without a log entry, unlike the request
            // failures below.
            body = JsonPayloads.buildUserJson(userIdentity);
        } catch (JSONException e) {
            reporter.reportError(callback, new ProtectionException("failed to create the face verification init body", e));
            return;
        }
        api.initPassportVerification(body.toString(), new ApiClient.JsonCallback() {
            @Override
            public void onResponse(JSONObject data) {
                try {
                    // All four fields are required; a missing one throws before the face SDK is
                    // touched and is logged and reported as a face verification error.
                    String deviceKeyIdentifier = data.getString("deviceLicenseKey");
                    String publicFaceMapEncryptionKey = data.getString("publicFaceMapEncryptionKey");
                    String sessionToken = data.getString("licenseText");
                    int verificationMode = data.getInt("verificationMode");
                    ZoomSDK.setCustomization(ZoomCustomizationFactory.create());
                    ZoomSDK.initializeWithLicense(activityReference, sessionToken, deviceKeyIdentifier, publicFaceMapEncryptionKey, new ZoomSDK.InitializeCallback() {
                        @Override
                        public void onCompletion(boolean successful) {

                        }
                    });
                } catch (Exception e) {
                    getApi().logError("passport_verification_error_init", extrasMap, e);
                    reporter.reportError(callback, new ProtectionException("face verification error", e));
                }
            }

            @Override
            public void onError(Exception e) {
                getApi().logError("passport_verification_error_init", extrasMap, e);
                reporter.reportError(callback, new ProtectionException("Could not init face verification", e));
            }
        });
    }

    /**
     * Same precondition order as startFaceVerification, but a missing dependency is thrown as a
     * declared exception and every other failure goes straight to callback. The request body
     * carries only the stored uuid.
     */
    public static void checkFaceVerificationStatus(Context context, final FaceStatusCallback callback) throws FaceVerificationDependencyException {
        try {
            Class.forName("com.facetec.zoom.sdk.ZoomSDK");
        } catch (ClassNotFoundException e) {
            throw new FaceVerificationDependencyException();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (callback != null) {
                callback.onError(new ProtectionException("Unsupported OS Version"));
            }
            return;
        }
        if (!initialized) {
            if (callback != null) {
                callback.onNotInitialized();
            }
            return;
        }
        if (!isTosAccepted(context)) {
            if (callback != null) {
                callback.onTosIsNotAccepted();
            }
            return;
        }
        String uuid = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE).getString("uuid", "uuid");
        JSONObject body;
        try {
            body = new JSONObject();
            body.put("uuid", uuid);
        } catch (JSONException e) {
            if (callback != null) {
                callback.onError(new ProtectionException("failed to build the face verification status body", e));
            }
            return;
        }
        api.checkPassportStatus(body.toString(), new ApiClient.JsonCallback() {
            @Override
            public void onResponse(JSONObject data) {
                // All three booleans must be present; if any is missing the reply is reported as
                // an error and no status method runs.
                boolean verified = false;
                boolean pendingReview = false;
                boolean maxAttemptsReached = false;
                try {
                    verified = data.getBoolean("verified");
                    pendingReview = data.getBoolean("pendingReview");
                    maxAttemptsReached = data.getBoolean("maxAttemptsReached");
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(new ProtectionException("face verification status response body error", e));
                    }
                    return;
                }
                if (callback == null) {
                    return;
                }
                // Precedence is pending review, then max attempts, then verified, else not
                // verified; for example verified=true with pendingReview=true yields
                // onPendingReview.
                if (pendingReview) {
                    callback.onPendingReview();
                    return;
                }
                if (maxAttemptsReached) {
                    callback.onMaxAttemptsReached();
                    return;
                }
                if (verified) {
                    callback.onVerified();
                    return;
                }
                callback.onNotVerified();
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onError(new ProtectionException("face verification status response error", e));
                }
            }
        });
    }

    /**
     * Passes an attestation token to SafetyNetAttestor once initialized. Before that it only
     * stores the token and callback for markInitialized to replay, and reports nothing to
     * callback.
     */
    public static void register(Context context, String token, RegistrationCallback callback) {
        if (!initialized) {
            pendingRegistration = new PendingRegistration(token, callback);
            return;
        }
        String uuid = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE).getString("uuid", "uuid");
        packageName = context.getPackageName();
        UserIdentity userIdentity = new UserIdentity(uuid, externalUserId, advertisingId, clientKey, packageName);
        SafetyNetAttestor attestor = SafetyNetAttestor.getInstance(api, userIdentity, callback);
        attestor.attest(context, token);
    }

    /**
     * Takes effect for identities and payloads built after this call, including the init chain if
     * set before init.
     */
    public static void setClientKey(String newClientKey) {
        clientKey = newClientKey;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * isTosAccepted sees the new value immediately.
     */
    public static void setTosAccepted(Context context, boolean accepted) {
        context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE).edit().putBoolean("tos-accepted", accepted).apply();
    }

    /**
     * Defaults to false when never set, so the phone and face methods refuse until
     * setTosAccepted(context, true) has run.
     */
    public static boolean isTosAccepted(Context context) {
        return context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE).getBoolean("tos-accepted", false);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so the original exception object is thrown
        // unchanged; at the call site T is inferred as RuntimeException, which is why no throws
        // clause is needed.
        throw (T) throwable;
    }

    /**
     * Install attribution sent with registration; each constant carries the lowercase string
     * placed in the payload.
     */
    public enum InstallSource {
        ORGANIC ("organic"),
        AFFILIATE ("affiliate"),
        INCENT ("incent"),
        NETWORK ("network"),
        NONE ("none");

        public String value;
        /**
         * Returns the constant's string, for example getValue(NETWORK) gives "network".
         */
        public static String getValue(InstallSource source) {
            return source.value;
        }
        private InstallSource(String value) {
            this.value = value;
        }
    }

    /**
     * One queued register call, held in pendingRegistration until markInitialized replays it
     * through the static getters.
     */
    public static class PendingRegistration {
        public String token;
        public RegistrationCallback callback;

        public PendingRegistration(String token, RegistrationCallback callback) {
            this.token = token;
            this.callback = callback;
        }

        public static String getToken(PendingRegistration data) {
            return data.token;
        }

        public static RegistrationCallback getCallback(PendingRegistration data) {
            return data.callback;
        }
    }

    /**
     * Registered by init; onError receives each failure of the registration chain, wrapped in a
     * ProtectionException whose message names the failing step.
     */
    public interface ProtectionCallback {
        void onFinished();

        void onError(Exception exception);
    }

    /**
     * Outcomes of checkPhoneVerification, one method per known reply code except 101, which
     * arrives as onError.
     */
    public interface PhoneCheckCallback {
        void onSuccess();

        void onAlreadyVerified();

        void onAlreadyTaken();

        void onTooManyAttempts();

        void onInvalidCountryCode();

        void onError(Exception exception);
    }

    /**
     * Outcomes of verifyPhoneCode; onVerified covers both reply codes 200 and 203.
     */
    public interface PhoneVerifyCallback {
        void onVerified();

        void onInvalidCode();

        void onTooManyAttempts();

        void onMaxAllowedDevicesReached();

        void onError(Exception exception);
    }

    /**
     * Outcomes of checkPhoneVerificationStatus.
     */
    public interface PhoneStatusCallback {
        void onVerified();

        void onNotVerified();

        void onError(Exception exception);
    }

    /**
     * startFaceVerification calls the first two methods directly and hands this callback to
     * SdkErrorReporter for its other errors.
     */
    public interface FaceVerificationCallback {
        void onNotInitialized();

        void onTosIsNotAccepted();

        void onError(Exception exception);
    }

    /**
     * Outcomes of checkFaceVerificationStatus; at most one method runs per call, and a missing
     * dependency is thrown instead of reported.
     */
    public interface FaceStatusCallback {
        void onNotInitialized();

        void onTosIsNotAccepted();

        void onVerified();

        void onNotVerified();

        void onPendingReview();

        void onMaxAttemptsReached();

        void onError(Exception exception);
    }

    /**
     * Given to the attestor by register, or held in the pending registration until
     * markInitialized.
     */
    public interface RegistrationCallback {
        void onSuccess();

        void onScheduled();

        void onPlayServicesNotAvailable();

        void onError(Exception exception);
    }
}
