/*
 * Keeps the SDK's persistent flags, counters, timestamps, the device id and list settings in one
 * private SharedPreferences file, so they outlive the process. A small set of typed helpers does
 * the real reads and writes, and each named accessor pairs one key constant with one of those
 * helpers. Every reader returns a fallback (0, false, null or the caller's default) when the
 * context is null or the read throws, so callers never see an exception. Writers return whether
 * the edit was queued, though several named setters are void and drop that result. List values are
 * stored as JSON array strings and parsed back through ConfigurationContainer.
 */
package com.pritavex.nat.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.pritavex.utilities.logger.TUBaseLogCode;

import java.util.ArrayList;

import org.json.JSONArray;

public class InternalPreferences {

    /**
     * All helpers open this one file with MODE_PRIVATE, so every key below shares one namespace; a
     * key written with one type and read with another makes the typed getter throw, which is
     * caught and turned into the fallback value.
     */
    private static final String PREFERENCE_FILE = "com.Tutela.NAT.SDK";

    // Pending export flag
    private static final String pendingExportKey = "Pending_Export";

    // Last export attempt time
    private static final String lastExportAttemptKey = "Last_Export_Attempt";

    // Last export failed flag
    private static final String lastExportFailedKey = "LAST_EXPORT_FAILED";

    // Flags to detect corner cases in flow
    private static final String firstSuccessExportKey = "FIRST_SUCCESS_EXPORT_AFTER_FAIL";

    // Flags to signal if export is in progress
    private static final String exportInProgressKey = "EXPORT_IN_PROGRESS";

    // Flags to signal if archiving is in progress
    private static final String archivingInProgressKey = "ARCHIVING_IN_PROGRESS";

    // Passive test counter
    private static final String passiveTestCounterKey = "passiveTestCounter";

    // Kill switch flag
    private static final String killSwitchKey = "tut_Kill_Switch_Activated";

    // Error period start time
    private static final String errorPeriodStartTimeKey = "tut_Error_Period_StartTime";

    // Error count in period
    private static final String errorCountInPeriodKey = "tut_Error_Count_In_Period";

    // Location throughput test counter
    private static final String locationThroughputTestCounterKey = "locationThroughputTestCounter";

    // Location server response test counter
    private static final String locationServerResponseTestCounterKey = "locationServerResponseTestCounter";

    // Device id string
    private static final String deviceIdKey = "DEVICE_ID_PREFERENCE";

    // Last DK check time
    private static final String dkCheckTimeKey = "LAST_DK_CHECK_TIME_PREFERENCE";

    // Database failure
    private static final String dbFailureKey = "tut:DB_FAILURE_PREFERENCE";

    // Database cleanup pending
    private static final String dbCleanupPendingKey = "tut:DB_CLEANUP_PENDING_PREFERENCE";

    // Last export time
    private static final String lastExportTimeKey = "Last_Export_Time";

    /**
     * Log tag used by every error message in this class.
     */
    static String TAG = "TNAT_INTERNAL_Pref";

    /**
     * Writes the count and reads it straight back; apply() updates the in-memory map at once, so
     * the read sees the new value even before the disk write finishes, and with a null context
     * both steps no-op and 0 is returned.
     */
    static int setErrorCountInPeriod(Context context, int errCount) {
        setIntPreference(context, errorCountInPeriodKey, errCount);
        return getErrorCountInPeriod(context);
    }

    /**
     * Missing key, null context and read errors all give 0, so callers cannot tell "never set"
     * from a stored 0.
     */
    private static long getLongPreference(Context context, String preferenceName) {
        long preferenceValue = 0;
        if (context != null)
            try {
                SharedPreferences sp = context.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
                preferenceValue = sp.getLong(preferenceName, 0);
            } catch (Exception e) {
                var message = "Error getting the " + preferenceName + " preference";
                NatLogger.logError(TUBaseLogCode.WARNING.low, TAG, message, e);
            }
        return preferenceValue;
    }

