/*
 * Turns one Wi-Fi observation into a ContentValues row for the Wi-Fi visibility table, using the
 * private column names declared here.
 */
package com.pritavex.nat.sdk;

import android.content.ContentValues;

class WifiVisibilityTable {
    static final String tableName = Constants.wifiVisibilityTableName;
    static final String TAG       = "TNAT_DBTABLE_WifiVisibility";
    private static final String columnTimestamp       = "TIMESTAMP";
    private static final String columnBssid           = "BSSID";
    private static final String columnSsid            = "SSID";
    private static final String columnRssi            = "RSSI";
    private static final String columnFrequency       = "FREQUENCY";
    private static final String columnLocation        = "LOCATION";
    private static final String columnCapabilities    = "CAPABILITIES";

    /**
     * Each argument goes into its same-named column. The timestamp is stored as a long, RSSI and
     * frequency as integers, and the rest as strings, with a null string stored as null.
     */
    static ContentValues buildWifiValues(long timestamp, String bssid, String ssid, int rssi,
            int frequency, String location, String capabilities) {
        ContentValues values = new ContentValues();
        values.put(columnTimestamp,     timestamp);
        values.put(columnBssid,         bssid);
        values.put(columnSsid,          ssid);
        values.put(columnRssi,          rssi);
        values.put(columnFrequency,     frequency);
        values.put(columnLocation,      location);
        values.put(columnCapabilities,  capabilities);
        return values;
    }
}
