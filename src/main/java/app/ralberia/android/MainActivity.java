/*
 * Exposes native features to Dart through one method channel, which configureFlutterEngine creates
 * and routes to handleMethodCall, a switch on the method name that answers each call through its
 * Result. The helpers share activity fields: initUser stores the id and date that the Fyber, AdGem
 * and Privonor setups read, TapResearch takes its id from UserStore instead, and a loaded
 * TapResearch placement is kept for the later show call. Device checks combine package, signature
 * and emulator tests into one numeric code. SDK callbacks report back over the same channel, and
 * every reporter does nothing while the channel is still null.
 */
package app.ralberia.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.adgem.android.AdGem;
import com.adgem.android.OfferWallCallback;
import com.adgem.android.PlayerMetadata;
import com.fyber.Fyber;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.tapr.sdk.SurveyListener;
import com.tapr.sdk.TRPlacement;
import com.tapr.sdk.TapResearch;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import io.privonor.sdk.Privonor;
import io.privonor.sdk.PrivonorException;
import io.privonor.sdk.PrivonorInitialisationListener;
import io.privonor.sdk.PrivonorNotInitializedException;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;

import quiz.core.common.config.AdsConfig;
import quiz.core.common.config.AppStrings;
import quiz.core.common.user.UserStore;

/**
 * Bridges the "ralberia.channel.common" Flutter channel to the ad and survey SDKs, and reports
 * Unity Ads events back over the same channel.
 */
public class MainActivity extends FlutterActivity implements IUnityAdsListener {

  /**
   * Set to this instance in onCreate so the anonymous Fyber callback can launch the offer wall
   * from it.
   */
  public Activity activity;
  /**
   * Written only by initUser and only with a positive value, together with userAddDate.
   */
  public int userId;
  public String userAddDate;
  /**
   * Null until onPlacementLoaded receives a ready placement, which the showTapResearch branch
   * checks before showing.
   */
  public TRPlacement tapResearchPlacement;
  /**
   * Becomes true once initTapResearchUser succeeds, so initTapResearchPlacement need not register
   * the id again.
   */
  public boolean tapResearchInitialized;
  public MethodChannel channel;

  public AdGem offerWall;
  public Intent pendingOfferWallIntent = null;
  /**
   * These callbacks only log; no reward or state change reaches Flutter from AdGem.
   */
  public OfferWallCallback offerWallListener = new OfferWallCallback() {
    @Override
    public void onOfferWallStateChanged(int state) {
      Log.d("MainActivity", "OfferWallCallback > onOfferWallStateChanged: " + state);
    }

    @Override
    public void onOfferWallReward(int deltaOfCoins) {
      Log.d("MainActivity", "OfferWallCallback > onOfferWallReward: " + deltaOfCoins);
    }

    @Override
    public void onOfferWallClosed() {
      Log.d("MainActivity", "OfferWallCallback > onOfferWallClosed");
    }
  };

  public RequestCallback fyberCallback = new RequestCallback() {
    @Override
    public void onAdAvailable(Intent intent) {
      // The wall opens as soon as offers arrive, so showFyberOfferWall has already answered true
      // before availability is known.
      pendingOfferWallIntent = intent;
      Log.d("MainActivity", "Fyber Offers are available");
      activity.startActivity(pendingOfferWallIntent);
    }

    @Override
    public void onRequestError(RequestError requestError) {
      pendingOfferWallIntent = null;
      Log.d("MainActivity", "Fyber Offers Something went wrong with the request: "
          + requestError.getDescription());
    }
  };

