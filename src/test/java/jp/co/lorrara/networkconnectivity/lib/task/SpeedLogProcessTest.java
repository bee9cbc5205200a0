/*
 * Drives the library's speed logging under Robolectric against a local server. Before each test a
 * fresh app is served, put past its daily check and given a location. A test then starts speed
 * logging on the server's speed endpoint, fires the download alarm, runs job 3 and reads back the
 * unsent ActionLog rows. Job 5 is the upload that follows the download, and what it sends is read
 * from the server's recorded action logs. Further tests cover a refused key, a closed data port, a
 * low stored limit, no stored parameters, a silent API and number formatting under a comma locale.
 */
package jp.co.lorrara.networkconnectivity.lib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;

import jp.co.lorrara.networkconnectivity.lib.LibraryTestSupport;
import jp.co.lorrara.networkconnectivity.lib.alphsspeed.http.HttpRequest;
import jp.co.lorrara.networkconnectivity.lib.NetworkConnectivity;
import jp.co.lorrara.networkconnectivity.lib.db.ActionLogDao;
import jp.co.lorrara.networkconnectivity.lib.db.DatabaseHelper;
import jp.co.lorrara.networkconnectivity.lib.db.dto.ActionLog;
import jp.co.lorrara.networkconnectivity.lib.db.dto.MeasureCondition;
import jp.co.lorrara.networkconnectivity.lib.service.NetworkTestingJobScheduleService;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;
import localserver.LocalServer;
import localserver.LorraraEndpoints;

/** The speed log: speed API, native engine against the local server's data port, rows, upload chain. */
@RunWith(RobolectricTestRunner.class)
public class SpeedLogProcessTest {

