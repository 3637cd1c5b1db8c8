/*
 * AsyncTask base that runs runTask in the background on the first Context argument and names the
 * worker thread after the task.
 */
package app.tracking;

import android.content.Context;
import android.os.AsyncTask;

public abstract class NamedAsyncTask<R> extends AsyncTask<Context, Void, R> {
    public final String taskName;

    public NamedAsyncTask(String taskName) {
        this.taskName = taskName;
    }

    public abstract R runTask(Context context);

    @Override
    public R doInBackground(Context... params) {
        try {
            Thread.currentThread().setName("privonor-" + taskName);

            return runTask(params[0]);
        } catch (Exception ex) {
            Logger.error("Privonor", "Uncaught exception in Async Task '" + taskName + "'.", ex);
        }

        return null;
    }
}
