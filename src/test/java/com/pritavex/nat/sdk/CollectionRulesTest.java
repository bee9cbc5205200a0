/*
 * Checks single rules of the collection SDK by calling its static methods directly, not by running
 * its jobs. The rules are when the deployment key is checked, how SSID, operator and location
 * filters match, which throughput plan a test takes, how dynamic plans are built, when a passive
 * result is kept and which connection it belongs to, and when an export may go. State is set
 * through preferences, SdkState and Robolectric shadows. Each test gets a new LocalServer, whose
 * refusal count shows whether any key check reached it.
 */
package com.pritavex.nat.sdk;

import static com.pritavex.nat.sdk.NatTestSupport.KEY;
import static com.pritavex.nat.sdk.NatTestSupport.app;
import static com.pritavex.nat.sdk.NatTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.pritavex.qos.sdk.TTQoSDynamicTestContainer;
import com.pritavex.utilities.PritavexTestSupport;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TURegistration;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.connection.ConnectionReport;
import com.pritavex.utilities.networkcontrol.NetworkQueueController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

/** The rules the collection SDK's jobs rest on: the key's expiry, filters, plans and quotas, results and exports. */
@RunWith(RobolectricTestRunner.class)
public class CollectionRulesTest {

    private final Application app = app();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = NatTestSupport.fresh();
    }

    @After
    public void tearDown() throws Exception {
        NatTestSupport.stop(server);
    }

    /** Whether the SDK would check the stored key now, with its expiry that many seconds ahead. */
    private boolean checks(long expiresIn, boolean refusedLastTime) {
        TUConfiguration.setValueFromPreferenceKey(app, TUConfiguration.sharedPreferenceGetDKExpirationTime,
            String.valueOf(System.currentTimeMillis() / 1000 + expiresIn));
        TUConfiguration.setValueFromPreferenceKey(app, TUConfiguration.sharedPreferenceDeploymentKeyExpired, String.valueOf(refusedLastTime));
        return AutomatedCollection.fetchDeploymentStatus(app, KEY).getBoolean(AutomatedCollection.shouldCheckKey);
    }

    private boolean initializes() throws Exception {
        // Listens before initialize so the completion broadcast is caught; get(0) throws if none
        // came after idle.
        List<Intent> outcome = PritavexTestSupport.received(TNAT_SDK.getInitializationCompleteAction());
        TNAT_SDK.initialize(KEY, app);
        idle();
        return outcome.get(0).getBooleanExtra(TNAT_SDK.getInitializationComplete_SuccessExtra(), false);
    }

    @Test
    public void theKeyIsCheckedWhenExpiredRefusedOtherOrAfterAnUpdateAndAShutdownOrKillSwitchStandsWithoutOne() throws Exception {
        // The stored key equals KEY and the stored version is the current one, so only expiry and
        // refusal decide the first checks.
        TUConfiguration.setValueFromPreferenceKey(app, TUConfiguration.sharedPreferenceDeploymentKey, KEY);
        TUUtilityFunctions.setSDKVersionPreference(app, TNAT_SDK_SystemConfiguration.getSDKVersion());
        assertFalse(checks(3600, false));
        assertTrue(checks(-1, false));
        assertTrue(checks(3600, true));
        // expired and refused, with the last check less than a day ago: the start is refused unchecked
        assertFalse(checks(-1, true));
        assertFalse(initializes());
        // Moving the last check time a full day back makes the expired, refused key due for a
        // check again.
        InternalPreferences.setDkCheckTime(app, System.currentTimeMillis() - 24 * 3600 * 1000L);
        assertTrue(checks(-1, true));
        // A key other than the stored one is always checked.
        assertTrue(AutomatedCollection.fetchDeploymentStatus(app, "another key").getBoolean(AutomatedCollection.shouldCheckKey));
        // after an update of the SDK the key is checked, the earlier refusal forgotten
        TUUtilityFunctions.setSDKVersionPreference(app, "1.0");
        assertTrue(checks(3600, true));
        assertFalse(TURegistration.getTokenFailedLastAttemptPreference(app));

        InternalPreferences.setKillSwitchActivated(app, true);
        assertFalse(initializes());
        // Zero refusals shows that neither refused start sent a check to the server.
        assertEquals(0, server.pritavex.refusals.get());
        assertFalse(TNAT_SDK.isRunning());
    }

    @Test
    public void filtersAllowListedSsidsOperatorsAndPlacesAndPassiveTestsAreSpaced() {
        List<String> none = Collections.emptyList();
        List<Double[]> noBox = Collections.emptyList();
        PritavexTestSupport.activeNetwork(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the SSID list decides: LabNet matches when listed and fails when only Other is.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("LabNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertTrue(TNAT_SDK_NetworkFilter.matches(app, Arrays.asList("Other", "LabNet"), none, none, noBox));
        assertFalse(TNAT_SDK_NetworkFilter.matches(app, Arrays.asList("Other"), none, none, noBox));

        PritavexTestSupport.activeNetwork(ConnectivityManager.TYPE_MOBILE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("20801");
        // On mobile the SSID list does not stop a match, while operator "20802" or country "310"
        // alone does.
        assertTrue(TNAT_SDK_NetworkFilter.matches(app, Arrays.asList("Other"), Arrays.asList("20801"), Arrays.asList("208"), noBox));
        assertFalse(TNAT_SDK_NetworkFilter.matches(app, none, Arrays.asList("20802"), none, noBox));
        assertFalse(TNAT_SDK_NetworkFilter.matches(app, none, none, Arrays.asList("310"), noBox));

        NatLocationListener.setLastKnownLatitude(48.85);
        NatLocationListener.setLastKnownLongitude(2.35);
        Double[] tokyo = {35.5, 139.5, 35.9, 139.9};
        Double[] paris = {48.8, 2.2, 48.9, 2.5};
        // Each box holds two corners; 48.85, 2.35 lies inside paris's 48.8 to 48.9 by 2.2 to 2.5,
        // and a list holding only tokyo fails.
        assertTrue(TNAT_SDK_NetworkFilter.matches(app, none, none, none, Arrays.asList(tokyo, paris)));
        assertFalse(TNAT_SDK_NetworkFilter.matches(app, none, none, none, Collections.singletonList(tokyo)));

        AutomationConfiguration.setMinPassiveTestDelta(60);
        // The cache is replaced after the setting changes, the same order used before canExport
        // below.
        SdkState.setCache(new ConfigurationContainer());
        // With a 60 s minimum after 1000, 1059 is one second short and 1060 is the first allowed
        // time.
        TNAT_SDK_NetworkFilter.recordTestTime(app, 1000);
        assertFalse(TNAT_SDK_NetworkFilter.isNetworkAllowed(app, 1059));
        assertTrue(TNAT_SDK_NetworkFilter.isNetworkAllowed(app, 1060));
    }

    /** The plan the next throughput test took: the one whose last test time is now. */
    private String throughputPlan(long time) {
        // Time is in seconds but is scheduled in milliseconds; the chosen plan is found by its
        // last test time equalling that second.
        new InsertDataHelper().scheduleQoSTest(true, TNAT_SDK_TEST_TRIGGER_ENUM.OnThroughputTimer.getValue(), time * 1000);
        for (List<TTQoSDynamicTestContainer> plans : SdkState.getQosTestMap().values()) {
            for (TTQoSDynamicTestContainer plan : plans) {
                if (TNAT_SDK_QoSTEST_Preference.getLastTestTime(app, plan.getUniqueId(), 0) == time) {
                    // Dynamic plans are named by their quota, so two of them can be told apart.
                    return plan.getUniqueId().equals("default") ? "default" : "dynamic " + plan.getMonthlyQuota();
                }
            }
        }
        return "none";
    }

    @Test
    public void aThroughputTestTakesTheDynamicPlanOfItsPlaceUntilItsSpacingOrQuotaHoldsItBack() throws Exception {
        NetworkQueueController.disableQueue(); // the tests are chosen, not run
        PritavexTestSupport.activeNetwork(ConnectivityManager.TYPE_MOBILE);
        NatLocationListener.setLastKnownLatitude(35.68);
        NatLocationListener.setLastKnownLongitude(139.77);
        // The fallback plan has the unique id "default" and sits under key "1".
        TTQoSDynamicTestContainer fallback = new TTQoSDynamicTestContainer(new JSONArray(), new JSONArray(), new JSONArray(),
            new JSONArray(), "1", "15", "15", "0", "0", "default", new JSONObject(), "d", "u", "s", "1", "20", "10", "20");
        // One plan limited to a box around the position set above, at least 600 s between tests,
        // with %d taken as the monthly quota.
        String tokyo = "{\"conditions\":{\"locationFilter\":[[35.5,139.5,35.9,139.9]],\"minThroughputTestDelta\":\"600\",\"tutMonthlyQuota\":\"%d\"},"
            + "\"config\":{\"throughputTestSize\":\"2\"}}";
        SdkState.setQosTestMap(ConfigurationContainer.buildContainerMap("[" + String.format(tokyo, 100000000) + "]", fallback));

        assertEquals("dynamic 100000000", throughputPlan(10000));
        // 10300 is only 300 s after 10000, so the dynamic plan is held back and the default one
        // runs.
        assertEquals("default", throughputPlan(10300)); // 600 s have not passed
        // 10600 is exactly 600 s later and already allowed.
        assertEquals("dynamic 100000000", throughputPlan(10600));
        NatLocationListener.setLastKnownLongitude(2.35);
        assertEquals("default", throughputPlan(20000)); // elsewhere

        // a quota that a test does not fit in holds the plan back
        SdkState.setQosTestMap(ConfigurationContainer.buildContainerMap("[" + String.format(tokyo, 1000) + "]", fallback));
        NatLocationListener.setLastKnownLongitude(139.77);
        // The same box and position, but a quota of 1000 is too small for one test, so the default
        // plan runs.
        assertEquals("default", throughputPlan(30000));
    }

    @Test
    public void dynamicPlansTakeWhatTheirEntryLacksFromTheDefaultPlan() throws Exception {
        TTQoSDynamicTestContainer fallback = new TTQoSDynamicTestContainer(new JSONArray(), new JSONArray(), new JSONArray(),
            new JSONArray(), "4", "15", "16", "0", "0", "default", new JSONObject("{\"qtServers\":[]}"), "d", "u", "s", "1", "20", "10", "30");
        String entry = "{\"conditions\":{\"mccTestFilter\":[\"208\"]},\"config\":{\"throughputTestSize\":\"2\",\"numberOfServerResponseTestPackets\":\"5\"}}";
        Map<String, List<TTQoSDynamicTestContainer>> plans = ConfigurationContainer.buildContainerMap("[" + entry + "," + entry + "]", fallback);

        // The fallback stays alone under its own key "4", while both entries, with
        // throughputTestSize "2", go under "2".
        assertEquals(Collections.singletonList(fallback), plans.get("4"));
        TTQoSDynamicTestContainer first = plans.get("2").get(0);
        assertEquals("[\"208\"]", first.getMccCountryTestFilter().toString());
        assertEquals("5", first.getNumberOfServerResponseTestPackets());
        // Timeout "10", delay "30", upload timeout "16" and URL "s" all come from the fallback,
        // since the entry does not set them.
        assertEquals("10", first.getServerResponseTestTimeout());
        assertEquals("30", first.getServerResponsePacketDelay());
        assertEquals("16", first.getThroughputTestUploadTimeout());
        assertEquals("s", first.getQosServerResponseTestUrl());
        // An entry without a quota gets 0.
        assertEquals(0, first.getMonthlyQuota());
        // equal entries stay two plans under two keys
        assertNotEquals(first.getUniqueId(), plans.get("2").get(1).getUniqueId());
        // Unparsable JSON still yields a map with one key.
        assertEquals(1, ConfigurationContainer.buildContainerMap("not json", fallback).size());
    }

    @Test
    public void aResultIsKeptWithinTheKeptConnectionsAndNotSoonerThanItsKindsFrequency() {
        long t = 1000000;
        int timer = TNAT_SDK_TEST_TRIGGER_ENUM.OnServerResponseTimer.getValue();
        // With no connection row at all, no result is kept.
        assertFalse(AutomatedCollection.shouldRunPassiveTest(t, timer)); // no connection kept
        ConnectionTable.insertConnection(new ConnectionReport(), t);
        // The connection starts at t, so t - 1 falls before it.
        assertFalse(AutomatedCollection.shouldRunPassiveTest(t - 1, timer));
        assertTrue(AutomatedCollection.shouldRunPassiveTest(t, timer));
        InsertDataHelper.insertDeviceQoS(new PassiveTestData(1, false, t, t, true, 0, 0, 0, 0, timer, 0, 0, 0, 0, 0, 0, 0), false, true);
        // After a result stored at t, 59 s later is too soon for this kind, and 60 s later is
        // allowed.
        assertFalse(AutomatedCollection.shouldRunPassiveTest(t + 59, timer)); // within the server response frequency
        assertTrue(AutomatedCollection.shouldRunPassiveTest(t + 60, timer));
        // ConnectionChange is not held back by the timer result; it is only refused before the
        // connection started.
        assertTrue(AutomatedCollection.shouldRunPassiveTest(t + 1, TNAT_SDK_TEST_TRIGGER_ENUM.ConnectionChange.getValue()));
        assertFalse(AutomatedCollection.shouldRunPassiveTest(t - 1, TNAT_SDK_TEST_TRIGGER_ENUM.ConnectionChange.getValue()));

        ConnectionTable.insertConnection(new ConnectionReport(), t + 100);
        // The second connection starting at t + 100 becomes the end of the first.
        assertEquals(t + 100, ConnectionTable.getConnectionValue(1, "C5"));
        assertEquals(1, AutomatedCollection.findConnectionIdForTime(t + 50, -1, false));
        assertEquals(2, AutomatedCollection.findConnectionIdForTime(t + 150, -1, false));
        // A time before every kept connection gives -1.
        assertEquals(-1, AutomatedCollection.findConnectionIdForTime(t - 1, -1, false));
    }

    @Test
    public void anExportThatFindsNoConnectionForItsDataWithoutLocationPermissionEndsNotRunning() {
        PritavexTestSupport.activeNetwork(ConnectivityManager.TYPE_WIFI);
        TUConfiguration.setIdOfLastRunningSDK(app, TNAT_SDK_SystemConfiguration.getSdkId());
        // One passive result with its times at 1, long before any connection row.
        InsertDataHelper.insertDeviceQoS(new PassiveTestData(1, false, 1, 1, true, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), true, true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        new ExportHelper(true, false, false).run();

        // Without location permission and with no connection for the data, the export still clears
        // its in-progress flag.
        assertFalse(InternalPreferences.isExportInProgress(app));
    }

    @Test
    public void anExportGoesWithDataOnceDueOverAnAllowedNetworkUnlessForced() {
        PritavexTestSupport.activeNetwork(ConnectivityManager.TYPE_WIFI);
        InternalPreferences.setLastExportTime(app, 0);
        // With no data stored, no export goes, even on Wi-Fi and with the last export at 0.
        assertFalse(AutomatedCollection.canExport(false, false, false)); // nothing to send
        InsertDataHelper.insertDeviceQoS(new PassiveTestData(1, false, 1, 1, true, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), true, true);
        assertTrue(AutomatedCollection.canExport(false, false, false));
        // An allowed export marks itself pending.
        assertTrue(InternalPreferences.isPendingExport(app));

        AutomationConfiguration.setExportingOnWifi(false);
        SdkState.setCache(new ConfigurationContainer());
        // With Wi-Fi exports turned off, only the first argument, true, lets the export go on
        // Wi-Fi.
        assertFalse(AutomatedCollection.canExport(false, false, false));
        assertTrue(AutomatedCollection.canExport(true, false, false));
        PritavexTestSupport.activeNetwork(ConnectivityManager.TYPE_MOBILE);
        assertTrue(AutomatedCollection.canExport(false, false, false));
        InternalPreferences.setLastExportTime(app, System.currentTimeMillis());
        // Once the last export time is now, the export is not yet due, even over mobile.
        assertFalse(AutomatedCollection.canExport(false, false, false)); // not due yet
    }
}
