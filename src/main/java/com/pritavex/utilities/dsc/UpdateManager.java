/*
 * Fetches, verifies and stores the dynamic configuration, and can repeat that on a timer.
 * refreshConfiguration is the only network path: it picks the URL, checks the body with
 * TUSecurity, writes sections through CPPSharedPreferences and the signature and time through
 * TUConfiguration, then broadcasts. Set the refresh settings before calling startAutomaticRefresh,
 * which reads them only when it creates the timer.
 */
package com.pritavex.utilities.dsc;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.http.ByteProcessing;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;
import com.pritavex.utilities.networkcontrol.NetworkQueueController;
import com.pritavex.utilities.security.TUSecurity;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Downloads the dynamic configuration (DSC): a JSON object of sections ("meta", "tut", "nat", ...)
 * whose signature comes in the "Signature" response header. Only a configuration whose signature
 * checks against the DSC certificate is kept: each section goes to the configuration store under
 * its name, and the signature becomes the last valid one. Every refresh ends with the
 * "TU: Configuration_Refreshed" broadcast. The store is shared by all instances; the refresh timer
 * belongs to one.
 */
public class UpdateManager {
    private static final String TAG = "TUUpdateManager";
    /**
     * Store key of a lookup URL that replaces the built-in one.
     */
    static final String CONFIG_LOOKUP_URL_KEY = "configLookupUrl";
    private static final String LAST_REFRESH_TIME_KEY = "LastDSCRefreshTime";
    private final Context context;
    private final ConfigurationPersistenceProvider cpp;
    /**
     * Guarded by this instance's lock, and non-null exactly while automatic refresh runs.
     */
    private Timer timer = null;
    /**
     * Read only when the timer starts, so a change made later needs a stop and a start to apply.
     */
    private long refreshSeconds = 0;
    private long refreshDelaySeconds = 0;

    UpdateManager(Context context) {
        this.context = context.getApplicationContext();
        this.cpp = new CPPSharedPreferences(this.context);
    }

    /**
     * Downloads the configuration on the calling thread. The flag is the callers' own; every
     * refresh downloads.
     */
    public void refreshConfiguration(boolean isBackground) {
        boolean success = false;
        boolean unchanged = false;
        try {
            String url = cpp.getLatestConfiguration(CONFIG_LOOKUP_URL_KEY);
            // A non-empty stored lookup URL overrides the updater's DSC URL.
            HttpURLConnection connection = (HttpURLConnection) new URL(url.isEmpty() ? TUUpdaterFactory.getATuUpdater(context).getLatestDSCUrl() : url).openConnection();
            // Connect and read each time out after 30 seconds; a timeout throws and ends in the
            // outer catch as a failed download.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            try {
                byte[] body = ByteProcessing.readStream(connection.getInputStream(), -1);
                String signature = connection.getHeaderField("Signature");
                if (connection.getResponseCode() == 200 && TUSecurity.verifySignature(context, body, signature)) {
                    // Compared before the new signature is stored, because storing first would
                    // always report unchanged.
                    unchanged = signature.equals(getLastValidSignature());
                    JSONObject sections = new JSONObject(new String(body, "UTF-8"));
                    for (Iterator<String> it = sections.keys(); it.hasNext(); ) {
                        String type = it.next();
                        // Each top-level value is stored as its text: an object as its JSON, a
                        // string as itself. This method never clears keys, so sections absent from
                        // this download keep their earlier values.
                        cpp.putLatestConfiguration(type, sections.get(type).toString());
                    }
                    // The signature and time are written only after every section, so a failure
                    // inside the loop leaves the previous signature and refresh time in place.
                    TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceSignatureKey, signature);
                    TUConfiguration.setValueFromPreferenceKey(context, LAST_REFRESH_TIME_KEY, String.valueOf(System.currentTimeMillis()));
                    success = true;
                } else {
                    TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Configuration refused: its signature does not check", null);
                }
            } finally {
                // Disconnects on every path, including a thrown read or parse.
                connection.disconnect();
            }
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Configuration download failed: " + e.getMessage(), e);
        }
        // Sent after success, refusal or exception alike, so listeners hear exactly once per call.
        // Both flags stay false unless the configuration was accepted.
        Intent intent = new Intent("TU: Configuration_Refreshed");
        intent.putExtra("TU: DOWNLOAD_DSC_SUCCESS", success);
        intent.putExtra("TU: UNCHANGED_CONFIGURATION", unchanged);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The stored section of that name, "" when there is none.
     */
    public String getConfigurationJSON(String type) {
        return cpp.getLatestConfiguration(type);
    }

    /**
     * Null until a configuration has been accepted.
     */
    public String getLastValidSignature() {
        return TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceSignatureKey);
    }

    /**
     * The time of the last accepted configuration, the epoch when there is none.
     */
    public Date getLastRefreshTime() {
        String time = TUConfiguration.getValueFromPreferenceKey(context, LAST_REFRESH_TIME_KEY);
        // A stored time that is not a number throws NumberFormatException to the caller.
        return new Date(time == null ? 0 : Long.parseLong(time));
    }

    /**
     * The refresh period in seconds; 0 keeps the timer from starting.
     */
    public void setAutomaticRefreshTime(long seconds) {
        refreshSeconds = seconds;
    }

    /**
     * Seconds before the first timed refresh.
     */
    public void setAutomaticRefreshTimeDelay(long seconds) {
        refreshDelaySeconds = seconds;
    }

    /**
     * Queues a refresh on the network queue once per period.
     */
    public synchronized void startAutomaticRefresh() {
        if (timer == null && refreshSeconds > 0) {
            // A daemon timer thread, so it does not by itself keep the VM from exiting.
            timer = new Timer("TUConfigurationRefresh", true);
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread does not download; it hands the refresh to
                    // NetworkQueueController under downloadNewDsc.
                    NetworkQueueController.enqueueIfAllowed(new Runnable() {
                        @Override
                        public void run() {
                            refreshConfiguration(true);
                        }
                    }, NetworkQueueController.downloadNewDsc);
                }
            }, refreshDelaySeconds * 1000, refreshSeconds * 1000);
        }
    }

    public synchronized void stopAutomaticRefresh() {
        if (timer != null) {
            // A cancelled Timer cannot be reused, so the field is cleared and the next start
            // builds a new one.
            timer.cancel();
            timer = null;
        }
    }

    public synchronized boolean isAutomaticRefreshActive() {
        return timer != null;
    }
}
