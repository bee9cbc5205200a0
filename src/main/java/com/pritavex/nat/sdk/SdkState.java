/*
 * Holds the NAT SDK's process-wide state as static fields with plain getters and setters, shared
 * by the rest of the package. Only the database reference is guarded: getDatabase takes a private
 * lock and reopens it through DbUtilities.initializeDatabases when it is null or closed, which
 * stores the new handle back through setDatabase. Some getters create their value on first use
 * (background timer, background check, Wi-Fi manager), and a few values (traffic byte counts, the
 * Wi-Fi scan receiver) are captured when the class loads. The other fields carry no
 * synchronization, and only statusCode, backgroundTimer and stopped are volatile.
 */
package com.pritavex.nat.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.pritavex.qos.sdk.TTQoSDynamicTestContainer;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TU_PhoneStateListener;
import com.pritavex.utilities.connection.ConnectionReport;
import com.pritavex.utilities.dsc.UpdateManager;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices;

import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * This is a package private class used to house the global state of the NAT SDK.
 */

class SdkState {

    static final String LOG_TAG = "TNATLogs";

    private static SQLiteDatabase database;

    private static WifiManager wifiManager;
    /**
     * Created once at class load with the load time in milliseconds and never replaced, since the
     * field is final.
     */
    private final static BroadcastReceiver wifiScanReceiver = new NatWifiScanListener(System.currentTimeMillis());
    /**
     * Starts as an empty container and is swapped whole by setCache.
     */
    private static ConfigurationContainer cache = new ConfigurationContainer();
    private static boolean running = false;
    private static String cachedValue = "";
    /**
     * The current status of the SDK.
     */
    private static volatile int statusCode = -1;
    /**
     * Gives access to the Google Play location services.
     */
    private static TUGooglePlayLocationServices locationServices = null;
    private static TelephonyManager telephonyManager = null;
    private static TU_PhoneStateListener phoneStateListener = new TU_PhoneStateListener();
    private static Context context = null;
    /**
     * The database manager.
     */
    private static TNAT_DB_Helper dbHelper = null;
    /**
     * -1 marks a count that has not been set yet; setErrorCount replaces it.
     */
    private static int errorCount = -1;
    private static String lastNetworkType = "";
    private static String lastKey = "";
    private static long lastTime = 0;
    private static boolean paused = false;
    /**
     * The Timer used to schedule tasks.
     */
    private static Timer timer = new Timer();
    private static volatile Timer backgroundTimer = new Timer();
    private static boolean enabled = true;
    private static boolean isInitialized = false;
    private static ConnectionReport connectionMonitor = new ConnectionReport();
    /**
     * Both byte totals are snapshots taken when the class loads; TrafficStats returns UNSUPPORTED
     * (-1) on devices without support, and setTxBytes/setRxBytes replace them.
     */
    private static long txBytes = TrafficStats.getTotalTxBytes();
    private static long rxBytes = TrafficStats.getTotalRxBytes();
    private static UpdateManager updateManager = null;
    private static boolean appStarted = false;
    private static Application application = null;
    private static double defaultErrorCode = TUException.getDefaultErrorCode();
    private static boolean active = true;
    private static volatile boolean stopped = false;
    private static TNAT_SDK_BackgroundCheck backgroundCheck = null;
    private static Map<String, List<TTQoSDynamicTestContainer>> qosTestMap = null;
    private static boolean passiveEnabled = false;
    /**
     * Guards only the database field in getDatabase; other accessors do not take it.
     */
    private static final Object lock = new Object();

    static double getDefaultErrorCode() {
        return defaultErrorCode;
    }

    static boolean isStopped() {
        return stopped;
    }

    static UpdateManager getUpdateManager() {
        return updateManager;
    }

    static int getStatusCode() {
        return statusCode;
    }

    static long getTxBytes() {
        return txBytes;
    }

    static long getRxBytes() {
        return rxBytes;
    }

    static TU_PhoneStateListener getPhoneStateListener() {
        return phoneStateListener;
    }

    static ConnectionReport getConnectionMonitor() {
        return connectionMonitor;
    }

    static int getErrorCount() {
        return errorCount;
    }

    static String getLastNetworkType() {
        return lastNetworkType;
    }

    static String getLastKey() {
        return lastKey;
    }

    static long getLastTime() {
        return lastTime;
    }

    static BroadcastReceiver getWifiScanReceiver() {
        return wifiScanReceiver;
    }

    static Timer getTimer() {
        return timer;
    }

    /**
     * Creates a new Timer when the field is null, e.g. after setBackgroundTimer(null), so callers
     * always get a timer to schedule on.
     */
    static Timer getBackgroundTimer() {
        if (backgroundTimer == null)
            backgroundTimer = new Timer();
        return backgroundTimer;
    }

    protected static ConfigurationContainer getConfiguration() {
        return cache;
    }

    static TUGooglePlayLocationServices getLocationServices() {
        return locationServices;
    }

