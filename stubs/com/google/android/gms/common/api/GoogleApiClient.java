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
                // Only this availability code decides the outcome here, and onConnectionSuspended
                // is never called.
                int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                if (code != 0) {
                    failedListener.onConnectionFailed(new ConnectionResult(code));
                } else if (callbacks != null) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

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
         * The client connects as soon as it is built.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            // Play services ties connecting to the activity's start and stop; here the activity is
            // ignored and the client connects once, when it is built.
            autoManage = true;
            failedListener = listener;
            return this;
        }

        public Builder addApi(Object api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context, apis);
            if (autoManage) {
                client.connect(failedListener, callbacks);
            }
            return client;
        }
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
