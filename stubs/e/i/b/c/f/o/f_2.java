// Stand-in for Google Play services' GoogleApiClient, its Builder `a` and its callbacks under
// their shrunk names (not available to this build).
package e.i.b.c.f.o;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

public class f_2 {
    public final Context context;
    public final Set<Object> apis;

    f_2(Context context, Set<Object> apis) {
        this.context = context;
        this.apis = apis;
    }

    /**
     * Connects on the main thread: fails with the availability code when Play services are not
     * available, else reports connected.
     */
    void connect(final c_2 failedListener, final b_2 callbacks) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int code = e.i.b.c.f.e_2.q().i(context);
                if (code != 0) {
                    failedListener.U0(new e.i.b.c.f.b_2(code));
                } else if (callbacks != null) {
                    callbacks.i0(null);
                }
            }
        });
    }

    /**
     * Builder.
     */
    public static class a {
        private final Context context;
        private final Set<Object> apis = new LinkedHashSet<>();
        private c_2 failedListener;
        private b_2 callbacks;
        private boolean autoManage;

        public a(Context context) {
            this.context = context;
        }

        /**
         * enableAutoManage: the client connects as soon as it is built.
         */
        public a h(c.l.a.d_2 activity, c_2 listener) {
            autoManage = true;
            failedListener = listener;
            return this;
        }

        /**
         * addApi.
         */
        public a a(Object api) {
            apis.add(api);
            return this;
        }

        /**
         * addConnectionCallbacks.
         */
        public a c(b_2 callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /**
         * build.
         */
        public f_2 e() {
            f_2 client = new f_2(context, apis);
            if (autoManage) {
                client.connect(failedListener, callbacks);
            }
            return client;
        }
    }

    /**
     * ConnectionCallbacks: onConnected, onConnectionSuspended.
     */
    public interface b_2 {
        void i0(Bundle connectionHint);

        void Y(int cause);
    }

    /**
     * OnConnectionFailedListener.
     */
    public interface c_2 {
        void U0(e.i.b.c.f.b_2 result);
    }
}