    /**
     * @return The database used by the SDK
     */
    protected static SQLiteDatabase getDatabase() {
        // The same thread re-enters through setDatabase inside initializeDatabases, which is
        // unsynchronized, so holding the lock here does not deadlock.
        synchronized (lock) {
            // A closed or cleared handle is reopened here; DbUtilities.resetDatabases relies on
            // this by nulling the field and then calling getDatabase. initializeDatabases swallows
            // its errors, so the result can still be null.
            if (database == null || !database.isOpen())
                DbUtilities.initializeDatabases();
            return database;
        }
    }

    /**
     * The field is read again after enableWifiManager, so the result depends on that call storing
     * a manager through setWifiManager.
     */
    static WifiManager getWifiManager() {
        if (wifiManager == null)
            AutomatedCollection.enableWifiManager();
        return wifiManager;
    }

    /**
     * @return The singleton reference instance of the database helper class.
     */
    static TNAT_DB_Helper getDbHelper() {
        return dbHelper;
    }

    static String getCachedValue() {
        return cachedValue;
    }

    static boolean isAppStarted() {
        return appStarted;
    }

    static Application getApplication() {
        return application;
    }

    static boolean isActive() {
        return active;
    }

    static void setDefaultErrorCode(double defaultErrorCode) {
        SdkState.defaultErrorCode = defaultErrorCode;
    }

    /**
     * Stores the application and its application context together; a null argument throws on
     * getApplicationContext.
     */
    static void setApplication(Application a) {
        application = a;
        context = a.getApplicationContext();
    }

    static void setWifiManager(WifiManager wifiManager) {
        SdkState.wifiManager = wifiManager;
    }

    /**
     * Setting null makes the next initializeDatabases fetch a helper again through
     * TNAT_DB_Helper.getInstance.
     */
    static void setDbHelper(TNAT_DB_Helper dbHelper) {
        SdkState.dbHelper = dbHelper;
    }

    protected static void setCache(ConfigurationContainer cache) {
        SdkState.cache = cache;
    }

    static void setConnectionMonitor(ConnectionReport connectionMonitor) {
        SdkState.connectionMonitor = connectionMonitor;
    }

    static void setUpdateManager(UpdateManager updateManager) {
        SdkState.updateManager = updateManager;
    }

    static void setLocationServices(TUGooglePlayLocationServices locationServices) {
        SdkState.locationServices = locationServices;
    }

    static void setTimer(Timer timer) {
        SdkState.timer = timer;
    }

    static void setStopped(boolean value) {
        stopped = value;
    }

    /**
     * Built lazily on the first call and reused afterwards.
     */
    static TNAT_SDK_BackgroundCheck getBackgroundCheck() {
        if (backgroundCheck == null)
            backgroundCheck = new TNAT_SDK_BackgroundCheck();
        return backgroundCheck;
    }

    protected static boolean isPaused() {
        return paused;
    }

    static Map<String, List<TTQoSDynamicTestContainer>> getQosTestMap() {
        return qosTestMap;
    }

    protected static boolean isPassiveEnabled() {
        return passiveEnabled;
    }

    static void setStatusCode(int newCode) {
        statusCode = newCode;
    }

    static void setQosTestMap(Map<String, List<TTQoSDynamicTestContainer>> qosMap) {
        qosTestMap = qosMap;
    }

    static void setBackgroundTimer(Timer timer) {
        backgroundTimer = timer;
    }

    protected static void setRunning(boolean newVal) {
        running = newVal;
    }

    static void setLastNetworkType(String networkType) {
        lastNetworkType = networkType;
    }

    /**
     * Not locked, so it can be called from initializeDatabases while getDatabase holds the lock.
     */
    static void setDatabase(SQLiteDatabase aDatabase) {
        database = aDatabase;
    }

    static void setInitialized(boolean newVal) {
        isInitialized = newVal;
    }

    static void setErrorCount(int err) {
        errorCount = err;
    }

    protected static void setContext(Context context) {
        SdkState.context = context;
    }

    static void setLastKey(String lastKey) {
        SdkState.lastKey = lastKey;
    }

    static void setAppStarted(boolean started) {
        appStarted = started;
    }

    static void setCachedValue(String newVal) {
        cachedValue = newVal;
    }

    static void setActive(boolean newVal) {
        active = newVal;
    }

    static void setTxBytes(long tx) {
        txBytes = tx;
    }

    protected static void setPaused(boolean val) {
        paused = val;
    }

    static void setRxBytes(long rx) {
        rxBytes = rx;
    }

    protected static void setPassiveEnabled(boolean val) {
        passiveEnabled = val;
    }

    static void setLastTime(long time) {
        lastTime = time;
    }

    /**
     * Prefers the stored application's context; the value from setContext is used only when no
     * application has been set.
     */
    protected static Context getContext() {
        if (getApplication() == null)
            return context;
        else
            return getApplication().getApplicationContext();
    }

    static TelephonyManager getTelephonyManager() {
        return telephonyManager;
    }

    protected static boolean isInitialized() {
        return isInitialized;
    }

    protected static boolean isRunning() {
        return running;
    }

    static void setTelephonyManager(TelephonyManager telephonyManager) {
        SdkState.telephonyManager = telephonyManager;
    }
}
