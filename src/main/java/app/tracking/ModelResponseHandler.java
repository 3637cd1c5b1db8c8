/*
 * Handles a backend JSON response by parsing it into the model class given at construction, then
 * treating the result as an init response. The response is saved with fraud status NONE and the
 * init callback is invoked. The model class must be non-null and must extend the base model class
 * directly; otherwise an IllegalArgumentException escapes from onResponse.
 */
package app.tracking;

import android.content.Context;

import io.privonor.sdk.BasePrivonorModel;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModelResponseHandler<T> extends BackendResponseHandler {

    public final Class<T> modelClass;

    public ModelResponseHandler(Context context,
                                Class<T> modelClass) {
        super(context);
        this.modelClass = modelClass;
    }

    @Override
    public void onResponse(JSONObject response) {
        super.onResponse(response);
        if (modelClass == null)
            throw new IllegalArgumentException("Make sure you pass the intended class");

        // Only direct subclasses of BasePrivonorModel pass; a deeper subclass is rejected.
        if (!modelClass.getSuperclass().equals(BasePrivonorModel.class)) {
            throw new IllegalArgumentException("You must extend BasePrivonorModel class");
        }
        try {

            BasePrivonorModel basePrivonorModel = UsageCollector.Utils.modelFromJson(response,
                    modelClass.asSubclass(BasePrivonorModel.class));

            // the init request handler is the only implementation
            BackendApi.InitResponseHandler handler = (BackendApi.InitResponseHandler) this;
            SdkInitTask.saveInitResponse(handler.context, (InitResponse) basePrivonorModel, FraudStatus.NONE, false);
            handler.callback.onInitResponse(handler.context);
        } catch (JSONException jsonException) {
            // A parse failure is only printed: nothing is saved and the init callback is not
            // invoked.
            jsonException.printStackTrace();
        }
    }
}