    /**
     * The passive counter is stored as a long, so it must only be read through
     * getPassiveTestCounter (getLong), not an int reader.
     */
    static boolean setPassiveTestCounter(Context context, long value) {
        return setLongPreference(context, getPassiveCounterKey(), value);
    }

    /**
     * True means the edit was handed to apply(), which writes to disk asynchronously; it does not
     * confirm the disk write, and a null context returns false without logging.
     */
    static boolean setIntPreference(Context context, String preferenceName, int value) {
        var success = false;
        if (context != null)
            try {
                SharedPreferences sp = context.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(preferenceName, value);
                editor.apply();
                success = true;
            } catch (Exception e) {
                var message = "Error setting the " + preferenceName + " Preference with: " + value;
                NatLogger.logError(TUBaseLogCode.WARNING.low, TAG, message, e);
            }
        return success;
    }

    /**
     * Same pattern as setIntPreference but stores a long, used for times and the passive counter.
     */
    static boolean setLongPreference(Context context, String preferenceName, long value) {
        var success = false;
        if (context != null)
            try {
                SharedPreferences sp = context.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong(preferenceName, value);
                editor.apply();
                success = true;
            } catch (Exception e) {
                var message = "Error setting the " + preferenceName + " Preference with: " + value;
                NatLogger.logError(TUBaseLogCode.WARNING.low, TAG, message, e);
            }
        return success;
    }

    /**
     * SharedPreferences treats putString with a null value as removing the key, so
     * setDeviceId(context, null) clears the stored id and getDeviceId then returns null again.
     */
    static boolean setStringPreference(Context context, String preferenceName, String value) {
        var success = false;
        if (context != null)
            try {
                SharedPreferences sp = context.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(preferenceName, value);
                editor.apply();
                success = true;
            } catch (Exception e) {
                var message = "Error setting the " + preferenceName + " Preference with: " + value;
                NatLogger.logError(TAG, message, e);
            }
        return success;
    }

    /**
     * The list is saved as one JSON array string, e.g. ["a","b"], which getStringListPreference
     * parses back.
     */
    static boolean setStringListPreference(Context context, String preferenceName, ArrayList<String> values) {
        var success = false;
        if (context != null) {
            String valJson = new JSONArray(values).toString();
            try {
                SharedPreferences sp = context.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(preferenceName, valJson);
                editor.apply();
                success = true;
            } catch (Exception e) {
                var message = "Error setting the " + preferenceName + " Preference with: " + values;
                NatLogger.logError(TAG, message, e);
            }
        }
        return success;
    }

    /**
     * Backing writer for every flag accessor below (pending export, in progress, kill switch,
     * failures).
     */
    static boolean setBooleanPreference(Context context, String preferenceName, boolean value) {
        var success = false;
        if (context != null)
            try {
                SharedPreferences sp = context.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(preferenceName, value);
                editor.apply();
                success = true;
            } catch (Exception e) {
                var message = "Error setting the " + preferenceName + " Preference with: " + value;
                NatLogger.logError(TUBaseLogCode.WARNING.low, TAG, message, e);
            }
        return success;
    }

    /**
     * The private key getters only return the constants; the keys without a getter are used
     * directly.
     */
    private static String getPassiveCounterKey() {
        return passiveTestCounterKey;
    }

    private static String getLastExportTimeKey() {
        return lastExportTimeKey;
    }

    private static String getDkCheckTimeKey() {
        return dkCheckTimeKey;
    }

    private static String getPendingExportKey() {
        return pendingExportKey;
    }

    private static String getLastExportAttemptKey() {
        return lastExportAttemptKey;
    }

    private static String getExportInProgressKey() {
        return exportInProgressKey;
    }

    private static String getArchivingInProgressKey() {
        return archivingInProgressKey;
    }