  private void handleMethodCall(MethodCall methodCall, MethodChannel.Result result) {
    switch (methodCall.method) {
      case "getSerialNo":
        result.success(Build.SERIAL);
        break;
      case "checkApp":
        String pName = methodCall.argument("pName");
        String pSig = methodCall.argument("pSig");
        result.success(checkApp(pName, pSig));
        break;
      case "initUser":
        // This local shadows the field; initUser is what stores the value on the activity.
        int userId = methodCall.argument("userId");
        String userAddDate = methodCall.argument("userAddDate");
        result.success(initUser(userId, userAddDate));
        break;
      case "initFyber":
        result.success(initFyber());
        break;
      case "initAdGem":
        result.success(initAdGem());
        break;
      case "initPrivonor":
        result.success(initPrivonor());
        break;
      case "initTapResearch":
        // Answers true even when initTapResearchUser returns false because no stored id exists.
        initTapResearchUser();
        result.success(true);
        break;
      case "loadTapResearch":
        // Loading is asynchronous; the real outcome reaches Dart later through
        // setIsTapResearchEnabled.
        initTapResearchPlacement();
        result.success(true);
        break;
      case "showTapResearch":
        if (tapResearchPlacement != null && tapResearchPlacement.isSurveyWallAvailable()) {
          showTapResearchSurveyWall();
          result.success(true);
        } else {
          // An error with an empty code and no message is how Dart learns no survey wall is ready.
          result.error("", null, null);
        }
        break;
      case "showFyber":
        result.success(showFyberOfferWall());
        break;
      case "showAdGem":
        result.success(showAdGemOfferWall());
        break;
      case "showPrivonor":
        result.success(showPrivonorOfferWall());
        break;
      case "loadUnityQuizVideo":
        // Loads use fixed placement names, while the show branches take the placement id from the
        // call arguments.
        UnityAds.load("QuizVideo");
        result.success(true);
        break;
      case "showUnityQuizVideo":
        String quizVideoPlacementId = methodCall.arguments.toString();
        if (UnityAds.isReady(quizVideoPlacementId)) {
          Log.d("MainActivity", "QuizVideo - UnityAds.isReady : YES");
          UnityAds.show(this, quizVideoPlacementId);
          result.success(true);
        } else {
          Log.d("MainActivity", "QuizVideo - UnityAds.isReady : NO");
          result.success(false);
        }
        break;
      case "loadUnityVideoMission":
        UnityAds.load("VideoMission");
        result.success(true);
        break;
      case "showUnityVideoMission":
        String videoMissionPlacementId = methodCall.arguments.toString();
        if (UnityAds.isReady(videoMissionPlacementId)) {
          Log.d("MainActivity", "VideoMission - UnityAds.isReady : YES");
          UnityAds.show(this, videoMissionPlacementId);
          result.success(true);
        } else {
          Log.d("MainActivity", "VideoMission - UnityAds.isReady : NO");
          result.success(false);
        }
        break;
      default:
        result.notImplemented();
    }
  }

  // Result code: 1 = package name mismatch, 10 = signature mismatch, 100 and 1000 = emulator hints
  public final int checkApp(String packageName, String signature) {
    // Each failed test adds its own decimal digit, so the sum tells which tests failed; for
    // example a wrong signature on an emulator build gives 10 + 100 = 110, and 0 means every test
    // passed.
    int code = 0;

    if (!getApplicationContext().getPackageName().equals(packageName)) {
      code += 1;
    }
    if (!checkSignature(signature)) {
      code += 10;
    }
    if (isEmulatorBuild()) {
      code += 100;
    }
    if (hasEmulatorHints()) {
      code += 1000;
    }

    return code;
  }

  /**
   * Hashes each signing certificate with SHA-1, Base64-encodes it and trims the trailing newline
   * that Base64.DEFAULT adds before comparing; a match on any certificate is enough, and any
   * exception, including a null argument, yields false.
   */
  public final boolean checkSignature(String signature) {
    try {
      PackageInfo packageInfo = getApplicationContext().getPackageManager()
          .getPackageInfo(
              getApplicationContext().getPackageName(),
              PackageManager.GET_SIGNATURES
          );

      for (Signature packageSignature : packageInfo.signatures) {
        byte[] signatureBytes = packageSignature.toByteArray();
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(signatureBytes);
        String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        if (signature.equals(currentSignature.trim())) {
          return true;
        }
      }
    } catch (Exception ignored) {
    }
    return false;
  }

  /**
   * Matches common Build field patterns of emulator images; a single match makes the result true.
   */
  public final boolean isEmulatorBuild() {
    return Build.FINGERPRINT.startsWith("generic")
        || Build.FINGERPRINT.startsWith("unknown")
        || Build.MODEL.contains("google_sdk")
        || Build.MODEL.contains("Emulator")
        || Build.MODEL.contains("Android SDK built for x86")
        || Build.MANUFACTURER.contains("Genymotion")
        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
        || "google_sdk".equals(Build.PRODUCT);
  }

