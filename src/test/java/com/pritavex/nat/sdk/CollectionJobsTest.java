/*
 * Runs the collection SDK's jobs end to end under Robolectric, against a LocalServer made new for
 * each test. It covers the key check at app start, the database and receivers, connection rows and
 * their tests, location and Wi-Fi scan storage, exports, configuration refresh, device id renewal,
 * database repair, the return to the foreground, unregistration and stop. Static helpers from
 * NatTestSupport prepare the key state and start collection. They also post location (locate) and
 * connectivity (network) changes and read the SDK's database by row count (rows), by first value
 * (value) or as a number (count). The SDK and AdManager keep static state, so tearDown pauses the
 * ads and stops the server after every test.
 */
package com.pritavex.nat.sdk;

import static com.pritavex.nat.sdk.NatTestSupport.KEY;
import static com.pritavex.nat.sdk.NatTestSupport.app;
import static com.pritavex.nat.sdk.NatTestSupport.await;
import static com.pritavex.nat.sdk.NatTestSupport.behindTheCheck;
import static com.pritavex.nat.sdk.NatTestSupport.count;
import static com.pritavex.nat.sdk.NatTestSupport.idle;
import static com.pritavex.nat.sdk.NatTestSupport.locate;
import static com.pritavex.nat.sdk.NatTestSupport.network;
import static com.pritavex.nat.sdk.NatTestSupport.rows;
import static com.pritavex.nat.sdk.NatTestSupport.startCollection;
import static com.pritavex.nat.sdk.NatTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ELBETIX.StarTracker.PSTActivity;
import com.ELBETIX.StarTracker.ads.AdManager;
import com.pritavex.qos.sdk.TTQoSDynamicTestContainer;
import com.pritavex.qos.sdk.TTQoSSDK;
import com.pritavex.utilities.BroadcastConstants;
import com.pritavex.utilities.PritavexTestSupport;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.dsc.CPPSharedPreferences;
import com.pritavex.utilities.dsc.UpdateManagerFactory;
import com.pritavex.utilities.security.TUSecurity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import localserver.LocalServer;

