/*
 * Supplies the defaults the measurement SDK starts with. These are switches for refresh, dynamic
 * configuration, passive mode and exporting; limits for app data tracking, test spacing and test
 * filters; the location request priority; and the QoS test sizes and timeouts. Fields are
 * package-private statics, and the string values are handed out through small getter methods.
 */
package com.pritavex.nat.sdk;

import com.pritavex.qos.sdk.TTQoSTestLimits;
import com.pritavex.qos.sdk.TTQoSTestSize.TestSize;

import java.util.ArrayList;

/**
 * The built-in defaults, used until the configuration gives other values. Where two names stand
 * for one setting they hold one value, and the QoS test defaults are those of TTQoSTestLimits.
 */
class AppConstants {

    /**
     * Refresh is on by default; its interval below, 86400 seconds, is 24 hours.
     */
    static final boolean DEFAULT_AUTOMATIC_REFRESH_ENABLED = true;
    /**
     * Seconds between configuration refreshes.
     */
    static final long DEFAULT_AUTOMATIC_REFRESH_TIME = 86400;
    static final boolean DEFAULT_DYNAMIC_CONFIGURATION_ENABLED = true;
    /**
     * Passive mode and tests on location change are off until the configuration turns them on.
     */
    static final boolean DEFAULT_PASSIVE_MODE_ENABLED = false;
    static final boolean DEFAULT_QOS_TEST_ON_LOCATION_CHANGE = false;

    static final boolean DEFAULT_EXPORT_ON_CELLULAR = true;
    /**
     * Initialised from the other constant, so changing DEFAULT_EXPORT_ON_CELLULAR changes both
     * names; as compile-time constants, both are inlined into the classes that read them.
     */
    static final boolean DEFAULT_EXPORTING_ON_CELLULAR = DEFAULT_EXPORT_ON_CELLULAR;
    static final boolean DEFAULT_EXPORT_ON_WIFI = true;
    static final boolean DEFAULT_EXPORTING_ON_WIFI = DEFAULT_EXPORT_ON_WIFI;
    static final boolean DEFAULT_EXPORT_ERROR_LOGS_WITH_DATA = true;
    static final boolean DEFAULT_EXPORTING_LOGS_WITH_DATA = DEFAULT_EXPORT_ERROR_LOGS_WITH_DATA;

    static final boolean DEFAULT_COLLECT_APP_DATA_USAGE = false;
    static final boolean DEFAULT_COLLECTING_APP_DATA_USAGE = DEFAULT_COLLECT_APP_DATA_USAGE;
    /**
     * The number of apps to track is 10, though app data usage collection is off by default.
     */
    static final int DEFAULT_NUMBER_OF_APPS_TO_TRACK = 10;
    static final boolean DEFAULT_INCLUDE_SYSTEM_APPS = false;
    /**
     * Starts empty, so no system apps are included by default.
     */
    static final ArrayList<String> DEFAULT_SYSTEM_APPS_TO_INCLUDE = new ArrayList<>();

    /**
     * Seconds that must pass between two tests of a kind; 0 sets no minimum.
     */
    static final long DEFAULT_MIN_PASSIVE_TEST_DELTA = 0;
    static final long DEFAULT_MIN_RESPONSE_TEST_DELTA = 0;
    static final long DEFAULT_MIN_THROUGHPUT_TEST_DELTA = 0;

    /**
     * Empty filters hold no test back.
     */
    static final ArrayList<String> DEFAULT_SSID_TEST_FILTER = new ArrayList<>();
    static final ArrayList<String> DEFAULT_MCCMNC_TEST_FILTER = new ArrayList<>();
    static final ArrayList<String> DEFAULT_MCC_TEST_FILTER = new ArrayList<>();
    /**
     * Refers to the same list object as DEFAULT_MCC_TEST_FILTER, so both names always hold the
     * same entries.
     */
    static final ArrayList<String> DEFAULT_MCC_COUNTRY_TEST_FILTER = DEFAULT_MCC_TEST_FILTER;
    /**
     * Each entry is an array of Double values; the list starts empty.
     */
    static final ArrayList<Double[]> DEFAULT_LOCATION_FILTER = new ArrayList<>();

    /**
     * Balanced power accuracy is the default priority, and defaultLocationType holds the same
     * value under a second name.
     */
    static final TNAT_SDK.TTNATLocationRequestType DEFAULT_LOCATION_REQUEST_TYPE = TNAT_SDK.TTNATLocationRequestType.PRIORITY_BALANCED_POWER_ACCURACY;
    static final TNAT_SDK.TTNATLocationRequestType defaultLocationType = DEFAULT_LOCATION_REQUEST_TYPE;

    static final int DEFAULT_NUMBER_OF_SERVER_RESPONSE_PACKETS = TTQoSTestLimits.defaultServerResponseTestNumberOfPackets;
    static final int DEFAULT_SERVER_RESPONSE_PACKET_SIZE = TTQoSTestLimits.defaultServerResponseTestPacketSize;
    static final int DEFAULT_SERVER_RESPONSE_TIMEOUT = TTQoSTestLimits.defaultServerResponseTestTimeOut;
    static final int DEFAULT_SERVER_RESPONSE_PACKET_DELAY = TTQoSTestLimits.defaultServerResponseTestDelayBetweenPackets;
    static final int DEFAULT_DOWNLOAD_TIMEOUT = TTQoSTestLimits.defaultThroughputTestDownloadTimeOut;
    static final int DEFAULT_UPLOAD_TIMEOUT = TTQoSTestLimits.defaultThroughputTestUploadTimeOut;
    static final TestSize DEFAULT_THROUGHPUT_TEST_SIZE = TTQoSTestLimits.defaultThroughputTestSize;

    /**
     * Returns the same object as DEFAULT_THROUGHPUT_TEST_SIZE.
     */
    static TestSize defaultTestSize() {
        return DEFAULT_THROUGHPUT_TEST_SIZE;
    }

    /**
     * No test containers beyond the default one.
     */
    static String getDefaultDynamicConfiguration() {
        // The string "[]" is an empty JSON array.
        return "[]";
    }

    static String getDefaultDownloadUrl() {
        return "https://qos.vendor.example/download";
    }

    static String getDefaultUploadUrl() {
        return "https://qos.vendor.example/upload";
    }

    /**
     * The host that echoes the server response test's packets.
     */
    static String getDefaultServerResponseUrl() {
        return "qos.vendor.example";
    }

    /**
     * Action and extra names are plain strings, and a sender and its receivers must use the same
     * text for a broadcast to match.
     */
    static String getConfigurationBroadcastAction() {
        return "TNAT: CONFIGURATION_SET";
    }

    static String getConfigurationBroadcastExtra() {
        return "TNAT: HAS_CONFIGURATION";
    }

    static String getArchiveCompleteAction() {
        return "TNAT: ARCHIVE_COMPLETE";
    }

    /**
     * Scales the regular export interval before an export counts as due.
     */
    static long getExportIntervalMultiplier() {
        // A multiplier of 1 leaves the interval unchanged.
        return 1;
    }
}
