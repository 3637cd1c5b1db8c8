/*
 * Handles a notification tap by opening the named app and then, if the tap carries an event name,
 * reporting it to the backend as a user event.
 */
package io.privonor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.tracking.BackendApi;
import app.tracking.Logger;
import app.tracking.UsageCollector;

import org.json.JSONObject;

/**
 * Handles the taps on the SDK's notifications (EngageNotifier): "privonor_action" "open_app"
 * opens the app "app_id" and sends the user event "privonor_user_event" with its context
 * "privonor_user_event_context" (a JSON object).
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action value, or none, is ignored.
        if (!"open_app".equals(intent.getStringExtra("privonor_action"))) {
            return;
        }
        // The app is launched whether or not an event follows.
        UsageCollector.Utils.launchApp(context, intent.getStringExtra("app_id"));
        String event = intent.getStringExtra("privonor_user_event");
        if (event == null) {
            return;
        }
        try {
            String eventContext = intent.getStringExtra("privonor_user_event_context");
            // Invalid JSON in the context throws here and is caught below, so the event is not
            // sent.
            BackendApi.getInstance(context).sendEvent(context, event, "user",
                    eventContext != null ? new JSONObject(eventContext) : null, null, null, true);
        } catch (Exception e) {
            Logger.error("Privonor", "Exception while sending user event", e);
        }
    }
}
