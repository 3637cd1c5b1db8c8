// Stand-in for Google Play services' Task under its shrunk name (not available to this build).
package e.i.b.c.n;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs its work on a background thread; the outcome is set and the listeners are told on the
 * main thread. Listeners added after completion are told at once.
 */
public class i_2<T> {
    private final List<f_2<? super T>> successListeners = new ArrayList<>();
    private final List<e_2> failureListeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception error;

    public i_2(final Callable<T> work) {
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T value = work.call();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            finish(value, null);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            finish(null, e);
                        }
                    });
                }
            }
        });
    }

    private void finish(T value, Exception e) {
        result = value;
        error = e;
        complete = true;
        for (f_2<? super T> listener : successListeners) {
            tell(listener);
        }
        for (e_2 listener : failureListeners) {
            tell(listener);
        }
    }

    private void tell(f_2<? super T> listener) {
        if (error == null) {
            listener.onSuccess(result);
        }
    }

    private void tell(e_2 listener) {
        if (error != null) {
            listener.a(error);
        }
    }

    /**
     * addOnSuccessListener.
     */
    public i_2<T> f(f_2<? super T> listener) {
        successListeners.add(listener);
        if (complete) {
            tell(listener);
        }
        return this;
    }

    /**
     * addOnFailureListener.
     */
    public i_2<T> d(e_2 listener) {
        failureListeners.add(listener);
        if (complete) {
            tell(listener);
        }
        return this;
    }

    /**
     * isComplete.
     */
    public boolean o() {
        return complete;
    }

    /**
     * isSuccessful.
     */
    public boolean n() {
        return complete && error == null;
    }

    /**
     * isCanceled: these tasks are never canceled.
     */
    public boolean p() {
        return false;
    }
}