    /**
     * Alarm action for the download. The parameterless test also schedules job 3 with this action
     * directly.
     */
    private static final String DOWNLOAD = "ACTION_NOTIFICATION_ALARM_DOWNLOAD";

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
    }

    /**
     * Stores the local server's speed endpoint with the library. Tests call this before download()
     * so a run has a speed API to ask.
     */
    private void startSpeedLogging() {
        NetworkConnectivity.getInstance(app).startSpeedLogging(server.baseUrl() + LorraraEndpoints.SPEED);
    }

    /** The speed log's alarm set, fired, and the download job run. */
    private List<ActionLog> download() throws Exception {
        NetworkConnectivity.getInstance(app).startBackgroundSpeedLogging();
        LibraryTestSupport.fireAlarm(app, DOWNLOAD);
        LibraryTestSupport.runJob(app, 3);
        // findUnsend returns every unsent row so far, not only this run's. A second download in
        // one test therefore finds its own row at index 1.
        return ActionLogDao.findUnsend(app, "ActionLog");
    }

    @Test
    public void aDownloadIsMeasuredLoggedAndChainsTheUploadWhichSendsTheLogs() throws Exception {
        // With this limit of 2, the assertions below show the single download row staying unsent
        // until the upload row joins it, and then both going out in one batch.
        PreferenceUtil.setLogUnsendLimit(app, 2);
        startSpeedLogging();
        ActionLog down = download().get(0);
        // 31 matches the log type passed when the download job is scheduled by hand below. Status
        // 8 is what these tests expect from a finished measurement, and 100 is what they expect
        // from the failing ones.
        assertEquals(31, (int) down.logType);
        assertEquals(8, (int) down.speedStatus);
        assertTrue(down.speedValue > 0);
        assertTrue(down.speedRunTime > 0);
        // After job 3 alone the server has received nothing.
        assertTrue(server.lorrara.actionLogs.isEmpty());

        // Runs the upload job. It adds a type-32 row and sends both rows, which leaves the table
        // empty.
        LibraryTestSupport.runJob(app, 5);
        assertEquals(0, LibraryTestSupport.rows(app, "ActionLog"));
        // The server keeps each received body as one string. The first body is a JSON array with
        // the download row first and the upload row second.
        JSONArray sent = new JSONArray(server.lorrara.actionLogs.get(0));
        assertEquals(2, sent.length());
        JSONObject up = sent.getJSONObject(1);
        assertEquals(32, up.getInt("logType"));
        assertEquals(8, up.getInt("speedStatus"));
        assertTrue(up.getDouble("speedValue") > 0);
    }

    @Test
    public void aRefusedApiKeyAndAFailedConnectionAreLoggedWithTheirStatuses() throws Exception {
        startSpeedLogging();
        // The key is changed after startSpeedLogging has already run, so the refusal comes from
        // the server's key check during the download run.
        server.lorrara.speedApiKey = "another key";
        ActionLog refused = download().get(0);
        // A refused key gives status 100 with error code 101. The closed data port below gives
        // status 100 with code 107.
        assertEquals(100, (int) refused.speedStatus);
        assertEquals("101", refused.speedErrorCode);

        server.lorrara.speedApiKey = "YOUR_SPMS_SECRET_KEY";
        // Closing the data socket makes the measurement's connection fail even though the key is
        // accepted again.
        server.lorrara.speedData.close();
        ActionLog unreached = download().get(1);
        assertEquals(100, (int) unreached.speedStatus);
        assertEquals("107", unreached.speedErrorCode);
    }

    /** At or below the stored lower limit the download is measured again on the real file. */
    @Test
    public void aSlowDownloadIsMeasuredAgainOnTheFile() throws Exception {
        startSpeedLogging();
        // Raises every stored lower limit so the first measurement falls at or below it, which
        // forces the retry on the file.
        DatabaseHelper.getInstance(app).getWritableDatabase().execSQL("UPDATE SpeedDetailParameter SET lowerLimitSpeed = 1000000");
        ActionLog retried = download().get(0);
        assertEquals(8, (int) retried.speedStatus);
        // 64 * 1024 = 65536 bytes, the size the retry on the file records.
        assertEquals(64 * 1024L, (long) retried.speedSize);
        assertTrue(retried.speedValue > 0);
    }

    /** With no parameters stored nothing is measured, and the job still ends. */
    @Test
    public void withoutParametersTheJobEndsWithoutARow() throws Exception {
        // No startSpeedLogging here, so no parameters are stored. Job 3 is scheduled directly with
        // log type 31, the download action and the value 0.
        NetworkTestingJobScheduleService.scheduleOneTimeJob(app, DOWNLOAD, 31, 0, 3);
        LibraryTestSupport.runJob(app, 3);
        assertEquals(0, LibraryTestSupport.rows(app, "ActionLog"));
        // No job 5 is pending, so a run that measured nothing chains no upload.
        assertNull(shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(5));
    }

    /** A POST with no body goes out empty; a speed API that never answers ends the run with an error row. */
    @Test
    public void anEmptyRequestIsSentAndASilentApiEndsTheRun() throws Exception {
        // The request has no body but still goes out as a POST. The speed endpoint answers it with
        // 401.
        HttpURLConnection empty = new HttpRequest(server.baseUrl() + LorraraEndpoints.SPEED, "POST").open();
        assertEquals(401, empty.getResponseCode());

        // Backlog 1 and no accept(): a connection can queue but never gets a reply. The run still
        // ends with an error row, and try-with-resources closes the socket afterwards.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            NetworkConnectivity.getInstance(app).startSpeedLogging("http://127.0.0.1:" + silent.getLocalPort() + "/speed");
            assertEquals(100, (int) download().get(0).speedStatus);
        }
    }

    /** The eight measurement values keep their decimal points in a locale that writes commas. */
    @Test
    public void theMeasurementValuesKeepDecimalPointsInAnyLocale() {
        Locale locale = Locale.getDefault();
        // In this locale 1.5 is written as 1,5. The expected string shows eight values with a
        // point and six decimals, joined by commas: three of 1.5, three of 0.25 and two of 2.
        Locale.setDefault(Locale.GERMANY);
        try {
            MeasureCondition condition = new MeasureCondition();
            condition.minAveElapsedTime = condition.maxAveElapsedTime = condition.bottomElapsedTime = 1.5f;
            condition.tcpOverHead = condition.thresholdRetioMin = condition.thresholdRetioMax = 0.25f;
            condition.pctNextRetio = condition.packetLossPctRetio = 2f;
            assertEquals("1.500000,1.500000,1.500000,0.250000,0.250000,0.250000,2.000000,2.000000",
                    condition.formatElapsedTimes());
        } finally {
            // Restores the default locale so later tests in the same JVM keep their own
            // formatting.
            Locale.setDefault(locale);
        }
    }
}
