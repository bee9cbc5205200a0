/*
 * Checks a deployment key against the server and records the outcome in preferences. The
 * non-blocking entry point runs checkToken on its own thread and may broadcast the result locally;
 * checkToken itself blocks on the network. The key is saved before the request, the expiry only on
 * acceptance, and the refused flag after every check.
 */
package com.pritavex.utilities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.dsc.TUUpdaterFactory;
import com.pritavex.utilities.http.HttpResult;
import com.pritavex.utilities.http.uploader.UploaderImpl;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import org.json.JSONObject;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The deployment-key check. The key is posted to the deployment-check server, which answers 200
 * with {"enabled":…, "logging":…, "expires": seconds} for a valid key. Any other answer, or none,
 * is a refusal. The key is stored, a refusal is remembered, and the outcome goes to the SDK as
 * DeploymentSettings, pending only when the key was accepted.
 */
public final class TURegistration {
    private static final String TAG = "TURegistration";

    private TURegistration() {
    }

    /**
     * Checks the key on a thread of its own; with notify, the settings are broadcast on the DK
     * check action.
     */
    public static void isTokenValidNonBlocking(final Application app, final String deploymentKey, boolean inService, boolean collectInBackground, final boolean notify) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeploymentSettings settings = checkToken(app, deploymentKey);
                if (notify) {
                    Intent intent = new Intent(BroadcastConstants.getDkCheckAction());
                    // The extra carries the settings exactly as checkToken built them, so
                    // receivers see pending true only for an accepted key.
                    intent.putExtra(BroadcastConstants.getSettingsExtra(), settings);
                    LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
                }
            }
        }, TAG).start();
    }

    static DeploymentSettings checkToken(Application app, String deploymentKey) {
        // Stored first, so the key is kept even when the request below fails.
        TUConfiguration.setValueFromPreferenceKey(app, TUConfiguration.sharedPreferenceDeploymentKey, deploymentKey);
        String appVersion = null;
        DeploymentSettings settings = null;
        try {
            // Read before the request so a refusal still reports the app version; if this lookup
            // throws, the version stays null.
            appVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            Map<String, String> params = new HashMap<String, String>();
            params.put("key", deploymentKey);
            HttpResult result = new UploaderImpl().fetch(new URL(TUUpdaterFactory.getATuUpdater(app).getLatestDeploymentCheckUrl()), params, app);
            if (result != null && result.getResponseCode() == 200) {
                // A missing enabled, logging or expires field makes the JSON calls throw, which is
                // handled as a refusal.
                JSONObject answer = new JSONObject(new String(result.getBody(), "UTF-8"));
                settings = new DeploymentSettings(app, deploymentKey, appVersion, answer.getBoolean("enabled"), answer.getBoolean("logging"), false, null);
                settings.setPending(true);
                TUConfiguration.setValueFromPreferenceKey(app, TUConfiguration.sharedPreferenceGetDKExpirationTime, String.valueOf(answer.getLong("expires")));
            }
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Deployment key check failed: " + e.getMessage(), e);
            // Also drops settings already built when reading or storing the expiry failed
            // afterwards.
            settings = null;
        }
        // Every refusal, error or non-200 answer ends here: disabled, not logging and not pending.
        if (settings == null) {
            settings = new DeploymentSettings(app, deploymentKey, appVersion, false, false, false, null);
        }
        // Pending is true only for an accepted key, so the stored flag is "false" after acceptance
        // and "true" after any refusal.
        TUConfiguration.setValueFromPreferenceKey(app, TUConfiguration.sharedPreferenceDeploymentKeyExpired, String.valueOf(!settings.getPending()));
        return settings;
    }

    /**
     * Was the last check refused?
     */
    public static boolean getTokenFailedLastAttemptPreference(Context context) {
        return Boolean.parseBoolean(TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceDeploymentKeyExpired));
    }

    /**
     * When the accepted key expires, in seconds since the epoch; 0 when no key was accepted.
     */
    public static long getDeploymentKeyExpirationTimeInSeconds(Context context) {
        String expires = TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceGetDKExpirationTime);
        // A refusal never writes this value, so after one the last accepted expiry is still
        // returned; a stored value that is not a number throws NumberFormatException.
        return expires == null ? 0 : Long.parseLong(expires);
    }
}
