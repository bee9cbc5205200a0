/*
 * Runs the app's own activity against the local server and follows the library's daily check. The
 * app's settings preferences are pointed at the server's base and download URLs, the exclude-hours
 * flag is cleared and a location is given before the activity starts. Firing the background alarm
 * and running job 1 makes one check, which the server refuses. A one-shot run later the same day,
 * as job 2, makes no further check and neither stores nor sends a log.
 */
package jp.co.lorrara.networkconnectivity.lib.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ELBETIX.StarTracker.PSTActivity;
import com.ELBETIX.StarTracker.ads.AdManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.lorrara.networkconnectivity.lib.LibraryTestSupport;
import jp.co.lorrara.networkconnectivity.lib.NetworkConnectivity;
import localserver.LocalServer;
import localserver.LorraraEndpoints;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationCheckerTest {

    private LocalServer server;

    @After
    public void tearDown() {
        // Pauses the ad threads again in case the test stopped before its own pause.
        AdManager.getInstance().pause();
        server.stop();
    }

    /** The app's settings point the library at the local server, whose licence check refuses. */
    @Test
    public void dailyCheckFromTheAppIsRefusedAndNothingIsMeasuredThatDay() throws Exception {
        Application app = LibraryTestSupport.freshApp();
        // No LibraryTestSupport.serve here. The library reaches this server only through the URLs
        // written into the settings below.
        server = new LocalServer();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("lorrara_server_base_url", server.baseUrl() + LorraraEndpoints.BASE)
                .putString("lorrara_download_url", server.baseUrl() + LorraraEndpoints.DOWNLOAD)
                .commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_log_exclude_hours_flag", false).commit();
        LibraryTestSupport.giveLocation(app);
        // setup() takes the activity through create, start and resume, so the app's own startup
        // runs before any alarm fires.
        Robolectric.buildActivity(PSTActivity.class).setup();
        AdManager.getInstance().pause(); // the ad threads would only spin the clock here

        LibraryTestSupport.fireAlarm(app, "ACTION_NOTIFICATION_ALARM_BACKGROUND");
        LibraryTestSupport.runJob(app, 1);
        // The server counted one check request, the one from job 1.
        assertEquals(1, server.lorrara.authenticationChecks.get());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_log_server_send_onoff", false));

        // a one-shot run the same day stops on the stored refusal without asking again
        NetworkConnectivity.getInstance(app).startLoggingAtOnce();
        // Runs the work the call posted to the main looper, so it is handed on before job 2 runs.
        shadowOf(Looper.getMainLooper()).idle();
        LibraryTestSupport.runJob(app, 2);
        // The count is still 1, so the second run made no new request.
        assertEquals(1, server.lorrara.authenticationChecks.get());
        assertEquals(0, LibraryTestSupport.rows(app, "ActionLog"));
        assertTrue(server.lorrara.actionLogs.isEmpty());
    }
}
