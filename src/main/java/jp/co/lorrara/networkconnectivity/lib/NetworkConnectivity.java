package jp.co.lorrara.networkconnectivity.lib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.co.lorrara.networkconnectivity.lib.lifecycle.ForegroundTracker;
import jp.co.lorrara.networkconnectivity.lib.service.AlarmReceiver;
import jp.co.lorrara.networkconnectivity.lib.service.NetworkTestingJobService;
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

    /** The speed log's alarm. */
    public final void startBackgroundSpeedLogging() {
        AlarmReceiver.startSpeedLogging(context);
    }
}
