/*
 * Handles the user-create response. On success it reads uuid, logs init_success with user_uuid
 * added, stores uuid and the create-finished flag, calls ProtectionManager.markInitialized and
 * then the init callback's onFinished. A missing uuid or a failed request logs init_fail, reports
 * onError and clears the initializing flag.
 */
package privonor.sdk.client;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserCreateCallback extends ApiClient.JsonCallback {
    public final ParamMap params;
    public final Context context;

    public UserCreateCallback(ParamMap params, Context context) {
        this.params = params;
        this.context = context;
    }

    @Override
    public void onResponse(JSONObject json) {
        String uuid;
        try {
            uuid = json.getString("uuid");
            // params is shared and changed in place, so later logs that use the same map also
            // carry user_uuid.
            params.put("user_uuid", uuid);
            ProtectionManager.getApi().logInfo("init_success", params);
        } catch (JSONException e) {
            ProtectionManager.getApi().logError("init_fail", params, e);
            if (ProtectionManager.getInitCallback() != null) {
                ProtectionManager.getInitCallback().onError(
                        new ProtectionException("Can not get uuid", e));
            }
            ProtectionManager.setInitializing(false);
            return;
        }

        // commit writes synchronously, so later uuid reads in JsonPayloads and SafetyNetAttestor
        // see the new value.
        context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("create-finished", true)
                .putString("uuid", uuid)
                .commit();

        ProtectionManager.markInitialized(context);
        if (ProtectionManager.getInitCallback() != null) {
            ProtectionManager.getInitCallback().onFinished();
        }
    }

    @Override
    public void onError(Exception e) {
        ProtectionManager.getApi().logError("init_fail", params, e);
        if (ProtectionManager.getInitCallback() != null) {
            ProtectionManager.getInitCallback().onError(
                new ProtectionException("Could not post create", e));
        }
        ProtectionManager.setInitializing(false);
    }
}
