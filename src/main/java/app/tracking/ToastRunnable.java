/*
 * Each call to run builds and shows a new long toast with the given view. It must run on a thread
 * with a Looper, because Toast needs one when it is created.
 */
package app.tracking;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Shows a view as a long toast; posted to the main looper by UsageCollector.Utils.showToast.
 */
public class ToastRunnable implements Runnable {
    public final Context context;
    public final View view;

    public ToastRunnable(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void run() {
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
