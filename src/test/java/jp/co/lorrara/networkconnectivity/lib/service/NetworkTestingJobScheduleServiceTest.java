/*
 * End-to-end Robolectric tests of the logging jobs. Each test starts logging through the
 * NetworkConnectivity facade and triggers a job by a fired alarm, a broadcast or a direct
 * schedule. It runs the job with LibraryTestSupport.runJob and checks the rows written to
 * ActionLog or StayActionLog. setUp resets the database, starts the local server and writes the
 * daily-check preferences and a GPS fix; tearDown stops the server and restores the default time
 * zone, which some tests replace. Two further tests check that destroying a service ends its
 * handler thread and that a higher-weight app wins the arbitration between apps.
 */
package jp.co.lorrara.networkconnectivity.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ELBETIX.StarTracker.NetworkTestModuleProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TimeZone;

import jp.co.lorrara.networkconnectivity.lib.LibraryTestSupport;
import jp.co.lorrara.networkconnectivity.lib.NetworkConnectivity;
import jp.co.lorrara.networkconnectivity.lib.db.ActionLogDao;
import jp.co.lorrara.networkconnectivity.lib.db.dto.ActionLog;
import jp.co.lorrara.networkconnectivity.lib.util.MultiRunChecker;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;
import localserver.LocalServer;

/** The logging jobs as the platform starts them: alarm, receiver, job, process. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTestingJobScheduleServiceTest {

    /**
     * Captured when the test instance is built, before any test changes the default, so tearDown
     * can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        app = LibraryTestSupport.freshApp();
        server = LibraryTestSupport.serve(app);
        LibraryTestSupport.behindTheDailyCheck(app);
        LibraryTestSupport.giveLocation(app);
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /**
     * Runs everything queued on the main looper, where broadcasts and posted callbacks are
     * delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JobInfo pendingJob(int id) {
        return shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(id);
    }

    @Test
    public void backgroundRunPingsDownloadsAndWritesLogsWithThePosition() throws Exception {
        // startLogging arms the alarms; firing the background one schedules job 1, which runJob
        // then executes.
        NetworkConnectivity.getInstance(app).startLogging(null, null);
        LibraryTestSupport.fireAlarm(app, "ACTION_NOTIFICATION_ALARM_BACKGROUND");

        LibraryTestSupport.runJob(app, 1);

        List<ActionLog> logs = ActionLogDao.findUnsend(app, "ActionLog");
        // One job run writes two rows, of types 12 and 20 in that order.
        assertEquals(2, logs.size());
        assertEquals(12, (int) logs.get(0).logType);
        assertEquals(20, (int) logs.get(1).logType);
        for (ActionLog log : logs) {
            assertEquals(LibraryTestSupport.LATITUDE, log.latitude, 1e-9);
            assertEquals(LibraryTestSupport.LONGITUDE, log.longitude, 1e-9);
            assertNull(log.pingErrorCode);
            // Each row records 64 * 1024 = 65536 bytes downloaded and result code 8.
            assertEquals(64 * 1024L, (long) log.downloadSize);
            assertEquals(8, (int) log.resultCode);
        }
        // The run keeps the position it used in a single LastKnowLocation row.
        assertEquals(1, LibraryTestSupport.rows(app, "LastKnowLocation"));
    }

    @Test
    public void oneShotRunsFollowScreenOffAndTheLastActivityStopping() throws Exception {
        // Local time is fixed at 12:30 for this run.
        TimeZone.setDefault(LibraryTestSupport.zoneAtHour(12));
        NetworkConnectivity.getInstance(app).startLogging(null, null);
        // The screen-off broadcast is delivered on the main looper; idling lets the receiver
        // schedule job 2 before runJob looks for it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        LibraryTestSupport.runJob(app, 2);

        List<ActionLog> logs = ActionLogDao.findUnsend(app, "ActionLog");
        assertEquals(2, logs.size());
        // Rows arrive in order 19 then 16; only the first is checked for the position.
        assertEquals(19, (int) logs.get(0).logType);
        assertEquals(16, (int) logs.get(1).logType);
        assertEquals(LibraryTestSupport.LATITUDE, logs.get(0).latitude, 1e-9);

        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
        // The scheduler was just emptied, so a job 2 found afterwards can only come from this
        // activity stopping.
        Robolectric.buildActivity(Activity.class).setup().stop();
        idle();
        assertNotNull(pendingJob(2));
    }

    @Test
    public void stayRunWritesItsOwnTable() throws Exception {
        NetworkConnectivity.getInstance(app).startLogging(null, null);
        // Firing the stay alarm both re-arms it and schedules job 4.
        LibraryTestSupport.fireAlarm(app, "ACTION_NOTIFICATION_LIFELOG_STAY_ALARM");
        // armed again for the next interval
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .anyMatch(alarm -> "ACTION_NOTIFICATION_LIFELOG_STAY_ALARM".equals(shadowOf(alarm.operation).getSavedIntent().getAction())));
        LibraryTestSupport.runJob(app, 4);

        List<ActionLog> logs = ActionLogDao.findUnsend(app, "StayActionLog");
        assertEquals(2, logs.size());
        assertEquals(25, (int) logs.get(0).logType);
        assertEquals(26, (int) logs.get(1).logType);
        // Stay runs write only to StayActionLog, so ActionLog stays empty.
        assertEquals(0, LibraryTestSupport.rows(app, "ActionLog"));
    }

    /** Each service's handler thread ends when the service is destroyed. */
    @Test
    public void aDestroyedServiceLeavesNoHandlerThread() throws Exception {
        Robolectric.buildService(NetworkTestingJobScheduleService.class).create().destroy();
        Robolectric.buildService(NetworkTestingJobService.class).create().destroy();
        // Any thread still named NetworkTestingJobService is joined for up to 5 s and must then be
        // dead; if none exists the loop passes without checking.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("NetworkTestingJobService".equals(thread.getName())) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /** Another app opted in with a higher weight than this one's (1) takes the run. */
    @Test
    public void arbitrationLetsTheHighestWeightAppRun() throws Exception {
        // A resolve entry for another package whose receiver answers the start-alarm action, with
        // weight 5 in its metadata.
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "other.app";
        other.activityInfo.name = "other.app.AlarmReceiver";
        other.activityInfo.metaData = new Bundle();
        other.activityInfo.metaData.putInt("weight", 5);
        // Registered for the exact action string so the library's query for that intent returns
        // the other app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("jp.co.lorrara.networkconnectivity.ACT_START_ALARM"), other);
        // The provider is built under the other app's authority so the library can read that app's
        // state from it within this process.
        Robolectric.buildContentProvider(NetworkTestModuleProvider.class).create("other.app.NetworkTestModuleProvider");

        NetworkConnectivity.getInstance(app).startLogging(null, null);
        // Schedules job 2 directly with the at-once action.
        NetworkTestingJobScheduleService.scheduleOneTimeJob(app, "ACTION_NOTIFICATION_ALARM_AT_ONCE", 0, 0, 2);
        LibraryTestSupport.runJob(app, 2);
        // Losing the arbitration means the run writes nothing.
        assertEquals(0, LibraryTestSupport.rows(app, "ActionLog"));
        // The default here is true, so reading false proves the run stored that this app is not
        // the highest.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_is_max_alarm", true));

        // the other app's provider reports logging off: this app is the highest opted in
        PreferenceUtil.setStartAlarm(app, false);
        // With the other app reported off, the check allows this app to run and records true; the
        // default of false proves the write.
        assertTrue(MultiRunChecker.isMultiRunAllowed(app));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_is_max_alarm", false));
    }
}