  // Returns true when system properties or telephony data hint at an emulator
  public boolean hasEmulatorHints() {
    // Tests run in order and the first hit returns true; a failing reflection call or telephony
    // lookup is logged and the method falls through to false, skipping the remaining tests.
    try {
      TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
      if (this.getSystemProperty("ro.secure").equalsIgnoreCase("0")) { return true; }
      if (this.getSystemProperty("ro.kernel.qemu").equalsIgnoreCase("1")) { return true; }
      if (Build.PRODUCT.contains("sdk")) { return true; }
      if (Build.MODEL.contains("sdk")) { return true; }
      if (tm.getSimOperatorName().equals("Android")) { return true; }
      if (tm.getNetworkOperatorName().equals("Android")) { return true; }
      if (this.getSystemProperty("ro.hardware").contains("goldfish")) { return true; }
      if (this.getSystemProperty("ro.product.model").equals("sdk")) { return true; }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Reads a hidden system property by reflection; because SystemProperties.get is static, the
   * object passed to invoke is ignored.
   */
  public final String getSystemProperty(String propName) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    Class<?> spClazz = Class.forName("android.os.SystemProperties");
    Method method = spClazz.getMethod("get", String.class);
    return (String) method.invoke(spClazz, propName);
  }

  public final boolean initUser(int userId, String userAddDate) {
    // A rejected call leaves the previously stored id and date untouched.
    if (userId <= 0 || (userAddDate == null || userAddDate.isEmpty())) {
      return false;
    }
    this.userId = userId;
    this.userAddDate = userAddDate;
    return true;
  }

  public final boolean initFyber() {
    // This requires a positive id stored by initUser first; AdGem and Privonor apply the same gate.
    if (userId <= 0) {
      return false;
    }

    // The stored id is sent to Fyber as a decimal string, so user 42 becomes "42".
    Fyber fyber = Fyber.with("YOUR_FYBER_APP_ID", this);
    fyber.withUserId(String.valueOf(userId));
    fyber.withSecurityToken("YOUR_FYBER_SECURITY_TOKEN");
    fyber.start();
    return true;
  }

  public final boolean initAdGem() {
    if (userId <= 0) {
      return false;
    }

    // The AdGem singleton gets the stored id and creation date, and the callback registered here
    // is removed again in onDestroy.
    offerWall = AdGem.get();
    PlayerMetadata.Builder builder = new PlayerMetadata.Builder();
    builder.id(String.valueOf(userId));
    builder.createdAt(userAddDate);
    PlayerMetadata metaData = builder.build();
    offerWall.setPlayerMetaData(metaData);
    offerWall.registerOfferWallCallback(offerWallListener);
    return true;
  }

  public final boolean initPrivonor() {
    if (userId <= 0) {
      return false;
    }

    Privonor.Options options = new Privonor.Options();
    options.setUserId(String.valueOf(userId));
    // Initialisation completes asynchronously, so the true returned below only means it was
    // started; failures are just logged.
    Privonor.init(this, "YOUR_PRIVONOR_SDK_HASH", options, new PrivonorInitialisationListener() {
      @Override
      public void onInitialisationFinished() {
        Log.d("MainActivity", "Privonor - onInitialisationFinished");
      }

      @Override
      public void onInitialisationError(Exception e) {
        Log.d("MainActivity", "Privonor - onInitialisationError: " + e.getMessage());
      }
    });
    return true;
  }

  public final boolean initTapResearchUser() {
    // TapResearch uses the id kept by UserStore, independent of what initUser stored.
    int taprId = UserStore.getUserId(this);
    if (taprId <= 0) {
      return false;
    }

    TapResearch.getInstance().setUniqueUserIdentifier(String.valueOf(taprId));
    tapResearchInitialized = true;
    return true;
  }

  public final void initTapResearchPlacement() {
    // The short-circuit calls initTapResearchUser only when not yet initialised; if that also
    // fails, nothing loads and Dart is never notified.
    if (!tapResearchInitialized && !initTapResearchUser()) {
      return;
    }

    TapResearch.getInstance().initPlacement(AppStrings.getTapResearchPlacementId(), trPlacement -> {
      onPlacementLoaded(trPlacement);
    });
  }

  private void onPlacementLoaded(TRPlacement trPlacement) {
    // A not-ready result keeps any earlier placement; otherwise the new placement replaces it and
    // Dart is told whether its survey wall is available.
    if (trPlacement.getPlacementCode() != TRPlacement.PLACEMENT_CODE_SDK_NOT_READY) {
      tapResearchPlacement = trPlacement;
      if (trPlacement.isSurveyWallAvailable()) {
        notifyTapResearchEnabled(true);
      } else {
        notifyTapResearchEnabled(false);
      }
    } else {
      notifyTapResearchEnabled(false);
      Log.e("MainActivity", "loadTapResearch() - SDK is not ready");
    }
  }

  public final boolean showFyberOfferWall() {
    // Only sends the request; display happens in fyberCallback when offers arrive, so true says
    // nothing about availability.
    OfferWallRequester.create(fyberCallback).request(this);
    return true;
  }

  public final boolean showAdGemOfferWall() {
    // offerWall is assigned only in initAdGem, so that call has to come first.
    if (offerWall.isOfferWallReady()) {
      offerWall.showOfferWall(this);
      return true;
    }
    return false;
  }

  public final boolean showPrivonorOfferWall() {
    try {
      // Both Privonor exception types are logged and end in false, the same answer as when no wall
      // can be shown.
      if (Privonor.canShowOfferwall(this)) {
        startActivity(Privonor.getOfferwallIntent(this));
        Log.d("MainActivity", "Privonor - startActivity");
        return true;
      }
    } catch (PrivonorNotInitializedException e) {
      Log.d("MainActivity", "Privonor - notInitializedException: " + e.getMessage());
    } catch (PrivonorException e) {
      Log.d("MainActivity", "Privonor - exception: " + e.getMessage());
    }
    return false;
  }

  public final void showTapResearchSurveyWall() {
    // On dismissal Dart is told the wall is off and a fresh placement is requested, which
    // re-enables it through onPlacementLoaded when available.
    tapResearchPlacement.showSurveyWall(new SurveyListener() {
      @Override
      public void onSurveyWallOpened() {}

      @Override
      public void onSurveyWallDismissed() {
        notifyTapResearchEnabled(false);
        initTapResearchPlacement();
      }
    });
  }

  public final void notifyTapResearchEnabled(boolean enabled) {
    if (channel == null) return;

    channel.invokeMethod("setIsTapResearchEnabled", enabled);
  }

  public final void deleteOfflineNotificationChannel() {
    // Notification channels exist only from API 26, so older devices skip the deletion.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.deleteNotificationChannel("offline_notification_channel");
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    // Dart must open a channel with exactly this name for calls to reach handleMethodCall.
    channel = new MethodChannel(
        flutterEngine.getDartExecutor().getBinaryMessenger(),
        "ralberia.channel.common"
    );
    channel.setMethodCallHandler((methodCall, result) -> handleMethodCall(methodCall, result));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = this;
    // The listener is added before initialisation so that readiness events reach this activity,
    // and removed again in onDestroy.
    UnityAds.addListener(this);
    UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", AdsConfig.isTestMode(), true);
    Log.d("MainActivity", "onUnityAdsInit()");
    deleteOfflineNotificationChannel();
  }

  @Override
  public void onDestroy() {
    // offerWall is still null when initAdGem never ran or was rejected.
    if (offerWall != null) {
      offerWall.unregisterOfferWallCallback(offerWallListener);
    }
    UnityAds.removeListener(this);
    super.onDestroy();
  }

  public final void notifyShouldShowUnityVideoMission(String placementId) {
    if (channel == null) return;

    Log.d("MainActivity", "shouldShowUnityVideoMission(" + placementId + ")");

    // Only "VideoMission" maps to the mission method; any other id, including "QuizVideo", is
    // reported as a quiz video.
    if (placementId.equals("VideoMission")) {
      channel.invokeMethod("shouldShowUnityVideoMission", placementId);
    } else {
      channel.invokeMethod("shouldShowUnityQuizVideo", placementId);
    }
  }

  public final void closeUnityVideo(String placementId) {
    if (channel == null) return;

    Log.d("MainActivity", "closeUnityVideoMission(" + placementId + ")");

    if (placementId.equals("VideoMission")) {
      channel.invokeMethod("closeUnityVideoMission", null);
    } else {
      channel.invokeMethod("closeUnityQuizVideo", null);
    }
  }

  public final void notifyUnityVideoMissionCompleted(String placementId, boolean completed) {
    if (channel == null) return;

    Log.d("MainActivity", "isUnityVideoMissionCompleted(" + placementId + ", " + completed + ")");

    // Only completions are split by placement; a failure is always reported as
    // isUnityVideoMissionCompleted(false), whatever placement caused it.
    if (completed) {
      if (placementId.equals("VideoMission")) {
        channel.invokeMethod("isUnityVideoMissionCompleted", completed);
      } else {
        channel.invokeMethod("isUnityQuizVideoCompleted", completed);
      }
    } else {
      channel.invokeMethod("isUnityVideoMissionCompleted", completed);
    }
  }

  @Override
  public void onUnityAdsReady(String placementId) {
    Log.d("MainActivity", "onUnityAdsReady() - " + placementId);
    notifyShouldShowUnityVideoMission(placementId);
  }

  @Override
  public void onUnityAdsStart(String placementId) {
    Log.d("MainActivity", "onUnityAdsStart() - " + placementId);
  }

  @Override
  public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
    Log.d("MainActivity", "onUnityAdsFinish() - " + placementId + " (" + finishState + ")");

    // Only COMPLETED counts as finished; a skipped or errored ad just closes the video on the Dart
    // side.
    if (finishState == UnityAds.FinishState.COMPLETED) {
      notifyUnityVideoMissionCompleted(placementId, true);
    } else {
      closeUnityVideo(placementId);
    }
  }

  @Override
  public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
    Log.d("MainActivity", "onUnityAdsError() - " + message);
    // The error callback carries no placement id, so an empty one is passed, which reaches Dart as
    // isUnityVideoMissionCompleted(false).
    notifyUnityVideoMissionCompleted("", false);
  }
}
