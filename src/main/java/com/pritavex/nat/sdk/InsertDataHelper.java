/*
 * Builds rows from device, connection, test and traffic data and inserts them into the SDK's
 * tables; it also picks and queues QoS tests. Each insert method gathers its values, fills
 * ContentValues through the table classes' builders and writes to the shared database.
 * insertConnectionData closes the open connection and adds the new one through ConnectionTable,
 * then may restart the automated tests. scheduleQoSTest chooses a test plan, records the test time
 * and hands the test to the network queue, which runs it later. Times arrive in milliseconds or
 * seconds as each method states and are stored as rounded seconds.
 */
package com.pritavex.nat.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;

import com.pritavex.qos.sdk.TTQoSDynamicTestContainer;
import com.pritavex.qos.sdk.TTQoSSDK;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.connection.ConnectionReport;
import com.pritavex.utilities.connection.TUConnectionInformation;
import com.pritavex.utilities.deviceinformation.TUDeviceInfo;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices;
import com.pritavex.utilities.networkcontrol.NetworkQueueController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The SDK's write path: device, connection, QoS and app data usage rows, and the scheduling of
 * QoS tests on the network queue.
 */
class InsertDataHelper {

    private static final String TAG = "TNAT_InsertDataHelper";

    /**
     * Stores the device row, created at ts (seconds), with when its id was made (milliseconds).
     */
    static void insertDeviceData(String uid, long ts) {
        Context context = SdkState.getContext();
        // The creation date is stored as text. A missing one becomes 0, and text that is not a
        // whole number makes Long.parseLong throw.
        String created = TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceDeviceIDCreationDate);
        ContentValues values = DeviceTable.buildDeviceValues(uid, TUDeviceInfo.getDeviceManufacturer(), TUDeviceInfo.getDeviceModel(),
                TUDeviceInfo.getDeviceOperatingSystem(), TNAT_SDK_SystemConfiguration.getSDKVersion(),
                TNAT_SDK_SystemConfiguration.getDatabaseVersion(), 0, ts, TUDeviceInfo.getBuildNumber(), created == null ? 0 : Long.parseLong(created),
                TUGooglePlayLocationServices.getDeviceGooglePlayServicesVersion(context), context.getPackageName(),
                TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceVersionNameAndCode),
                SdkState.getCachedValue(), Locale.getDefault().toString(), TimeZone.getDefault().getID(), Build.VERSION.SDK_INT,
                context.getApplicationInfo().targetSdkVersion);
        DbUtilities.getDatabase().insert(DeviceTable.tableName, null, values);
    }

    /**
     * Stores a test result as a QoS row. Latency and jitter are kept as [average,maximum,minimum];
     * forceBatchAllowed is the caller's filter flag, the row is written either way.
     */
    static void insertDeviceQoS(PassiveTestData r, boolean passiveMode, boolean forceBatchAllowed) {
        // Latency and jitter become text such as "[20.5,30.0,10.0]" for average 20.5, maximum 30.0
        // and minimum 10.0; in a passive test all three are the not-performed code. Booleans
        // become 1 or 0, and timing advance and dBm are stored as text. The write time is the
        // current rounded second, separate from the test's own start and end.
        ContentValues values = QosTestTable.buildQosValues(r.connectionId, r.startTime, r.downloadThroughput, r.uploadThroughput,
                "[" + r.avgLatency + "," + r.maxLatency + "," + r.minLatency + "]", r.passed ? 1 : 0, r.hasThroughput ? 1 : 0,
                "[" + r.avgJitter + "," + r.maxJitter + "," + r.minJitter + "]", r.downloadServers, r.uploadServers,
                r.txBytes, r.rxBytes, r.txPackets, r.rxPackets, r.serverResponseServers,
                TUUtilityFunctions.getCurrentTimeSecondsRounded(System.currentTimeMillis()), NatLocationListener.getLocationString(),
                r.endTime, r.packetLossPercent, r.packetsDiscardedPercent, r.packetsSent, r.packetsLost, r.packetsOutOfSequence,
                r.packetsDiscarded, r.rssi, r.rsrp, r.rsrq, r.rssnr, r.cqi, r.downloadTestSize, r.uploadTestSize, r.trigger,
                passiveMode ? 1 : 0, String.valueOf(r.timingAdvance), String.valueOf(r.dbm), TNAT_SDK_SystemConfiguration.getSDKVersion());
        DbUtilities.getDatabase().insert(QosTestTable.tableName, null, values);
    }

    /**
     * Stores the traffic of the apps that used most (up to the number to track, system apps only
     * as configured) for the connection, updating the app's row when it has one. A time of 0
     * means now; the flag marks a passive test's data, and filterCheck is the caller's own.
     */
    static void queueApplicationDataUsage(long ts, int connectionId, boolean filterCheck, boolean passiveMode, int trigger) {
        final Context context = SdkState.getContext();
        final ConfigurationContainer configuration = SdkState.getConfiguration();
        long time = ts == 0 ? TUUtilityFunctions.getCurrentTimeSecondsRounded(System.currentTimeMillis()) : ts;
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> apps = new ArrayList<>();
        for (ApplicationInfo app : packageManager.getInstalledApplications(0)) {
            // A non-system app is always kept; a system app only when all system apps are included
            // or its package is listed.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 || configuration.includeSystemApps
                    || configuration.systemAppsToInclude.contains(app.packageName)) {
                apps.add(app);
            }
        }
        // Sorts by total bytes sent and received, largest first; the counters are read again on
        // each comparison.
        Collections.sort(apps, (a, b) -> Long.compare(traffic(b.uid), traffic(a.uid)));
        // Maps package names to the row ids already stored for this connection, so an app seen
        // before is updated rather than added a second time.
        Bundle stored = AppDataUsageTable.getUsageByConnection(connectionId);
        // The count is clamped to 0..apps.size(). With 5 apps and 3 to track the top 3 are stored,
        // with -2 none, and with 8 all 5.
        for (ApplicationInfo app : apps.subList(0, Math.min(apps.size(), Math.max(0, configuration.numberOfApplicationsToTrack)))) {
            // The counters are read once more here, so the stored values are the ones at write
            // time. FLAG_SYSTEM gives 1 for a system app and 0 otherwise.
            ContentValues values = AppDataUsageTable.buildUsageValues(time, connectionId, String.valueOf(app.loadLabel(packageManager)),
                    app.packageName, TrafficStats.getUidTxBytes(app.uid), TrafficStats.getUidRxBytes(app.uid),
                    TrafficStats.getUidTxPackets(app.uid), TrafficStats.getUidRxPackets(app.uid), app.uid,
                    (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 ? 0 : 1, passiveMode ? 1 : 0, trigger);
            if (stored.containsKey(app.packageName)) {
                AppDataUsageTable.updateUsageRecord(values, stored.getInt(app.packageName));
            } else {
                DbUtilities.getDatabase().insert(AppDataUsageTable.tableName, null, values);
            }
        }
    }

    private static long traffic(int uid) {
        // Sum of the bytes sent and received by the uid since the device booted.
        return TrafficStats.getUidTxBytes(uid) + TrafficStats.getUidRxBytes(uid);
    }

    /**
     * Ends the open connection and stores the new one (ts in milliseconds). With insertQos the
     * tests, paused while the change is handled, resume and restart for the new connection; the
     * connection tests always include throughput, whatever throughputTest says.
     */
    static void insertConnectionData(ConnectionReport report, long ts, boolean throughputTest, boolean insertQos) {
        // The row takes rounded seconds, while resetAndRestart below gets the original
        // milliseconds.
        ConnectionTable.insertConnection(report, TUUtilityFunctions.getCurrentTimeSecondsRounded(ts));
        // Without insertQos only the row is written and the tests stay as they are.
        if (insertQos) {
            AutomatedCollection.resumeTests();
            AutomatedCollection.resetAndRestart(TNAT_SDK_TEST_TRIGGER_ENUM.ConnectionChange, ts);
        }
    }

    /**
     * Queues a QoS test with the first test plan that fits the network and place: the
     * configuration's dynamic plans before the default one. A throughput test also needs the
     * plan's minimum time since its last test to have passed and its monthly quota to hold the
     * test; a test that does not pass gives its quota back. The test's result comes back as the
     * QoS test broadcast.
     *
     * @param ts when the tests were triggered, in milliseconds
     * @return false when no plan fits
     */
    boolean scheduleQoSTest(final boolean throughputTest, final int trigger, long ts) {
        final Context context = SdkState.getContext();
        // Rounded seconds, used both for the minimum-time check and as the recorded last test
        // time.
        long time = TUUtilityFunctions.getCurrentTimeSecondsRounded(ts);
        List<TTQoSDynamicTestContainer> plans = new ArrayList<>();
        Map<String, List<TTQoSDynamicTestContainer>> map = SdkState.getQosTestMap();
        // Without a plan map only the current container is tried, so no reordering is needed.
        if (map == null) {
            plans.add(ConfigurationContainer.getCurrentContainer());
        } else {
            // The TreeMap orders the groups by key, so plans are tried in key order and, within a
            // group, in list order.
            for (List<TTQoSDynamicTestContainer> sized : new TreeMap<>(map).values()) {
                plans.addAll(sized);
            }
            // The sort is stable and false sorts before true, so plans with the id "default" move
            // to the end and the rest keep their order: [default, a, b] becomes [a, b, default].
            Collections.sort(plans, (a, b) -> Boolean.compare(a.getUniqueId().equals("default"), b.getUniqueId().equals("default")));
        }
        TTQoSDynamicTestContainer chosen = null;
        for (TTQoSDynamicTestContainer plan : plans) {
            // Every test needs the network and location filters to match. && stops early, so a
            // throughput test checks the quota only when the minimum time has passed.
            if (TNAT_SDK_NetworkFilter.matches(context, ConfigurationContainer.parseStringList(plan.getSsidTestFilter()),
                    ConfigurationContainer.parseStringList(plan.getMccmncTestFilter()),
                    ConfigurationContainer.parseStringList(plan.getMccCountryTestFilter()),
                    ConfigurationContainer.parseLocationFilters(plan.getLocationFilter()))
                    && (!throughputTest || (TNAT_SDK_QoSTest_QuotaDeltaFilter.hasMinDeltaElapsed(context, time, plan)
                    && TNAT_SDK_QoSTest_QuotaDeltaFilter.isWithinQuota(context, plan)))) {
                chosen = plan;
                break;
            }
        }
        if (chosen == null) {
            NatLogger.i(TAG, "No QoS test plan fits now, throughput: " + throughputTest);
            return false;
        }
        final TTQoSDynamicTestContainer plan = chosen;
        if (throughputTest) {
            // The time is recorded when the plan is chosen, before the test is queued or run, and
            // only for throughput tests.
            TNAT_SDK_QoSTEST_Preference.setLastTestTime(context, plan.getUniqueId(), time);
        }
        // The connection and the signal are captured now, so the test is tied to the state at
        // scheduling even if the queue runs it later.
        final int connectionId = AutomatedCollection.pickConnectionId();
        final Bundle eventBundle = TUConnectionInformation.getSignalInfoAsBundle(context, SdkState.getWifiManager());
        // True is returned after this call whatever the queue does, so true means a plan was
        // chosen, not that the test ran.
        NetworkQueueController.enqueueIfAllowed(new Runnable() {
            @Override
            public void run() {
                try {
                    // A test without throughput runs only the server response test and never
                    // touches the quota.
                    if (!throughputTest) {
                        TTQoSSDK.runServerResponseTest(plan, connectionId, trigger, eventBundle);
                    } else if (!TTQoSSDK.runThroughputAndServerResponseTest(plan, connectionId, trigger, eventBundle)) {
                        // Called only when the throughput run returns false.
                        TNAT_SDK_QoSTest_QuotaDeltaFilter.consumeTestQuota(context, plan);
                    }
                } catch (TUException e) {
                    NatLogger.e(TAG, "QoS test not run", e);
                }
            }
        }, throughputTest ? NetworkQueueController.throughputTest : NetworkQueueController.serverResponseTest);
        return true;
    }
}
