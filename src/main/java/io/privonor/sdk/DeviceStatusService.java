/*
 * Registers a receiver for screen on, screen off and user present for as long as the service
 * exists, and turns each broadcast into a scheduling call. Screen off queues the read-and-upload
 * worker, and the other two restart tracking. The receiver is registered in onCreate and removed
 * in onDestroy, which ties its life to the service's. It is bound through the shared CONNECTION,
 * and when started it returns START_STICKY.
 */
package io.privonor.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import app.tracking.Logger;
import app.tracking.UsageCollector;

/**
 * Watches the screen while the app runs and schedules usage collection by it: when the user comes
 * back (screen on, unlock) the tracking starts again (BaseAppTrackingSetup); when the screen goes
 * off, the usage of the ended session is read and uploaded. Bound from API 26 so that it keeps
 * running.
 */
public class DeviceStatusService extends Service {

    /** The one connection every bind uses, so repeated binds make no new connections. */
    public static final Connection CONNECTION = new Connection();

    /**
     * Kept in a field so onDestroy unregisters the same object.
     */
    public final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onScreenStateChanged(context, intent.getAction());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // From API 33 a receiver registered at runtime must say whether it is exported; these
        // system broadcasts still arrive when it is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate a started service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A plain Binder, so clients get no interface; binding only holds the service.
        return new Binder();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    /**
     * Failures to schedule are only logged.
     */
    public static void onScreenStateChanged(Context context, String action) {
        try {
            // Every other action, SCREEN_ON and USER_PRESENT, restarts tracking. Both usually
            // arrive on one unlock, and KEEP makes the second call harmless.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                UsageCollector.Utils.startReadUploadWorker();
            } else {
                BaseAppTrackingSetup.startAppActivityTracking(context);
            }
        } catch (Exception e) {
            Logger.warn("Privonor", "Could not schedule usage collection", e);
        }
    }

    /**
     * The connection that binds the service; it only logs.
     */
    public static class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.debug("Privonor", "DeviceStatusService connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("Privonor", "DeviceStatusService disconnected");
        }
    }
}
