/*
 * Runs on the Timer's own thread, where it only reads the stored flag; every view and receiver
 * change is posted to the activity's UI thread, because Android views may only be changed there.
 * The activity and context given to the constructor are shared with that posted runnable.
 */
package app.tracking;

import android.content.Context;
import android.view.View;

import io.privonor.sdk.PrivonorActivity;
import io.privonor.sdk.PrivonorException;
import io.privonor.sdk.SharedPreferencesProvider;

import java.util.TimerTask;

/**
 * When the timer fires while the "ba" flag is still unset, swaps the views of the activity
 * and loads the web bundle.
 */
public class OfferwallTimeoutTask extends TimerTask {
    public final PrivonorActivity activity;
    public final Context context;

    public OfferwallTimeoutTask(PrivonorActivity privonorActivity, Context context) {
        this.activity = privonorActivity;
        this.context = context;
    }

    @Override
    public void run() {
        // A missing entry reads as false, so it also triggers the switch.
        if (!SharedPreferencesProvider.getBoolean(this.context, "ba", false)) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PrivonorActivity.getLoadingView(activity).setVisibility(View.GONE);
                    activity.webView.setVisibility(View.VISIBLE);
                    activity.unregisterReceiver(PrivonorActivity.getReadyReceiver(activity));
                    try {
                        PrivonorActivity.loadBundle(activity, context);
                    } catch (PrivonorException e) {
                        Logger.error("PrivonorActivity", "Exception while loading web bundle", e);
                        Logger.publicMessage("Device error while loading offerwall");
                        activity.finish();
                    }
                }
            });
            // Cancelled from the timer thread right after posting, so the timer fires no more
            // while the posted runnable is still pending.
            PrivonorActivity.getTimer(this.activity).cancel();
        }
    }
}
