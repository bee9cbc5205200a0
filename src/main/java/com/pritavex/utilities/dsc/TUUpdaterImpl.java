/*
 * Serves runtime settings from one JSON document stored under the key "tut" in a
 * ConfigurationPersistenceProvider, falling back to the constants below. Each public getter calls
 * a typed private reader, which loads and parses the whole stored string on every call and returns
 * a sentinel (null, Integer.MIN_VALUE or an empty string) when the document is empty, lacks the
 * key or can't be read as that type. The getter then maps the sentinel to its default. Nothing is
 * cached, so a newly stored document takes effect on the next call.
 */
package com.pritavex.utilities.dsc;

import android.content.Context;

import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TUUpdaterImpl is a class implementation that provides a interface-like experience
 * for retrieving configurations/configuration values.
 *
 */
public class TUUpdaterImpl implements TUUpdater {

    /**
     * Fallback values, used only when the stored document has no usable entry for the matching
     * key; string settings also fall back when the stored value is an empty string.
     */
    private static final boolean  DEFAULTCHECKIPFLAG             = false;
    private static final String   DEFAULTCHECKIPURL              = "https://reporting-util.vendor.example/checkip.php";
    private static final String   DEFAULTLOGGINGURL              = "https://reporting.vendor.example/upload.php";
    private static final String   DEFAULTEXPORTSERVERURLUrl      = "https://reporting.vendor.example/upload.php";
    private static final String   DEFAULTDEPLOYMNETKEYCHECKURL   = "https://cdn-b.example/tokenCheck.php";
    private static final String   DEFAULTCONFIGLOOKUPURL         = "https://cdn-a.example/config/configlookup";
    private static final String   DEFAULTPOPULATORURL            = "https://thepopulator.vendor.example/rest/augment/";
    private static final String   DEFAULTCONNECTIONREPORTINGURL  = "https://hail-reporting.vendor.example/";
    private static final String   DEFAULTREGISTRATIONURL         = "https://cdn-b.example/register.php";
    private static final boolean  DEFAULTENABLEIDREPORTING       = false;
    private static final boolean  DEFAULTENABLEPOPULATOR         = false;
    private static final boolean  DEFAULTENABLECONNECTIONREPORTING = true;
    private static final String   TAG                            = "TUUpdaterImpl";
    // If this isn't set its set to -2147483648. Any configuration value that needs this default will have a -2147483648 check.
    private long                  DEFAULT_UID_REFRESH_FREQUENCY  = TUConfiguration.getDefaultDeviceIDRefreshFrequency();
    private int                   DEFAULT_DAILY_ERROR_COUNT      = 3;
    /**
     * The value is above Integer.MAX_VALUE, so it needs the long type and the L suffix to compile.
     */
    private long                  DEFAULTMONTHLYQUOTA            = 3000000000L;// 3 GB
    /**
     * The only source of stored settings; this class only reads from it and never writes to it.
     */
    private final ConfigurationPersistenceProvider cpp;

    /**
     * CPPSharedPreferences throws a RuntimeException for a null context, so construction fails
     * early rather than on the first getter call.
     */
    TUUpdaterImpl(Context applicationContext) {
        cpp = new CPPSharedPreferences(applicationContext); //Creates the default implementation of the configuration persistence provider.
    }

    /**
     * Returns a Boolean rather than a boolean so that null can signal "not configured" separately
     * from a stored false.
     */
    private Boolean getLatestConfigurationBooleanWithKey(String key) {
        String latestConfig = cpp.getLatestConfiguration("tut");
        Boolean retVal = null;
        // An empty string is what CPPSharedPreferences returns when nothing has been stored yet,
        // so this is the normal path before any configuration arrives.
        if (latestConfig == null || latestConfig.isEmpty()) {
            return retVal;
        }
        // Malformed JSON, or a value that org.json can't convert to a boolean, lands in the catch;
        // retVal stays null and the caller uses its default.
        try {
            JSONObject jsonObject = new JSONObject(latestConfig);
            if (jsonObject.has(key)) {
                retVal = jsonObject.getBoolean(key);
            }
        } catch (JSONException e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high,
                    TAG,
                    "Problem pulling latest configuration boolean out of raw configuration",
                    e);
        }

