/*
 * Writes Wi-Fi scan results to the database on an AsyncTask worker thread. Each Bundle passed to
 * execute is checked in turn, and only those whose Function is ScanResultReceiver are handled.
 * Every ScanResult in such a bundle becomes one inserted row, after which the row count is logged
 * under description.
 */
package com.pritavex.nat.sdk;

import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.List;

/**
 * Stores rows off the calling thread. Each bundle names its job under "Function": for
 * "ScanResultReceiver" each of its "ScanResults" becomes a row of the Wi-Fi visibility table, with
 * the bundle's "TimeStamp" and "Location".
 */
class AsyncInsertTask extends AsyncTask<Bundle, Void, Void> {

    private final String description;

    AsyncInsertTask(String description) {
        this.description = description;
    }

    @Override
    protected Void doInBackground(Bundle... bundles) {
        for (Bundle bundle : bundles) {
            // Bundles with any other Function value, or with none, are skipped without error.
            if ("ScanResultReceiver".equals(bundle.getString("Function"))) {
                List<ScanResult> results = bundle.getParcelableArrayList("ScanResults");
                for (ScanResult result : results) {
                    DbUtilities.getDatabase().insert(WifiVisibilityTable.tableName, null, WifiVisibilityTable.buildWifiValues(
                            bundle.getLong("TimeStamp"), result.BSSID, result.SSID, result.level, result.frequency,
                            bundle.getString("Location"), result.capabilities));
                }
                NatLogger.i("TNAT_AsyncInsertTask", description + ": " + results.size() + " rows");
            }
        }
        return null;
    }
}
