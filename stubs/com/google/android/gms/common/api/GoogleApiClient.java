// Stand-in for Google Play services' GoogleApiClient, its Builder and its callbacks (not
// available to this build).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleApiClient {
    public final Context context;
    public final Set<Object> apis;

    GoogleApiClient(Context context, Set<Object> apis) {
        this.context = context;
        this.apis = apis;
    }

    /**
     * Connects on the main thread: fails with the availability code when Play services are not
     * available, else reports connected.
     */
    void connect(final OnConnectionFailedListener failedListener, final ConnectionCallbacks callbacks) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int code = GoogleApiAvailability.q().i(context);
                if (code != 0) {
                    failedListener.U0(new ConnectionResult(code));
                } else if (callbacks != null) {
                    callbacks.i0(null);
                }
            }
        });
    }

    /**
     * Builder.
     */
    public static class Builder {
        private final Context context;
        private final Set<Object> apis = new LinkedHashSet<>();
        private OnConnectionFailedListener failedListener;
        private ConnectionCallbacks callbacks;
        private boolean autoManage;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * enableAutoManage: the client connects as soon as it is built.
         */
        public Builder h(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManage = true;
            failedListener = listener;
            return this;
        }

        /**
         * addApi.
         */
        public Builder a(Object api) {
            apis.add(api);
            return this;
        }

        /**
         * addConnectionCallbacks.
         */
        public Builder c(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /**
         * build.
         */
        public GoogleApiClient e() {
            GoogleApiClient client = new GoogleApiClient(context, apis);
            if (autoManage) {
                client.connect(failedListener, callbacks);
            }
            return client;
        }
    }

    /**
     * ConnectionCallbacks: onConnected, onConnectionSuspended.
     */
    public interface ConnectionCallbacks {
        void i0(Bundle connectionHint);

        void Y(int cause);
    }

    /**
     * OnConnectionFailedListener.
     */
    public interface OnConnectionFailedListener {
        void U0(ConnectionResult result);
    }
}
