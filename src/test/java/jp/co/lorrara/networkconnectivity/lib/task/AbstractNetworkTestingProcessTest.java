/*
 * Robolectric tests of the checks each logging run passes through.
 * NetworkTestingProcess.startProcess is called directly on the test thread, and its effect is
 * measured as the ActionLog row count or what the local server received. setUp resets the
 * database, serves, and writes the daily-check preferences and a GPS fix; each test then changes
 * single preferences to switch one rule on. Further tests exercise helpers a run uses:
 * SignalStrengthResolver's fallbacks, WakeLockUtil's timeout and FusedLocationResolver's fallback
 * to platform network fixes.
 */
package jp.co.lorrara.networkconnectivity.lib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import jp.co.lorrara.networkconnectivity.lib.LibraryTestSupport;
import jp.co.lorrara.networkconnectivity.lib.db.ActionLogDao;
import jp.co.lorrara.networkconnectivity.lib.db.dto.ActionLog;
import jp.co.lorrara.networkconnectivity.lib.util.AlarmTaskHolder;
import jp.co.lorrara.networkconnectivity.lib.util.FusedLocationResolver;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;
import jp.co.lorrara.networkconnectivity.lib.util.SignalStrengthResolver;
import jp.co.lorrara.networkconnectivity.lib.util.WakeLockUtil;
import localserver.LocalServer;

/** The rules every logging run passes through, behind the daily check. */
@RunWith(RobolectricTestRunner.class)
public class AbstractNetworkTestingProcessTest {

    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private SharedPreferences prefs;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        app = LibraryTestSupport.freshApp();
        server = LibraryTestSupport.serve(app);
        LibraryTestSupport.behindTheDailyCheck(app);
        LibraryTestSupport.giveLocation(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /**
     * Starts a run with type 19 and returns after it; each call is a separate run.
     */
    private void run(String action) {
        new NetworkTestingProcess(app, (byte) 0).startProcess(action, 19, 0);
    }

    private int logs() {
        return LibraryTestSupport.rows(app, "ActionLog");
    }

    @Test
    public void nightHoursSkipRunsUnlessSwitchedOff() {
        // Local time is 02:30, inside the night hours once the exclude flag is on.
        TimeZone.setDefault(LibraryTestSupport.zoneAtHour(2));
        prefs.edit().putBoolean("pref_log_exclude_hours_flag", true).commit();
        run("ACTION_NOTIFICATION_ALARM_AT_ONCE");
        assertEquals(0, logs());

        prefs.edit().putBoolean("pref_log_exclude_hours_flag", false).commit();
        // Same hour with the flag off: the run writes its row.
        run("ACTION_NOTIFICATION_ALARM_AT_ONCE");
        assertEquals(1, logs());
    }

    @Test
    public void aBackgroundRunWithin15SecondsOfTheLastIsADuplicate() {
        run("ACTION_NOTIFICATION_ALARM_BACKGROUND");
        // A second run right after the first is skipped as a duplicate, so there is still one row.
        run("ACTION_NOTIFICATION_ALARM_BACKGROUND");
        assertEquals(1, logs());

        // Backdating the last run's time by 16 s puts it outside the 15 s window, so the third run
        // logs.
        prefs.edit().putLong("pref_key_log_runing_time", System.currentTimeMillis() - 16000).commit();
        run("ACTION_NOTIFICATION_ALARM_BACKGROUND");
        assertEquals(2, logs());
    }

    @Test
    public void logsAreSentOnceTheUnsentCountReachesTheLimit() throws Exception {
        // A limit of 2 replaces the 100 written in setUp.
        PreferenceUtil.setLogUnsendLimit(app, 2);
        run("ACTION_NOTIFICATION_ALARM_AT_ONCE");
        assertEquals(1, logs());
        // One unsent row is under the limit, so nothing is posted.
        assertTrue(server.lorrara.actionLogs.isEmpty());

        run("ACTION_NOTIFICATION_ALARM_AT_ONCE");
        // The second row reaches the limit: both rows go out in one request and are deleted
        // locally, leaving an empty table and one post on the server.
        assertEquals(0, logs());
        assertEquals(1, server.lorrara.actionLogs.size());
    }

    /** A download that cannot connect is logged with the connection-failure result code. */
    @Test
    public void aFailedDownloadIsLoggedWithItsResultCode() {
        // Port 1 on the loopback address has nothing listening, so the connection fails.
        PreferenceUtil.setDownloadUrl(app, "http://127.0.0.1:1/file");
        run("ACTION_NOTIFICATION_ALARM_AT_ONCE");
        List<ActionLog> written = ActionLogDao.findUnsend(app, "ActionLog");
        // The failure is stored as the string -1004, and the run's result code becomes 12, against
        // 8 for the successful job runs.
        assertEquals("-1004", written.get(0).downloadErrorCode);
        assertEquals(12, (int) written.get(0).resultCode);
    }

    /** Before the phone listener's first callbacks the resolver reads its fallbacks. */
    @Test
    public void theSignalReadsFallBackBeforeTheFirstCallbacks() {
        SignalStrengthResolver resolver = new SignalStrengthResolver(app);
        // A new resolver has had no callback yet: radio technology reads 0 and signal level reads
        // Integer.MAX_VALUE.
        assertEquals(0, resolver.readRadioTechnology());
        assertEquals(Integer.MAX_VALUE, resolver.readSignalLevel());
    }

    /** A run's wake lock whose 60 s timeout has passed is acquired anew under the same name. */
    @Test
    public void aTimedOutWakeLockIsAcquiredAgain() {
        WakeLockUtil.acquireWakeLock(app, "jp.lorrara.wakelock.NetworkTestingProcess");
        // Advancing the main looper's clock by 61 s passes the lock's 60 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        WakeLockUtil.acquireWakeLock(app, "jp.lorrara.wakelock.NetworkTestingProcess");
        // The latest lock is the one the second call made, and it is held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Without Play services a coarse-only app gets network fixes from the platform; a stop before
     * Play services connects leaves nothing to deliver fixes.
     */
    @Test
    public void thePositionServesCoarseOnlyAndAStopBeforeConnectingEndsIt() {
        // Denying fine location leaves the coarse permission granted in setUp.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The network provider must be enabled for the platform to deliver network fixes.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        List<AlarmTaskHolder> fixes = new ArrayList<>();
        FusedLocationResolver platform = new FusedLocationResolver(app);
        // Both resolvers add to this one list, so the count covers fixes from either.
        platform.callback = fixes::add;
        platform.start(3);
        // A failed Play services connection makes the resolver fall back to the platform's network
        // fixes.
        platform.onConnectionFailed(new ConnectionResult(1));
        networkFix();
        // Exactly one fix arrived through the fallback.
        assertEquals(1, fixes.size());
        platform.stopUpdates();

        FusedLocationResolver stopped = new FusedLocationResolver(app);
        stopped.callback = fixes::add;
        stopped.start(3);
        // Stopped before any connection result arrives.
        stopped.stopUpdates();
        // Idling runs any work the stop posted before the fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        networkFix();
        // The count stays at 1: neither the stopped resolver nor the first, also stopped,
        // delivered the new fix.
        assertEquals(1, fixes.size());
    }

    private void networkFix() {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(LibraryTestSupport.LATITUDE);
        fix.setLongitude(LibraryTestSupport.LONGITUDE);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Listener callbacks run on the main looper, so it is idled after each simulated fix.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
