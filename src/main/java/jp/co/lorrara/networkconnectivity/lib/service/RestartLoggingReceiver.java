/*
 * Restarts logging after the app's own package is replaced and, below Lollipop, after boot, and
 * zeroes the stored mobile and Wi-Fi traffic totals on every boot. restartLogging resumes each
 * kind of logging only if its preference shows it was started: the network alarm through
 * rebootLogging and speed logging through startBackgroundSpeedLogging.
 */
package jp.co.lorrara.networkconnectivity.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.co.lorrara.networkconnectivity.lib.NetworkConnectivity;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;
import jp.co.lorrara.networkconnectivity.lib.util.CommonUtils;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;

/**
 * 端末の再起動や、アプリケーションのアップデート時に
 * ログを再度開始させるためのReceiver
 */
public class RestartLoggingReceiver extends BroadcastReceiver {

    private static final String TAG = RestartLoggingReceiver.class.getSimpleName();

    /**
     * ネットワークログを再開させます。
     *
     * @param context コンテキスト
     */
    private static void restartLogging(Context context) {

        if (PreferenceUtil.isStartAlarm(context)) {
            LorraraLogger.log(context, TAG, "STARTLogging was Restarted");
            NetworkConnectivity networkConnectivity = NetworkConnectivity.getInstance(context);
            networkConnectivity.rebootLogging();
        } else {
            LorraraLogger.log(context, TAG, "STARTLogging DO Nothing");
        }

        if (PreferenceUtil.isStartSpeedAlarm(context)) {
            LorraraLogger.log(context, TAG, "STARTSpeedLogging was Restarted");
            NetworkConnectivity networkConnectivity = NetworkConnectivity.getInstance(context);
            networkConnectivity.startBackgroundSpeedLogging();
        } else {
            LorraraLogger.log(context, TAG, "STARTSpeedLogging DO Nothing");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast without an action is ignored.
        if (action != null) {
            LorraraLogger.log(context, TAG, "receive action:" + action);
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                LorraraLogger.log(context, TAG, "receive action:clearTrafficStats");
                // Boot clears the four traffic totals to 0 on every API level, before any restart
                // below.
                PreferenceUtil.setTrafficMobileDown(context, 0L);
                PreferenceUtil.setTrafficMobileUp(context, 0L);
                PreferenceUtil.setTrafficWifiDown(context, 0L);
                PreferenceUtil.setTrafficWifiUp(context, 0L);
            }

            // From API 12 the system sends ACTION_MY_PACKAGE_REPLACED only to the replaced app;
            // older versions send ACTION_PACKAGE_REPLACED for any package, so the data string is
            // compared with package: followed by this app's package name.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                    restartLogging(context);
                }
            }
            else {
                if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    String packageName = intent.getDataString();
                    if (packageName.equals("package:" + context.getPackageName())) {
                        restartLogging(context);
                    }
                }
            }


            // Only below Lollipop does boot also restart logging here; from Lollipop on, boot only
            // clears the counters in this receiver.
            if (!CommonUtils.isLollipopOrHigher()) {
                if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    restartLogging(context);
                }
            }
        }
    }
}
