/*
 * Forwards a click-tracking result to an OutcomeCallback. A JSON object response is parsed into
 * ClickLinkInfo and passed to onSuccess. Errors go to onError after the base handler has run.
 */
package app.tracking;

import android.content.Context;

import io.privonor.sdk.PrivonorException;

import org.json.JSONObject;

import app.core.network.RequestError;

public final class TrackingResponseHandler extends BackendResponseHandler {

    public final OutcomeCallback callback;
    public final String creativeSetUuid;

    public TrackingResponseHandler(Context context, OutcomeCallback callback, String creativeSetUuid, Context appContext) {
        super(context);
        this.callback = callback;
        this.creativeSetUuid = creativeSetUuid;
    }

    @Override
    public void onError(RequestError error) {
        // If the base handler or the wrapping throws, that exception goes to the callback instead.
        try {
            super.onError(error);
            callback.onError(new PrivonorException(error.getMessage(), error.getCause()));
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        super.onResponse(response);
        try {
            // A parse failure, or an exception thrown from onSuccess, is reported with the
            // creative set UUID and raw response, flagged, and then passed to onError.
            ClickLinkInfo clickLinkInfo = new ClickLinkInfo(response);

            if(callback != null){
                callback.onSuccess(clickLinkInfo);
            }
        } catch (final Exception e) {
            ErrorReport report = ErrorReport.create("s2s_Tracking");
            report.setMessage("bad Response");
            report.putString("creativeSetUUID", creativeSetUuid);
            report.putString("response", response.toString());
            report.flag();
            report.send();
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

}