    private static String getPreferenceFileName() {
        return PREFERENCE_FILE;
    }

    /**
     * Like getLongPreference, a missing key, null context or error all yield 0.
     */
    private static int getIntPreference(Context context, String preferenceName) {
        int preferenceValue = 0;
        if (context != null)
            try {
                SharedPreferences sp = context.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
                preferenceValue = sp.getInt(preferenceName, 0);
            } catch (Exception e) {
                var message = "Error getting the " + preferenceName + " preference";
                NatLogger.logError(TUBaseLogCode.WARNING.low, TAG, message, e);
            }
        return preferenceValue;
    }

    /**
     * The caller's default is used in three cases: null context, missing key, and any exception,
     * e.g. a key stored as a long read here gives defaultValue.
     */
    static int getIntPreferenceWithDefault(Context context, String preferenceName, int defaultValue) {
        int preferenceValue = defaultValue;
        if (context != null) {
            try {
                SharedPreferences sp = context.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
                preferenceValue = sp.getInt(preferenceName, defaultValue);
            } catch (Exception e) {
                var message = "Error getting the " + preferenceName + " preference";
                NatLogger.logError(TAG, message, e);
            }
        }
        return preferenceValue;
    }

    static long getLongPreferenceWithDefault(Context context, String preferenceName, long defaultValue) {
        long preferenceValue = defaultValue;
        if (context != null) {
            try {
                SharedPreferences sp = context.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
                preferenceValue = sp.getLong(preferenceName, defaultValue);
            } catch (Exception e) {
                var message = "Error getting the " + preferenceName + " preference";
                NatLogger.logError(TAG, message, e);
            }
        }
        return preferenceValue;
    }

    /**
     * A null default is allowed and is what getDeviceId passes, so an unset id comes back as null.
     */
    static String getStringPreferenceWithDefault(Context context, String preferenceName, String defaultValue) {
        String preferenceValue = defaultValue;
        if (context != null) {
            try {
                SharedPreferences sp = context.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
                preferenceValue = sp.getString(preferenceName, defaultValue);
            } catch (Exception e) {
                var message = "Error getting the " + preferenceName + " preference. " + defaultValue
                        + " will be used as the supplied default instead.";
                NatLogger.logError(TAG, message, e);
            }
        }
        return preferenceValue;
    }

    /**
     * Void wrapper; a failed write is only logged by setIntPreference.
     */
    static void setLocationThroughputTestCounter(Context context, int counter) {
        setIntPreference(context, locationThroughputTestCounterKey, counter);
    }

    static boolean setLastExportTime(Context context, long value) {
        return setLongPreference(context, getLastExportTimeKey(), value);
    }

    /**
     * Unlike the private getBooleanPreference, the fallback here is chosen by the caller.
     */
    static boolean getBooleanPreferenceWithDefault(Context context, String preferenceName, boolean defaultValue) {
        boolean preferenceValue = defaultValue;
        if (context != null) {
            try {
                SharedPreferences sp = context.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
                preferenceValue = sp.getBoolean(preferenceName, defaultValue);
            } catch (Exception e) {
                var message = "Error getting the " + preferenceName + " preference";
                NatLogger.logError(TAG, message, e);
            }
        }
        return preferenceValue;
    }

