/*
 * Robolectric tests of AlarmReceiver at the end of two asynchronous flows. One runs a logging
 * process on its own looper thread, waits for the activity-updates PendingIntent to be registered,
 * delivers an activity result and then a network fix, and checks the written row. The other starts
 * the speed task and watches job 3 appear in, then vanish from, the job scheduler. setUp resets
 * the database, starts a local server and writes the daily-check preferences; tearDown stops the
 * server.
 */
package jp.co.lorrara.networkconnectivity.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import jp.co.lorrara.networkconnectivity.lib.LibraryTestSupport;
import jp.co.lorrara.networkconnectivity.lib.db.ActionLogDao;
import jp.co.lorrara.networkconnectivity.lib.db.dto.ActionLog;
import jp.co.lorrara.networkconnectivity.lib.task.NetworkTestingProcess;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;
import localserver.LocalServer;

/** What reaches the library's receiver: activity results, the in-process speed task. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private Application app;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        app = LibraryTestSupport.freshApp();
        server = LibraryTestSupport.serve(app);
        LibraryTestSupport.behindTheDailyCheck(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the pending job with this id from the shadow scheduler; null when none is scheduled.
     */
    private JobInfo pendingJob(int id) {
        return shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(id);
    }

    /** An activity detected while a run waits for its position is written with its log. */
    @Test
    public void anActivityDetectedDuringARunIsWrittenWithItsLog() throws Exception {
        // The activity-recognition permission is granted alongside location so the run registers
        // for activity updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                "com.google.android.gms.permission.ACTIVITY_RECOGNITION");
        PreferenceUtil.setLogHighPrecise(app, "L");
        // on a thread with a looper, as the job service's handler thread
        Thread run = new Thread(() -> {
            // Looper.prepare must precede startProcess on this thread; the thread stays alive
            // until the run completes, which the loop further down waits for.
            Looper.prepare();
            new NetworkTestingProcess(app, (byte) 0).startProcess("ACTION_NOTIFICATION_ALARM_AT_ONCE", 19, 0);
        });
        run.start();

        // the registration FusedLocationResolver made with Play services, and the result it sends
        Intent registered = new Intent(app, AlarmReceiver.class).setAction("ACTION_NOTIFICATION_LIFELOG_ACTIVITY_ALARM");
        PendingIntent updates = null;
        // Polls every 20 ms for up to 10 s: getBroadcast with FLAG_NO_CREATE returns null until
        // the run has registered, and idling the main looper lets that registration go through.
        for (long end = System.currentTimeMillis() + 10000; updates == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            updates = PendingIntent.getBroadcast(app, 0, registered, PendingIntent.FLAG_NO_CREATE);
        }
        assertNotNull(updates);
        // Two candidates with confidences 20 and 80 and a result time of 1234567 ms; the row
        // checked below keeps the 80 one and that time.
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(
                new DetectedActivity(DetectedActivity.STILL, 20), new DetectedActivity(DetectedActivity.WALKING, 80)), 1234567L);
        // The result travels under the extra key that Play services' result is read from, as the
        // platform would deliver it.
        updates.send(app, 0, new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result));
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(LibraryTestSupport.LATITUDE);
        fix.setLongitude(LibraryTestSupport.LONGITUDE);
        fix.setTime(System.currentTimeMillis());
        // The fix ends the run's wait for a position; the loop then idles the main looper and
        // joins in 20 ms steps until the thread finishes.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        while (run.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            run.join(20);
        }

        // The first unsent row is this run's log.
        ActionLog log = ActionLogDao.findUnsend(app, "ActionLog").get(0);
        // 6 is the stored type of the activity with confidence 80, checked as an exact value.
        assertEquals(6, (int) log.activityType);
        assertEquals(80, (int) log.activityConfidence);
        assertEquals(1234567L, log.activityDate.getTime());
    }

    /** The in-process speed task schedules the extra download (35) as job 3, which stopping cancels. */
    @Test
    public void theSpeedTaskSchedulesTheExtraDownloadUntilSpeedLoggingStops() throws Exception {
        AlarmReceiver receiver = new AlarmReceiver();
        // Scheduling happens off the calling thread, so the loop below polls for up to 10 s until
        // job 3 is pending.
        receiver.scheduleSpeedTask(app, true);
        for (long end = System.currentTimeMillis() + 10000; pendingJob(3) == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(35, pendingJob(3).getExtras().getInt("INTENT_EXTRA_LOG_TYPE"));

        AlarmReceiver.stopSpeedLogging(app);
        // The null check follows stopSpeedLogging with no wait, so the cancellation must already
        // have happened.
        assertNull(pendingJob(3));
        receiver.scheduleSpeedTask(app, false);
    }
}