        return retVal;
    }

    /**
     * For example, with {"tutMaxDailyErrors":5} stored, getInt yields 5; with the key absent,
     * Integer.MIN_VALUE comes back and getMaxDailyErrors returns 3.
     */
    private int getLatestConfigurationIntWithKey(String key) {
        String latestConfig = cpp.getLatestConfiguration("tut");
        // Integer.MIN_VALUE marks "not configured", so a stored value equal to it can't be told
        // apart from a missing key.
        int retVal = Integer.MIN_VALUE;
        if (latestConfig == null || latestConfig.isEmpty()) {
            return retVal;
        }
        try {
            JSONObject jsonObject = new JSONObject(latestConfig);
            if (jsonObject.has(key)) {
                retVal = jsonObject.getInt(key);
            }
        } catch (JSONException e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high,
                    TAG,
                    "Problem pulling latest configuration long out of raw configuration",
                    e);
        }

        return retVal;
    }

    private long getLatestConfigurationLongWithKey(String key) {
        String latestConfig = cpp.getLatestConfiguration("tut");
        // The sentinel is the int minimum widened to long, and callers compare against
        // Integer.MIN_VALUE. A stored -2147483648 is therefore treated as absent, while smaller
        // long values pass through unchanged.
        long retVal = Integer.MIN_VALUE;
        if (latestConfig == null || latestConfig.isEmpty()) {
            return retVal;
        }
        try {
            JSONObject jsonObject = new JSONObject(latestConfig);
            if (jsonObject.has(key)) {
                retVal = jsonObject.getLong(key);
            }
        } catch (JSONException e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high,
                    TAG,
                    "Problem pulling latest configuration long out of raw configuration",
                    e);
        }

        return retVal;
    }

    /**
     * Empty string is the sentinel here, and getters treat a stored empty string the same as a
     * missing key.
     */
    private String getLatestConfigurationStringWithKey(String key) {
        String latestConfig = cpp.getLatestConfiguration("tut");
        String retVal = "";
        if (latestConfig == null || latestConfig.isEmpty()) {
            return retVal;
        }
        try {
            JSONObject jsonObject = new JSONObject(latestConfig);
            if (jsonObject.has(key)) {
                retVal = jsonObject.getString(key);
            }
        } catch (JSONException e) {
            // This also logs when the key holds a value that getString rejects; retVal keeps the
            // empty string.
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high,
                    TAG,
                    "Problem pulling latest configuration string out of raw configuration, likely caused by no input for this field in the DSC.",
                    e);
        }

        return retVal;
    }

    @Override
    public boolean getLatestCheckIPFlag() {
        Boolean checkIPFlag = getLatestConfigurationBooleanWithKey("tutCheckIP");
        if (checkIPFlag == null) {
            return DEFAULTCHECKIPFLAG;
        } else {
            return checkIPFlag;
        }
    }

    @Override
    public String getLatestCheckIPUrl() {
        // The null check only guards; the private reader returns "" rather than null on every path
        // shown.
        String latestCheckIPUrl = getLatestConfigurationStringWithKey("tutCheckIPUrl");
        if (latestCheckIPUrl == null || latestCheckIPUrl.isEmpty()) {
            return DEFAULTCHECKIPURL;
        } else {
            return latestCheckIPUrl;
        }
    }

    @Override
    public String getLatestConnectionChangeReportingUrl() {
        String latestConnectionChangeReportingUrl = getLatestConfigurationStringWithKey("tutConnectionChangeReportingUrl");
        if (latestConnectionChangeReportingUrl == null || latestConnectionChangeReportingUrl.isEmpty()) {
            return DEFAULTCONNECTIONREPORTINGURL;
        } else {
            return latestConnectionChangeReportingUrl;
        }
    }

    /**
     * Never consults the stored document, so the lookup address can't be changed through stored
     * configuration.
     */
    @Override
    public String getLatestDSCUrl() {
        return DEFAULTCONFIGLOOKUPURL;
    }

    @Override
    public String getLatestDeploymentCheckUrl() {
        String latestDeploymentCheckUrl = getLatestConfigurationStringWithKey("tutDeploymentCheckUrl");
        if (latestDeploymentCheckUrl == null || latestDeploymentCheckUrl.isEmpty()) {
            return DEFAULTDEPLOYMNETKEYCHECKURL;
        } else {
            return latestDeploymentCheckUrl;
        }
    }

    @Override
    public long getLatestDeviceIDRefreshInterval() {
        long deviceIDRefreshFrequency = getLatestConfigurationLongWithKey("tutUIDRefreshFrequency");
        // Compares with the same Integer.MIN_VALUE sentinel used by
        // getLatestConfigurationLongWithKey; if the fallback from TUConfiguration is itself that
        // value, callers see the sentinel passed through.
        if (deviceIDRefreshFrequency == Integer.MIN_VALUE) {
            return DEFAULT_UID_REFRESH_FREQUENCY;
        } else {
            return deviceIDRefreshFrequency;
        }
    }

    @Override
    public boolean getLatestEnablePopulator() {
        // Defaults to false, so the feature stays off until a stored document sets the key to
        // true.
        Boolean enablePopulator = getLatestConfigurationBooleanWithKey("tutEnablePopulator");
        if (enablePopulator == null) {
            return DEFAULTENABLEPOPULATOR;
        } else {
            return enablePopulator;
        }
    }

    @Override
    public String getLatestExportLogServerUrl() {
        String latestExportServerUrl = getLatestConfigurationStringWithKey("tutExportLogServerUrl");
        if (latestExportServerUrl == null || latestExportServerUrl.isEmpty()) {
            return DEFAULTEXPORTSERVERURLUrl;
        } else {
            return latestExportServerUrl;
        }
    }

    @Override
    public boolean getLatestIdReporting() {
        Boolean enableIdReporting = getLatestConfigurationBooleanWithKey("tutIdReporting");
        if (enableIdReporting == null) {
            return DEFAULTENABLEIDREPORTING;
        } else {
            return enableIdReporting;
        }
    }

    @Override
    public String getLatestLogDefaultLoggingUrl() {
        String latestLogDefaultLoggingUrl = getLatestConfigurationStringWithKey("tutLogDefaultLoggingUrl");
        if (latestLogDefaultLoggingUrl == null || latestLogDefaultLoggingUrl.isEmpty()) {
            return DEFAULTLOGGINGURL;
        } else {
            return latestLogDefaultLoggingUrl;
        }
    }

    @Override
    public boolean getLatestOnConnectionChangeReporting() {
        // Defaults to true, so reporting stays on unless the stored document explicitly sets
        // false.
        Boolean latestOnConnectionChangeReporting = getLatestConfigurationBooleanWithKey("tutOnConnectionChangeReporting");
        if (latestOnConnectionChangeReporting == null) {
            return DEFAULTENABLECONNECTIONREPORTING;
        } else {
            return latestOnConnectionChangeReporting;
        }
    }

    @Override
    public boolean getLatestOnConnectionChangeReportingForCellular() {
        // Reads its own key but shares the fallback with the general connection-change flag, so
        // both default to true independently.
        Boolean latestOnConnectionChangeReporting = getLatestConfigurationBooleanWithKey("tutOnConnectionChangeReportingCellular");
        if (latestOnConnectionChangeReporting == null) {
            return DEFAULTENABLECONNECTIONREPORTING;
        } else {
            return latestOnConnectionChangeReporting;
        }
    }

    @Override
    public String getLatestPopulatorUrl() {
        String latestPopulatorUrl = getLatestConfigurationStringWithKey("tutPopulatorUrl");
        if (latestPopulatorUrl == null || latestPopulatorUrl.isEmpty()) {
            return DEFAULTPOPULATORURL;
        } else {
            return latestPopulatorUrl;
        }
    }

    @Override
    public String getLatestRegistrationUrl() {
        String latestRegistrationUrl = getLatestConfigurationStringWithKey("tutRegistrationUrl");
        if (latestRegistrationUrl == null || latestRegistrationUrl.isEmpty()) {
            return DEFAULTREGISTRATIONURL;
        } else {
            return latestRegistrationUrl;
        }
    }

    @Override
    public int getMaxDailyErrors() {
        // A stored 0 or negative number is returned as is; only the sentinel triggers the default.
        int maxDailyErrors = getLatestConfigurationIntWithKey("tutMaxDailyErrors");
        if (maxDailyErrors == Integer.MIN_VALUE) {
            return DEFAULT_DAILY_ERROR_COUNT;
        } else {
            return maxDailyErrors;
        }
    }

    @Override
    public long getMobileMonthlyQuota() {
        // Keyed by "tutMonthlyCellularQuota"; a stored value that can't be read as a long is
        // logged and replaced by the sentinel, which yields the default.
        long latestMobileQuota = getLatestConfigurationLongWithKey("tutMonthlyCellularQuota");
        if (latestMobileQuota == Integer.MIN_VALUE) {
            return DEFAULTMONTHLYQUOTA;
        } else {
            return latestMobileQuota;
        }
    }
}
