package jp.co.lorrara.networkconnectivity.lib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

import jp.co.lorrara.networkconnectivity.lib.db.DatabaseHelper;
import jp.co.lorrara.networkconnectivity.lib.lifecycle.ForegroundTracker;
import jp.co.lorrara.networkconnectivity.lib.service.AlarmReceiver;
import jp.co.lorrara.networkconnectivity.lib.service.NetworkTestingJobService;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceHelper;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;

/**
 * The library's entry for the app, one per application.
 */
public final class NetworkConnectivity {

    private static NetworkConnectivity instance = null;

    private final Context context;
    private boolean trackersRegistered = false;

    private NetworkConnectivity(Context context) {
        this.context = context;
    }

    public static synchronized NetworkConnectivity getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new NetworkConnectivity(app);
        }
        return instance;
    }

    /**
     * Switches background logging on. A null URL keeps the stored one (or the library's default).
     * The screen-off receiver and the foreground tracker, which start one-shot runs, are
     * registered once.
     */
    public final void startLogging(String serverBaseUrl, String downloadUrl) {
        if (serverBaseUrl != null) {
            PreferenceUtil.setServerBaseUrl(context, serverBaseUrl);
        }
        if (downloadUrl != null) {
            PreferenceUtil.setDownloadUrl(context, downloadUrl);
        }
        PreferenceUtil.setStartAlarm(context, true);
        AlarmReceiver.startBackgroundLogging(context);
        if (!trackersRegistered) {
            trackersRegistered = true;
            context.registerReceiver(new NetworkTestingJobService.ScreenReceiver(), new IntentFilter(Intent.ACTION_SCREEN_OFF));
            ((Application) context).registerActivityLifecycleCallbacks(new ForegroundTracker());
        }
    }

    /** One run at once (the foreground log). */
    public final void startLoggingAtOnce() {
        AlarmReceiver.startAlarmAtOnceWithType(context, 19, 16);
    }

    /** Background logging again after a reboot or an update. */
    public final void rebootLogging() {
        AlarmReceiver.startBackgroundLogging(context);
    }

    /**
     * Switches the speed log on. Its parameters go to the library's tables under the device's
     * country: the speed API's address, both directions measured, and for any network type (9) a
     * download lower limit of 0.5 Mbit/s, at or below which the download test's file is fetched.
     */
    public final void startSpeedLogging(String speedApiUrl) {
        String country = Locale.getDefault().getCountry();
        new PreferenceHelper(context).putString("pref_key_speed_country_ver", country);
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        ContentValues parameter = new ContentValues();
        parameter.put("countryCode", country);
        parameter.put("destNECAddress", speedApiUrl);
        parameter.put("downParameterType", 2);
        parameter.put("upParameterType", 2);
        db.replace("SpeedParameter", null, parameter);
        // measureKey, mode, retryType: the download, its lower-limit retry, the upload
        int[][] conditions = { { 1, 0, 0 }, { 2, 0, 1 }, { 3, 1, 0 } };
        for (int[] condition : conditions) {
            ContentValues detail = new ContentValues();
            detail.put("measureKey", condition[0]);
            detail.put("countryCode", country);
            detail.put("networkType", 9);
            detail.put("mode", condition[1]);
            detail.put("retryType", condition[2]);
            detail.put("lowerLimitSpeed", 0.5);
            detail.put("downloadUrl", PreferenceUtil.getDownloadUrl(context));
            db.replace("SpeedDetailParameter", null, detail);
        }
        PreferenceUtil.setStartSpeedAlarm(context, true);
        startBackgroundSpeedLogging();
    }

    /** The receiver class that the runs' and uploads' result broadcasts are sent to. */
    public final void setOnNetworkConnectivityListener(Class<? extends BroadcastReceiver> listener) {
        PreferenceUtil.setListenerKey(context, listener.getName());
    }

    /** The speed log's alarm. */
    public final void startBackgroundSpeedLogging() {
        AlarmReceiver.startSpeedLogging(context);
    }
}
