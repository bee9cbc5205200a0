/*
 * Gives the collection SDK's tests one starting point and a few probes. fresh() starts the local
 * server and returns every static in SdkState, AutomatedCollection and the connection tracker to a
 * not-started state. behindTheCheck then seeds the preferences and initialises collection,
 * startCollection starts the lifecycle, and stop undoes all of it, so a test calls them in that
 * order. Between these calls, locate and network feed platform events through Robolectric shadows
 * and the main looper, and rows, count and value read the SDK's database directly.
 */
package com.pritavex.nat.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.pritavex.qos.sdk.TTQoSSDK;
import com.pritavex.utilities.PritavexTestSupport;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.connection.ConnectionTracker;
import com.pritavex.utilities.connection.TUConnectivityState;
import com.pritavex.utilities.dsc.UpdateManagerFactory;
import com.pritavex.utilities.logger.TULog;
import com.pritavex.utilities.networkcontrol.NetworkQueueController;
import com.pritavex.utilities.security.TUSecurity;

import java.lang.reflect.Method;

import localserver.LocalServer;

/**
 * What the collection SDK's tests share. The local deployment-key check refuses every key, so the
 * jobs behind it are started behind it: where a check that accepted the key leaves the SDK (the
 * key stored with its expiry ahead, the export times seeded) and with the calls its success path
 * makes (initializeCollection, then startCollectionLifecycle as the configuration refresh after
 * it does).
 */
final class NatTestSupport {

    /**
     * Stored as the deployment-key preference by behindTheCheck.
     */
    static final String KEY = "local-deployment-key";

    static Application app() {
        return (Application) PritavexTestSupport.context();
    }

    /** Starts the local server and gives the SDK a fresh start, with location and Wi-Fi permissions. */
    static LocalServer fresh() throws Exception {
        // The server comes up first, so a later configuration refresh has something to download.
        LocalServer server = PritavexTestSupport.startServer();
        // The database is closed before the references to it are dropped, so no connection from
        // the last test stays open once nothing points at it.
        TNAT_DB_Helper.closeDatabase();
        SdkState.setDbHelper(null);
        SdkState.setDatabase(null);
        SdkState.setApplication(app());
        SdkState.setWifiManager(null);
        SdkState.setTelephonyManager(null);
        SdkState.setUpdateManager(null);
        SdkState.setQosTestMap(null);
        SdkState.setLocationServices(null);
        // Latitude and longitude go back to the default error code, so no earlier test's fix is
        // seen until locate supplies one.
        NatLocationListener.setLastKnownLatitude(TUException.getDefaultErrorCode());
        NatLocationListener.setLastKnownLongitude(TUException.getDefaultErrorCode());
        SdkState.setCache(new ConfigurationContainer());
        SdkState.setLastTime(0);
        SdkState.setPaused(false);
        SdkState.setPassiveEnabled(false);
        SdkState.setAppStarted(false);
        AutomatedCollection.sdkActive = false;
        AutomatedCollection.isInitializedFlag = false;
        TNAT_SDK_BackgroundCheck.setWasInBackground(false);
        // Zeroed fields and TUConnectivityState.None clear the last recorded connection, so one
        // test's network does not carry into the next.
        ConnectionTracker.setLastConnection(0, 0, 0, "", 0, 0, TUConnectivityState.None);
        NetworkQueueController.flushOperationsQueue();
        // Uninitialised so QoS SDK state left by another test class does not reach this one.
        TTQoSSDK.unInitializeSDK();
        // Location, Wi-Fi and phone-state permissions are granted up front, so the collection
        // paths that read them can run.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE);
        return server;
    }

    /** Initialises the SDK behind the check; configured, with the local server's configuration downloaded and applied. */
    static void behindTheCheck(boolean configured) throws Exception {
        Application app = app();
        TUConfiguration.setValueFromPreferenceKey(app, TUConfiguration.sharedPreferenceDeploymentKey, KEY);
        // The expiry is in epoch seconds and lies one day (86400 seconds) from now, so the stored
        // key reads as unexpired for the whole test.
        TUConfiguration.setValueFromPreferenceKey(app, TUConfiguration.sharedPreferenceGetDKExpirationTime,
                String.valueOf(System.currentTimeMillis() / 1000 + 86400));
        InternalPreferences.setLastExportTime(app, System.currentTimeMillis());
        InternalPreferences.setLastExportAttempt(app, System.currentTimeMillis());
        AutomatedCollection.initializeCollection(app);
        if (configured) {
            // The certificate goes in before the refresh, since ExtendedSdkTest shows the signed
            // configuration is not taken in without it; setConfiguration then applies what was
            // downloaded.
            TUSecurity.setCertificate(app, PritavexTestSupport.certificate());
            UpdateManagerFactory.getAnUpdateManager(app).refreshConfiguration(false);
            ConfigurationContainer.setConfiguration(app, false, false, false);
        }
    }

    static void startCollection() throws Exception {
        // Idling runs the main-looper work that the lifecycle start posted before the test goes
        // on.
        AutomatedCollection.startCollectionLifecycle(false);
        idle();
    }

    /** Stops whatever the test left running, and leaves the shared queue and log as other tests expect them. */
    static void stop(LocalServer server) throws Exception {
        AutomatedCollection.fullStop2(false);
        AutomatedCollection.unregisterCollectionReceiver();
        AutomatedCollection.unregisterDbRepairReceiver();
        AutomatedCollection.unregisterArchiveReceiver();
        // Idling after the receivers are unregistered drains work the stop posted, while the
        // server is still up.
        idle();
        server.stop();
        NetworkQueueController.flushOperationsQueue();
        NetworkQueueController.startQueueExecutions();
        TULog.setDbErrorHandler(null);
        // clearLoggers is reached by reflection with access forced, and it is invoked statically
        // with a null target.
        Method clearLoggers = TULog.class.getDeclaredMethod("clearLoggers");
        clearLoggers.setAccessible(true);
        clearLoggers.invoke(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix from the network location provider, which the default balanced priority follows. */
    static void locate(double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // Both wall time and elapsed realtime are set to now, so the fix is fresh by either clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /** The device's network becomes one of that type, as the platform announces it. */
    static void network(int type) throws InterruptedException {
        PritavexTestSupport.activeNetwork(type);
        // The row count is taken before the broadcast, and the wait ends once it grows, so the
        // method returns only after a row has been written for the change.
        int before = rows(ConnectionTable.tableName);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PritavexTestSupport.await("the connection row", () -> rows(ConnectionTable.tableName) > before);
    }

    static int rows(String table) {
        return (int) count("SELECT COUNT(*) FROM " + table);
    }

    static long count(String query) {
        String value = value(query);
        // A query that returns no row gives -1 rather than a parse error; rows narrows the result
        // to int.
        return value == null ? -1 : Long.parseLong(value);
    }

    /** The first column of the query's first row, null when there is none. */
    static String value(String query) {
        // try-with-resources closes the cursor even when the read throws.
        try (Cursor cursor = SdkState.getDatabase().rawQuery(query, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        PritavexTestSupport.await(what, done);
    }
}
