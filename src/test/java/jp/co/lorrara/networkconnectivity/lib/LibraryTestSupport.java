/*
 * Shared setup for the library's Robolectric tests, called from each test's @Before in a fixed
 * order. freshApp comes first, so the database helper is rebuilt for this test's application.
 * serve follows and points the library's URLs at a LocalServer that the test must stop.
 * behindTheDailyCheck and giveLocation then write the preferences and location that runs read. The
 * other helpers stand in for the platform: fireAlarm and runJob deliver what the alarm and job
 * schedulers would, idling the main looper so posted work runs, and rows counts table rows for
 * assertions.
 */
package jp.co.lorrara.networkconnectivity.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import jp.co.lorrara.networkconnectivity.lib.db.DatabaseHelper;
import jp.co.lorrara.networkconnectivity.lib.service.NetworkTestingJobScheduleService;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;
import localserver.LocalServer;
import localserver.LorraraEndpoints;

/** What the library's tests share: the local server, the platform's part in running jobs, the database. */
public final class LibraryTestSupport {

    /**
     * Coordinates of every simulated fix; tests compare stored and posted latitude and longitude
     * against these with a 1e-9 tolerance.
     */
    public static final double LATITUDE = 35.681;
    public static final double LONGITUDE = 139.767;

    /** A fresh database for this test's application (DatabaseHelper keeps one per process). */
    public static Application freshApp() throws Exception {
        // The singleton is reached by reflection; if it survived, getInstance would hand back a
        // helper made for an earlier test's application and its database.
        Field f = DatabaseHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        DatabaseHelper old = (DatabaseHelper) f.get(null);
        // Closing the old helper releases its database before the reference is dropped; on the
        // first test the field is still null and nothing is closed.
        if (old != null) {
            old.close();
        }
        f.set(null, null);
        return RuntimeEnvironment.getApplication();
    }

    /** The library pointed at the local server, as PSTActivity's settings point it. */
    public static LocalServer serve(Context context) throws Exception {
        LocalServer server = new LocalServer();
        // Both URLs are built from this server's base URL, so they change with each server; call
        // after freshApp and stop the returned server in tearDown.
        PreferenceUtil.setServerBaseUrl(context, server.baseUrl() + LorraraEndpoints.BASE);
        PreferenceUtil.setDownloadUrl(context, server.baseUrl() + LorraraEndpoints.DOWNLOAD);
        return server;
    }

    /**
     * Tests of the jobs behind the daily licence check start behind it: today's check counted as
     * done and not refused. Night hours are off and rows stay unsent unless a test says otherwise.
     */
    public static void behindTheDailyCheck(Context context) {
        // The expiry is one hour (3600000 ms) past now, so it stays in the future for the whole
        // test; an unsent limit of 100 keeps one run from reaching the upload threshold; commit
        // writes synchronously so the library reads these values at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_key_switch_expire", System.currentTimeMillis() + 3600000L)
                .putBoolean("pref_key_log_server_send_onoff", false)
                .putBoolean("pref_log_exclude_hours_flag", false)
                .putInt("pref_log_unsend_limit", 100)
                .commit();
    }

    /** Location permission and a fresh GPS fix. */
    public static void giveLocation(Application app) {
        // Both permissions are granted so the library's permission checks pass before any fix is
        // read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        // Accuracy of 5 m and a timestamp of now; the simulated fix also becomes the GPS
        // provider's last known location.
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Fires the pending alarm whose intent has this action, and delivers it. */
    public static void fireAlarm(Context context, String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Only the first alarm whose saved intent has the action is fired; idling the main looper
        // then delivers the broadcast to its receiver before returning.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no scheduled alarm matches, so a test expecting an alarm fails here rather
        // than on missing results later.
        throw new AssertionError("no alarm for " + action);
    }

    /** Runs a scheduled job as the platform would, until the service reports it finished. */
    public static void runJob(Context context, int jobId) throws InterruptedException {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo info = null;
        // The job is looked up among pending jobs so the extras set when it was scheduled reach
        // onStartJob as the platform would pass them.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == jobId) {
                info = job;
            }
        }
        assertTrue("job " + jobId + " is scheduled", info != null);
        // Built through Robolectric so onCreate runs before the job starts.
        ServiceController<NetworkTestingJobScheduleService> controller = Robolectric.buildService(NetworkTestingJobScheduleService.class).create();
        NetworkTestingJobScheduleService service = controller.get();
        // Only the job id and its extras matter to the service; the remaining parameters are left
        // null or false.
        service.onStartJob(new JobParameters(null, null, jobId, info.getExtras(), null, null, 0, false, false, false, null, null, null));
        // The job works off the main thread, so this polls the shadow's finished flag every 20 ms
        // for up to 60 s, idling the main looper each time so messages the job posts there are
        // handled.
        long end = System.currentTimeMillis() + 60000;
        while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs anything posted after jobFinished; a job still unfinished after 60 s
        // fails the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("job " + jobId + " finished", shadowOf(service).getIsJobFinished());
        // Destroying the service ends its handler thread, so no thread outlives the test.
        controller.destroy();
    }

    /** A time zone in which it is now half past the given hour. */
    public static TimeZone zoneAtHour(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes to add to UTC for local time to read hour:30; e.g. hour 2 at 14:10 UTC gives
        // (2-14)*60-10+30 = -700.
        int minutes = (hour - utc.get(Calendar.HOUR_OF_DAY)) * 60 - utc.get(Calendar.MINUTE) + 30;
        // Folds the offset into -720..719: the raw value lies in -1409..1410, and adding 2160
        // keeps it positive for %; -700 stays -700, while 900 (+15 h) becomes 3060%1440-720 =
        // -540, the same clock time a day earlier.
        minutes = (minutes + 36 * 60) % (24 * 60) - 12 * 60;
        // The offset is given in milliseconds; the ID only names the zone.
        return new SimpleTimeZone(minutes * 60000, "GMT" + minutes + "m");
    }

    public static int rows(Context context, String table) {
        // COUNT(*) always yields one row, so moveToFirst and column 0 give the count;
        // try-with-resources closes the cursor; the table name is inserted as given.
        try (Cursor c = DatabaseHelper.getInstance(context).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