    /**
     * Each Double[] becomes a nested JSON array of its first four entries; entries beyond index 3
     * are dropped, and a shorter array throws inside the try, so nothing is written and false is
     * returned.
     */
    static boolean setDoubleListPreference(Context context, String preferenceName, ArrayList<Double[]> values) {

        boolean success = false;

        // Returns false before touching the list, so a null context never writes.
        if (context == null)
            return success;

        try {
            JSONArray arr = new JSONArray();
            // An empty list skips both branches and is stored as "[]"; a null list throws on
            // size() inside the try and returns false.
            if (values.size() != 0)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) { // 19
                    // From API 19 the collection constructor is tried first, and its first element
                    // is checked to see how the Double[] was converted.
                    arr = new JSONArray(values);
                    Object obj = arr.get(0);
                    // If the first element's string form contains "Double", the arrays were kept
                    // as Java objects rather than nested JSON arrays, so the whole array is
                    // rebuilt by hand with four numbers per entry.
                    if (String.valueOf(obj).contains("Double")) {
                        arr = new JSONArray();
                        for (Double[] pair : values) {
                            var filter = new JSONArray();
                            filter.put(pair[0]);
                            filter.put(pair[1]);
                            filter.put(pair[2]);
                            filter.put(pair[3]);
                            arr.put(filter);
                        }
                    }
                } else {
                    // Below API 19 the manual build is always used.
                    arr = new JSONArray();
                    for (Double[] pair : values) {
                        var filter = new JSONArray();
                        filter.put(pair[0]);
                        filter.put(pair[1]);
                        filter.put(pair[2]);
                        filter.put(pair[3]);
                        arr.put(filter);
                    }
                }
            String valJson = arr.toString();
            SharedPreferences sp = context.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(preferenceName, valJson);
            editor.apply();
            success = true;
        } catch (Exception e) {
            var message = "Error setting the " + preferenceName + " Preference with: " + values;
            NatLogger.logError(TAG, message, e);
        }
        return success;
    }

    /**
     * Returns the stored list, or the given default when the key is missing, the context is null
     * or parsing fails.
     */
    static ArrayList<String> getStringListPreference(Context context, String preferenceName,
                                                     ArrayList<String> defaultValue) {
        if (context != null) {
            try {
                // The default is turned into JSON so a missing key goes through the same parse
                // path and still yields a freshly parsed list.
                String defaultValueJson = new JSONArray(defaultValue).toString();
                SharedPreferences sp = context.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
                var arrayString = sp.getString(preferenceName, defaultValueJson);
                var array = new JSONArray(arrayString);
                // defaultValue is only replaced after the parse succeeds, so an exception returns
                // the caller's original list.
                defaultValue = ConfigurationContainer.parseStringList(array);
            } catch (Exception e) {
                var message = "Error getting the " + preferenceName + " preference";
                NatLogger.logError(TAG, message, e);
            }
        }
        return defaultValue;
    }

    static void setLocationServerResponseTestCounter(Context context, int counter) {
        setIntPreference(context, locationServerResponseTestCounterKey, counter);
    }

    static boolean setDkCheckTime(Context context, long value) {
        return setLongPreference(context, getDkCheckTimeKey(), value);
    }

    /**
     * False is the fallback for every is... accessor, so an unset flag reads as off.
     */
    private static boolean getBooleanPreference(Context context, String preferenceName) {
        var preferenceValue = false;
        if (context != null) {
            try {
                SharedPreferences sp = context.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
                preferenceValue = sp.getBoolean(preferenceName, false);
            } catch (Exception e) {
                var message = "Error getting the " + preferenceName + " preference";
                NatLogger.logError(TAG, message, e);
            }
        }
        return preferenceValue;
    }

    static boolean setPendingExport(Context context, boolean value) {
        return setBooleanPreference(context, getPendingExportKey(), value);
    }

    /**
     * Mirror of setDoubleListPreference: reads the JSON string and hands it to
     * parseLocationFilters, falling back to the given list on any failure.
     */
    static ArrayList<Double[]> getDoubleListPreference(Context context, String preferenceName,
                                                       ArrayList<Double[]> defaultValue) {

        if (context != null) {
            try {
                String defaultValueJson = new JSONArray(defaultValue).toString();
                SharedPreferences sp = context.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
                var arrayString = sp.getString(preferenceName, defaultValueJson);
                var array = new JSONArray(arrayString);
                defaultValue = ConfigurationContainer.parseLocationFilters(array);
            } catch (Exception e) {
                var message = "Error getting the " + preferenceName + " preference";
                NatLogger.logError(TAG, message, e);
            }
        }
        return defaultValue;
    }

    static boolean setLastExportAttempt(Context context, long value) {
        return setLongPreference(context, getLastExportAttemptKey(), value);
    }

    static boolean setDeviceId(Context context, String value) {
        return setStringPreference(context, deviceIdKey, value);
    }

    /**
     * Export and archiving in-progress flags persist across restarts, so a process that dies
     * mid-run leaves them true until something clears them.
     */
    static boolean setExportInProgress(Context context, boolean value) {
        return setBooleanPreference(context, getExportInProgressKey(), value);
    }

    static long getPassiveTestCounter(Context context) {
        return getLongPreference(context, getPassiveCounterKey());
    }

    static boolean setArchivingInProgress(Context context, boolean value) {
        return setBooleanPreference(context, getArchivingInProgressKey(), value);
    }

    static void setErrorPeriodStartTime(Context context, long timestamp) {
        setLongPreference(context, errorPeriodStartTimeKey, timestamp);
    }

    /**
     * Reads 0 when no export time has been recorded.
     */
    static long getLastExportTime(Context context) {
        return getLongPreference(context, getLastExportTimeKey());
    }

    static void setKillSwitchActivated(Context context, boolean killSwitch) {
        setBooleanPreference(context, killSwitchKey, killSwitch);
    }

    static long getDkCheckTime(Context context) {
        return getLongPreference(context, getDkCheckTimeKey());
    }

    static void setDbFailureFlag(Context context, boolean dbFailure) {
        setBooleanPreference(context, dbFailureKey, dbFailure);
    }

    static void setLastExportFailed(Context context, boolean lastExportFailed) {
        setBooleanPreference(context, lastExportFailedKey, lastExportFailed);
    }

    static boolean isPendingExport(Context context) {
        return getBooleanPreference(context, getPendingExportKey());
    }

    static long getLastExportAttemptTime(Context context) {
        return getLongPreference(context, getLastExportAttemptKey());
    }

    static void setFirstSuccessExportAfterFail(Context context, boolean success) {
        setBooleanPreference(context, firstSuccessExportKey, success);
    }

    static void setDbCleanupPending(Context context, boolean cleanupPending) {
        setBooleanPreference(context, dbCleanupPendingKey, cleanupPending);
    }

    static boolean isExportInProgress(Context context) {
        return getBooleanPreference(context, getExportInProgressKey());
    }

    static boolean isArchivingInProgress(Context context) {
        return getBooleanPreference(context, getArchivingInProgressKey());
    }

    static int getErrorCountInPeriod(Context context) {
        return getIntPreference(context, errorCountInPeriodKey);
    }

    static long getErrorPeriodStartTime(Context context) {
        return getLongPreference(context, errorPeriodStartTimeKey);
    }

    static boolean isKillSwitchActivated(Context context) {
        return getBooleanPreference(context, killSwitchKey);
    }

    static boolean isDbFailure(Context context) {
        return getBooleanPreference(context, dbFailureKey);
    }

    static int getLocationThroughputTestCounter(Context context) {
        return getIntPreference(context, locationThroughputTestCounterKey);
    }

    static int getLocationServerResponseTestCounter(Context context) {
        return getIntPreference(context, locationServerResponseTestCounterKey);
    }

    /**
     * Null when no id has been stored or the read fails.
     */
    static String getDeviceId(Context context) {
        return getStringPreferenceWithDefault(context, deviceIdKey, null);
    }

    static boolean isLastExportFailed(Context context) {
        return getBooleanPreference(context, lastExportFailedKey);
    }

    static boolean isFirstSuccessExportAfterFail(Context context) {
        return getBooleanPreference(context, firstSuccessExportKey);
    }

    static boolean isDbCleanupPending(Context context) {
        return getBooleanPreference(context, dbCleanupPendingKey);
    }
}
