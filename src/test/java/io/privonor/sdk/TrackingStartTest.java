/*
 * Tests how app-usage tracking is started and kept running. startAppActivityTracking schedules the
 * RUN_TRIGGER and IdleDeviceWorker jobs only once "i" is true, DeviceStatusService schedules work
 * by screen state, and the workers read foreground time from usage stats into the tracked usage
 * and upload progress. This WorkManager exposes its uniqueWork map, executor and static instance,
 * which the tests read and reset directly.
 */
package io.privonor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents.Event;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;

import androidx.work.Data;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import app.tracking.PartnerApp;
import app.tracking.StartTrackingTask;
import app.tracking.TrackingTestBase;
import app.tracking.UsageCollector;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.Wait;

public class TrackingStartTest extends TrackingTestBase {

    void playGame() {
        clickAndInstall(GAME);
        // Foreground at now minus 300 000 ms and background at now minus 100 000 ms make one
        // session of 200 000 ms.
        long now = System.currentTimeMillis();
        usageStats().addEvent(GAME, now - 300_000, Event.MOVE_TO_FOREGROUND);
        usageStats().addEvent(GAME, now - 100_000, Event.MOVE_TO_BACKGROUND);
    }

    /** Tracking starts only with accepted terms; the trigger worker then collects 5 s later. */
    @Test
    public void trackingStartSchedulesTheCollection() {
        playGame();
        // With "i" false the call must schedule nothing.
        pref("i", false);
        BaseAppTrackingSetup.startAppActivityTracking(context);
        assertTrue(WorkManager.getInstance().uniqueWork.isEmpty());

        pref("i", true);
        BaseAppTrackingSetup.startAppActivityTracking(context);
        assertTrue(WorkManager.getInstance().uniqueWork.keySet().containsAll(List.of("RUN_TRIGGER", "IdleDeviceWorker")));
        // The delayed trigger run adds the 200 000 ms session to the tracked usage.
        Wait.until(() -> Long.valueOf(200_000).equals(tracked().usage.get(GAME)));
    }

    /**
     * Counts the tasks still queued on WorkManager's executor, that is, delayed runs that have not
     * started yet.
     */
    int scheduled() {
        return ((ScheduledThreadPoolExecutor) WorkManager.getInstance().executor).getQueue().size();
    }

    /** The init starts the service; screen off schedules a read and upload, screen on the tracking again. */
    @Test
    public void deviceStatusServiceSchedulesByScreenState() {
        // Runs StartTrackingTask on the thread pool, which should start DeviceStatusService and
        // register RUN_TRIGGER.
        new StartTrackingTask("s").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[]{context});
        Wait.until(() -> shadowOf(context).peekNextStartedService() != null);
        assertEquals(DeviceStatusService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        assertTrue(WorkManager.instance.uniqueWork.containsKey("RUN_TRIGGER"));
        // Shutting down and dropping the instance means the service checks that follow count only
        // work scheduled by a fresh WorkManager.
        WorkManager.instance.executor.shutdownNow();
        WorkManager.instance = null;

        Robolectric.buildService(DeviceStatusService.class).create();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper delivers the broadcast to the service's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Screen off queues one delayed task directly on the executor and adds no unique work.
        assertEquals(1, scheduled());
        assertTrue(WorkManager.getInstance().uniqueWork.isEmpty());

        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WorkManager.getInstance().uniqueWork.containsKey("RUN_TRIGGER"));
    }

    static WorkerParameters delayed() {
        return new WorkerParameters(new Data.Builder().putBoolean("setInitialDelay", true).build(), 0);
    }

    /** The minute worker collects and schedules the next run while the device is in use; the upload worker also checks PIR. */
    @Test
    public void workersCollectAndTheMinuteWorkerRepeatsWhileInUse() {
        playGame();
        new IdleDeviceWorker(context, delayed()).doWork();
        Wait.until(() -> tracked().usage.containsKey(GAME));
        // Keeps the next run that the interactive device scheduled, so it can be compared later.
        WorkManager.Work next = WorkManager.getInstance().uniqueWork.get("IdleDeviceWorker");

        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        new IdleDeviceWorker(context, delayed()).doWork();
        // With the device not interactive the worker does not reschedule, so the very same Work
        // object remains.
        assertSame(next, WorkManager.getInstance().uniqueWork.get("IdleDeviceWorker"));

        long now = System.currentTimeMillis();
        // A second session of 30 000 ms brings the total to 200 000 + 30 000 = 230 000 ms.
        usageStats().addEvent(GAME, now - 90_000, Event.MOVE_TO_FOREGROUND);
        usageStats().addEvent(GAME, now - 60_000, Event.MOVE_TO_BACKGROUND);
        // An installed partner app with post-install reward coins gives the upload worker a PIR
        // app to check.
        PartnerApp pir = new PartnerApp();
        pir.setPackageName("com.partner.pir");
        pir.setInstalled(true);
        pir.setPostInstallRewardCoins(40);
        UsageCollector.Utils.insertPartnerApp(context, pir);
        pref("bl", true);
        new ReadUploadWorker(context, delayed()).doWork();
        // "bn" must be stamped with a time at or after the start of this step.
        assertTrue(number("bn") >= now);
        // Both the added usage and a single /progress upload arrive asynchronously.
        Wait.until(() -> tracked().usage.get(GAME) == 230_000L && requests("/progress") == 1);
    }
}