/** The collection SDK's jobs, each run as the program runs it, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Assertions such as the refusal count and the uploads directory read this instance.
        server = NatTestSupport.fresh();
    }

    @After
    public void tearDown() throws Exception {
        // PSTActivity starts the AdManager singleton in some tests; pausing it here stops its
        // threads before the next test.
        AdManager.getInstance().pause();
        NatTestSupport.stop(server);
    }

    @Test
    public void theKeyCheckFromTheAppsStartIsRefusedAndTheSdkTakesItsRefusalPath() throws Exception {
        // received gives a list that fills as broadcasts of the action arrive. It is set up before
        // the activity starts, so the completion broadcast cannot be missed.
        List<Intent> outcome = PritavexTestSupport.received(TNAT_SDK.getInitializationCompleteAction());
        new CPPSharedPreferences(app()).clearAllConfigurationData(); // the app's settings point the SDK at the server
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("nat_deployment_key", KEY)
            .putString("nat_tut", "{\"tutDeploymentCheckUrl\":\"" + server.baseUrl() + "/tokenCheck.php\"}").commit();

        // Building and setting up the activity is what starts the SDK with the stored key, as at
        // app start.
        Robolectric.buildActivity(PSTActivity.class).setup();
        AdManager.getInstance().pause(); // the ad threads would only spin the clock here
        // a refused key is checked again three times, each after a longer wait, before the refusal stands
        long end = System.currentTimeMillis() + 30000;
        // Each pass moves the main looper's clock a minute ahead, so the retry waits pass without
        // real time. The loop ends at the first broadcast or after 30 real seconds.
        while (outcome.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            Thread.sleep(20);
        }

        assertEquals(1, outcome.size());
        assertFalse(outcome.get(0).getBooleanExtra(TNAT_SDK.getInitializationComplete_SuccessExtra(), true));
        // Four refusals are the first check plus its three retries.
        assertEquals(4, server.pritavex.refusals.get());
        // The refused key is still stored, and nothing was started or queued.
        assertEquals(KEY, TUConfiguration.getDeploymentKey(app()));
        assertFalse(TNAT_SDK.isRunning());
        assertFalse(TTQoSSDK.isInitialized());
        assertEquals(0, BatchManager.getBatchCount(app()));
    }

    @Test
    public void theCollectionLifecycleCreatesTheDatabaseWithTheDeviceRowAndRegistersItsReceivers() throws Exception {
        behindTheCheck(false);
        startCollection();

        assertTrue(TNAT_SDK.isRunning());
        assertTrue(app().getDatabasePath("TNData").exists());
        // Exactly one device row, holding the stored device id under UID and the SDK version under
        // T7.
        assertEquals(1, rows(DeviceTable.tableName));
        assertEquals(InternalPreferences.getDeviceId(app()), value("SELECT UID FROM " + DeviceTable.tableName));
        assertEquals(TNAT_SDK_SystemConfiguration.getSDKVersion(), value("SELECT T7 FROM " + DeviceTable.tableName));
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Test
    public void aConnectivityChangeEndsTheConnectionRowStartsTheNextAndRunsItsTest() throws Exception {
        behindTheCheck(false);
        startCollection();
        locate(48.85, 2.35);

        // Two changes give two connection rows: first mobile, then Wi-Fi.
        network(ConnectivityManager.TYPE_MOBILE);
        network(ConnectivityManager.TYPE_WIFI);

        assertEquals(2, rows(ConnectionTable.tableName));
        // C4 is the connection's start. The first row's C5 equals the second row's start, so the
        // change closed it, while the open row keeps C5 at 0.
        long secondStart = ConnectionTable.getConnectionValue(2, "C4");
        assertEquals(secondStart, ConnectionTable.getConnectionValue(1, "C5"));
        assertEquals(0, ConnectionTable.getConnectionValue(2, "C5"));
        // on Wi-Fi, with no active test enabled there, the new connection's test is a passive one
        assertEquals("2|1|1|" + secondStart, value("SELECT CID || '|' || TQ27 || '|' || TQ28 || '|' || Q0 FROM " + QosTestTable.tableName));
    }

    @Test
    public void aPassiveTestDroppedBeforeAnyConnectionIsKeptLeavesTheTestsRunning() throws Exception {
        behindTheCheck(false);
        startCollection();
        locate(48.85, 2.35);
        assertEquals(0, rows(ConnectionTable.tableName));

        // Inserted while no connection row exists, so there is no connection the test could belong
        // to.
        AutomatedCollection.insertPassiveTestWithFilter(System.currentTimeMillis(), false, false,
            TNAT_SDK_TEST_TRIGGER_ENUM.LocationChange, true, -1);

        assertEquals(0, rows(QosTestTable.tableName));
        assertFalse(AutomatedCollection.testsPaused); // the tests paused for the insert run again
    }

    @Test
    public void aPeriodicTickRunsAServerResponseTestAgainstTheServerAndStoresItsResult() throws Exception {
        behindTheCheck(true);
        AutomationConfiguration.setServerResponseTestFrequency(1);
        startCollection();
        locate(48.85, 2.35);
        network(ConnectivityManager.TYPE_WIFI);
        network(ConnectivityManager.TYPE_MOBILE); // the tests restart for the new connection, ticking every second

        String timer = String.valueOf(TNAT_SDK_TEST_TRIGGER_ENUM.OnServerResponseTimer.getValue());
        // await polls the condition and fails with that label if it never holds.
        await("a timed test's row", () -> count("SELECT COUNT(*) FROM " + QosTestTable.tableName + " WHERE TQ27 = " + timer) > 0);
        // Split on '|' into CID, Q4, TQ16, Q3 and T10; the row must belong to connection 2 and
        // report the configured packet count.
        String[] row = value("SELECT CID || '|' || Q4 || '|' || TQ16 || '|' || Q3 || '|' || T10 FROM " + QosTestTable.tableName
            + " WHERE TQ27 = " + timer).split("\\|");
        assertEquals("2", row[0]);
        assertEquals("1", row[1]); // passed
        assertEquals(String.valueOf(TNAT_SDK_QOS_Configuration.getNumberOfServerResponseTestPackets()), row[2]);
        // Q3 starts with a bracket, so the first number runs from index 1 to the first comma; for
        // "[12.5,3.1]" that is 12.5.
        double averageLatency = Double.parseDouble(row[3].substring(1, row[3].indexOf(',')));
        assertTrue(row[3], averageLatency >= 0 && averageLatency < 1000);
        // The target stored in T10 must name the local address the server runs on.
        assertTrue(row[4], row[4].contains("127.0.0.1"));
    }

    @Test
    public void aLocationUpdateFillsTheCacheAndWhenConfiguredTriggersATest() throws Exception {
        AutomationConfiguration.setQoSTestOnLocationChange(true);
        behindTheCheck(false);
        startCollection();
        network(ConnectivityManager.TYPE_WIFI);
        // The field is static, so setLong takes null for the instance.
        Field ready = NatLocationListener.class.getDeclaredField("locationReadyTime");
        ready.setAccessible(true);
        ready.setLong(null, 0); // the settle time after connecting has passed

        locate(48.86, 2.34);

        assertEquals(48.86, NatLocationListener.getLastKnownLatitude(), 1e-9);
        assertEquals(2.34, NatLocationListener.getLastKnownLongitude(), 1e-9);
        // count reads the single TQ27 value as a number, so this checks that the one stored test
        // was triggered by LocationChange.
        assertEquals(TNAT_SDK_TEST_TRIGGER_ENUM.LocationChange.getValue(), count("SELECT TQ27 FROM " + QosTestTable.tableName));
        // TQ11 starts with the new latitude and longitude.
        assertTrue(value("SELECT TQ11 FROM " + QosTestTable.tableName).startsWith("[48.86,2.34,"));
    }

    @Test
    public void aWifiScanResultIsStoredStrongestFirstWithTheLocation() throws Exception {
        AutomationConfiguration.enableCollectingWifiScans(true);
        behindTheCheck(false);
        startCollection();
        locate(48.85, 2.35);
        Field throttle = NatWifiScanListener.class.getDeclaredField("lastReceiveTime");
        throttle.setAccessible(true);
        // lastReceiveTime is an instance field, so it is set on the receiver that SdkState holds.
        throttle.setLong(SdkState.getWifiScanReceiver(), 0); // the throttle counts from the SDK's class load

        ArrayList<ScanResult> scan = new ArrayList<>();
        // Levels -80, -45 and -60 give SSIDs net80, net45 and net60, with BSSIDs ending the same
        // way, all at 2412 with WPA2.
        for (int level : new int[] {-80, -45, -60}) {
            ScanResult result = new ScanResult();
            result.BSSID = "00:00:00:00:00:" + -level;
            result.SSID = "net" + -level;
            result.level = level;
            result.frequency = 2412;
            result.capabilities = "[WPA2]";
            scan.add(result);
        }
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();

        await("the scan rows", () -> rows(WifiVisibilityTable.tableName) == 3);
        // value returns the first row by _id, which must be net45, the strongest of the three.
        assertEquals("net45|-45|2412|[WPA2]", value("SELECT SSID || '|' || RSSI || '|' || FREQUENCY || '|' || CAPABILITIES FROM "
            + WifiVisibilityTable.tableName + " ORDER BY _id"));
        assertTrue(value("SELECT LOCATION FROM " + WifiVisibilityTable.tableName).startsWith("[48.85,2.35,"));
    }

    @Test
    public void anExportUploadsTheZippedDatabaseAndTheExportCompleteReceiverResumesCollection() throws Exception {
        List<Intent> complete = PritavexTestSupport.received(BroadcastConstants.getExportComplete_Action());
        behindTheCheck(false);
        startCollection();
        locate(48.85, 2.35);
        network(ConnectivityManager.TYPE_MOBILE);
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(1, rows(QosTestTable.tableName));
        // In seconds, like the C4 and Q0 values it is compared with after the export.
        long requested = System.currentTimeMillis() / 1000;

        assertTrue(TNAT_SDK.export());
        await("the export's outcome", () -> !complete.isEmpty());

        assertTrue(complete.get(0).getBooleanExtra(BroadcastConstants.getExportCompleteSuccess_Extra(), false));
        try (Stream<java.nio.file.Path> uploads = Files.list(server.pritavex.uploads)) {
            // The upload must be a non-empty file named TNData_ followed by digits and .zip.
            assertTrue(uploads.anyMatch(p -> p.getFileName().toString().matches("TNData_\\d+\\.zip") && p.toFile().length() > 0));
        }
        assertFalse(InternalPreferences.isPendingExport(app()));
        // the exported rows are gone and collection goes on with a new connection row and its test
        assertEquals(1, rows(ConnectionTable.tableName));
        assertTrue(ConnectionTable.getConnectionValue(1, "C4") >= requested);
        // No test row older than the export request is left.
        assertEquals(0, count("SELECT COUNT(*) FROM " + QosTestTable.tableName + " WHERE Q0 < " + requested));
        assertTrue(TNAT_SDK.isRunning());
        assertFalse(AutomatedCollection.testsPaused);
    }

    @Test
    public void aConfigurationFromTheServerIsAppliedToTheSettingsAndTestPlans() throws Exception {
        List<Intent> applied = PritavexTestSupport.received(AppConstants.getConfigurationBroadcastAction());
        behindTheCheck(false);
        startCollection();
        // No test plans exist before the first configuration arrives.
        assertEquals(null, SdkState.getQosTestMap());

        TUSecurity.setCertificate(app(), PritavexTestSupport.certificate());
        // Forced refresh, run with the test certificate just set on the app.
        UpdateManagerFactory.getAnUpdateManager(app()).refreshConfiguration(true); // as the refresh timer does
        idle();

        assertTrue(applied.get(0).getBooleanExtra(AppConstants.getConfigurationBroadcastExtra(), false));
        assertEquals("127.0.0.1", TUConfiguration.getValueFromPreferenceKey(app(), "ServerResponseURL"));
        assertEquals(server.baseUrl() + "/qos/upload", TUConfiguration.getValueFromPreferenceKey(app(), "UploadURL"));
        // The refresh time, 86400, comes from the server's configuration.
        assertEquals(86400, ConfigurationContainer.getAutomaticRefreshTime());
        // Plans are keyed by string: "2" holds the dynamic plan with its quota and box, "1" the
        // plan whose id is "default".
        TTQoSDynamicTestContainer plan = SdkState.getQosTestMap().get("2").get(0);
        assertEquals(3000000, plan.getMonthlyQuota());
        assertEquals("[[35.5,139.5,35.9,139.9]]", plan.getLocationFilter().toString());
        assertEquals("default", SdkState.getQosTestMap().get("1").get(0).getUniqueId());
        assertTrue(TNAT_SDK.isRunning()); // collection restarted with the new settings
    }

    @Test
    public void aNewDeviceIdArchivesTheDatabaseAndStartsAfreshUnderIt() throws Exception {
        behindTheCheck(false);
        startCollection();
        locate(48.85, 2.35);
        network(ConnectivityManager.TYPE_MOBILE);
        network(ConnectivityManager.TYPE_WIFI);
        String oldId = InternalPreferences.getDeviceId(app());

        TUConfiguration.setValueFromPreferenceKey(app(), TUConfiguration.sharedPreferenceDeviceIDCreationDate, "0"); // the id is due for renewal
        PritavexTestSupport.activeNetwork(ConnectivityManager.TYPE_MOBILE);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The archive is written into the app's files directory. The wait also needs the fresh
        // database to have one connection row again.
        File archive = new File(app().getFilesDir(), "TEMPZIP.zip");
        await("the archive", () -> archive.length() > 0 && rows(ConnectionTable.tableName) == 1);

        String newId = InternalPreferences.getDeviceId(app());
        assertNotEquals(oldId, newId);
        assertEquals(newId, value("SELECT UID FROM " + DeviceTable.tableName));
        assertEquals(1, rows(DeviceTable.tableName));
        assertFalse(InternalPreferences.isArchivingInProgress(app()));
        // No test is left under the old database's connection 2.
        assertEquals(0, count("SELECT COUNT(*) FROM " + QosTestTable.tableName + " WHERE CID = 2"));
    }

    @Test
    public void aDatabaseErrorStopsCollectionRepairsTheDatabaseAndStartsAgain() throws Exception {
        List<Intent> repaired = PritavexTestSupport.received(BroadcastConstants.getRepairBroadcastAction());
        behindTheCheck(false);
        startCollection();

        // With the table gone, the export's read fails, and the assert below shows that collection
        // stops at once.
        SdkState.getDatabase().execSQL("DROP TABLE " + QosTestTable.tableName);
        TNAT_SDK.export(); // reading the table fails
        assertFalse(TNAT_SDK.isRunning());

        // The repair broadcast alone is not enough; the SDK must also be running again.
        await("the repair", () -> !repaired.isEmpty() && TNAT_SDK.isRunning());
        assertTrue(repaired.get(0).getBooleanExtra(BroadcastConstants.getRepairSuccessExtra(), false));
        assertFalse(SdkState.isPaused());
        assertFalse(InternalPreferences.isDbFailure(app()));
    }

    @Test
    public void returningToTheForegroundRestartsCollection() throws Exception {
        behindTheCheck(false);
        startCollection();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Collection is stopped first, so the restart seen after start() comes from the return to
        // the foreground.
        AutomatedCollection.stopCollection(false);

        activity.stop(); // the app goes to the background
        assertTrue(TNAT_SDK_BackgroundCheck.wasInBackground());
        activity.start();
        idle();

        assertTrue(TNAT_SDK.isRunning());
        assertFalse(TNAT_SDK_BackgroundCheck.wasInBackground());
        // the activation's export finds nothing to send; its completion sets the receivers up again
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        // Stopped and destroyed so the activity does not outlive the test.
        activity.stop().destroy();
    }

    @Test
    public void theUnregistrationBroadcastStopsTheSdkAndTellsTheApp() throws Exception {
        List<Intent> uninitialised = PritavexTestSupport.received(TNAT_SDK.getUninitializationCompleteAction());
        behindTheCheck(false);
        startCollection();

        // Names the key the SDK runs under, a referrer and force false; the broadcast hands all
        // three back.
        Intent unregistration = new Intent(BroadcastConstants.getUnregistrationAction())
            .putExtra(BroadcastConstants.getUninitKeyExtra(), KEY)
            .putExtra(BroadcastConstants.getUninitReasonExtra(), "com.other.app")
            .putExtra(BroadcastConstants.getUninitForceExtra(), false);
        LocalBroadcastManager.getInstance(app()).sendBroadcast(unregistration);
        idle();

        assertFalse(TNAT_SDK.isRunning());
        assertFalse(TTQoSSDK.isInitialized());
        assertEquals(1, uninitialised.size());
        Intent told = uninitialised.get(0);
        assertEquals(KEY, told.getStringExtra(TNAT_SDK.getUninitializationComplete_KeyExtra()));
        assertEquals("com.other.app", told.getStringExtra(TNAT_SDK.getUninitializationComplete_ReferrerExtra()));
        // The isDK extra is false for this request.
        assertFalse(told.getBooleanExtra(TNAT_SDK.getUninitializationComplete_isDKExtra(), true));

        // started again and stopped, the SDK no longer answers the request
        behindTheCheck(false);
        startCollection();
        TNAT_SDK.stop();
        idle();
        LocalBroadcastManager.getInstance(app()).sendBroadcast(unregistration);
        idle();
        assertEquals(1, uninitialised.size());
    }

    @Test
    public void stopUnregistersEverything() throws Exception {
        AutomationConfiguration.enableCollectingWifiScans(true);
        behindTheCheck(false);
        startCollection();
        locate(48.85, 2.35);

        TNAT_SDK.stop();
        idle();

        assertFalse(TNAT_SDK.isRunning());
        // All three system receivers are gone, including the Wi-Fi scan one enabled above.
        for (String action : new String[] {ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_BATTERY_CHANGED,
            WifiManager.SCAN_RESULTS_AVAILABLE_ACTION}) {
            assertFalse(action, shadowOf(app()).hasReceiverForIntent(new Intent(action)));
        }
        // A location broadcast of five values; the cached latitude must still be the one set
        // before stop.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(BroadcastConstants.getLocationUpdateAction())
            .putExtra(BroadcastConstants.getLocationUpdateExtraKey(), new double[] {1, 2, 3, 4, 5}));
        idle();
        assertEquals(48.85, NatLocationListener.getLastKnownLatitude(), 1e-9); // locations are no longer followed
        PritavexTestSupport.activeNetwork(ConnectivityManager.TYPE_WIFI);
        // A connectivity change after stop adds no connection row.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(BroadcastConstants.getConnectivityChanged_Action())
            .putExtra(BroadcastConstants.getConnectivityChangedTime_Extra(), System.currentTimeMillis()));
        idle();
        assertEquals(0, rows(ConnectionTable.tableName));
    }
}
