// Stand-in for Google Play services' Task (not available to this build).
package com.google.android.gms.tasks;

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
public class Task<T> {
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception error;

    /**
     * Play services' Task has no public constructor; its tasks come from Tasks.call or a
     * TaskCompletionSource.
     */
    public Task(final Callable<T> work) {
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
        for (OnSuccessListener<? super T> listener : successListeners) {
            tell(listener);
        }
        for (OnFailureListener listener : failureListeners) {
            tell(listener);
        }
    }

    private void tell(OnSuccessListener<? super T> listener) {
        if (error == null) {
            listener.onSuccess(result);
        }
    }

    private void tell(OnFailureListener listener) {
        if (error != null) {
            listener.onFailure(error);
        }
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        successListeners.add(listener);
        // A late listener is told at once on the caller's thread here; Play services schedules
        // that call on the main thread.
        if (complete) {
            tell(listener);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        if (complete) {
            tell(listener);
        }
        return this;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isSuccessful() {
        return complete && error == null;
    }

    /**
     * These tasks are never canceled.
     */
    public boolean isCanceled() {
        return false;
    }
}
