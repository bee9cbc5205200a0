/*
 * Robolectric tests of the upload that follows a logging run and of the result broadcasts the
 * library sends to a listener class. setUp lowers the unsent limit to 1 after the shared setup, so
 * every run reaches the limit and posts its row to the local server at once. run() starts one run
 * and idles the main looper so queued broadcasts and callbacks are delivered before the
 * assertions.
 */
package jp.co.lorrara.networkconnectivity.lib.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorrara.networkconnectivity.lib.LibraryTestSupport;
import jp.co.lorrara.networkconnectivity.lib.NetworkConnectivity;
import jp.co.lorrara.networkconnectivity.lib.db.dto.ActionLog;
import localserver.LocalServer;

/** A run's logs leaving the device: the upload and the broadcasts to the app's listener. */
@RunWith(RobolectricTestRunner.class)
public class LogSendTaskTest {

    /** A listener class an app names through the facade. */
    public static class ResultListener extends BroadcastReceiver {
        /**
         * Empty, because Robolectric records broadcasts sent to this class and the test inspects
         * those.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private Application app;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        app = LibraryTestSupport.freshApp();
        server = LibraryTestSupport.serve(app);
        LibraryTestSupport.behindTheDailyCheck(app);
        LibraryTestSupport.giveLocation(app);
        // Must follow behindTheDailyCheck, which writes a limit of 100 that this replaces.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_log_unsend_limit", 1).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void run() {
        new NetworkTestingProcess(app, (byte) 0).startProcess("ACTION_NOTIFICATION_ALARM_AT_ONCE", 19, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unsentLogsArePostedKeptByTheServerAndDeletedHere() throws Exception {
        run();

        // One request, holding a JSON array with one entry per posted row.
        assertEquals(1, server.lorrara.actionLogs.size());
        JSONArray posted = new JSONArray(server.lorrara.actionLogs.get(0));
        assertEquals(1, posted.length());
        JSONObject log = posted.getJSONObject(0);
        // 19 is the log type passed to startProcess; the download size is 65536 bytes.
        assertEquals(19, log.getInt("logType"));
        assertEquals(LibraryTestSupport.LATITUDE, log.getDouble("latitude"), 1e-9);
        assertEquals(65536, log.getInt("downloadSize"));
        // Posting deletes the row locally.
        assertEquals(0, LibraryTestSupport.rows(app, "ActionLog"));
    }

    @Test
    public void theListenerNamedThroughTheFacadeGetsTheResults() {
        // Registered by class, so the library addresses its broadcasts to this component.
        NetworkConnectivity.getInstance(app).setOnNetworkConnectivityListener(ResultListener.class);
        run();

        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Filters by explicit component so other broadcasts from the run are ignored.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ResultListener.class.getName())) {
                sent.add(intent);
            }
        }
        // Two broadcasts arrive in order: first the run finishing, then the upload result carrying
        // the starting action and the uploaded logs.
        assertEquals(2, sent.size());
        assertEquals("key_on_network_connectivity_listener_action_next", sent.get(0).getAction());
        assertEquals("FINISH", sent.get(0).getStringExtra("key_on_network_connectivity_listener_result"));
        Intent uploaded = sent.get(1);
        assertEquals("key_on_network_connectivity_listener_action", uploaded.getAction());
        assertEquals("SUCCESS", uploaded.getStringExtra("key_on_network_connectivity_listener_result"));
        assertEquals("ACTION_NOTIFICATION_ALARM_AT_ONCE", uploaded.getStringExtra("key_on_network_connectivity_listener_action"));
        @SuppressWarnings("unchecked")
        List<ActionLog> data = (List<ActionLog>) uploaded.getSerializableExtra("key_on_network_connectivity_listener_data");
        assertEquals(19, (int) data.get(0).logType);
    }
}
