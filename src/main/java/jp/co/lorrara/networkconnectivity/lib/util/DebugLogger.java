/*
 * Logging entry points for messages, exceptions and throwables, each gated on a debug-output flag
 * kept in the default shared preferences.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.content.Context;

public class DebugLogger {
    public static final String TAG = DebugLogger.class.getSimpleName();

    public static void log(Context context, String key, String message) {

        if (!isDebugLogEnabled(context)) {
            // 出力処理なし
        }
    }

    public static void logException(Context context, String key, String message, Exception e) {

        if (!isDebugLogEnabled(context)) {
            // 出力処理なし
        }
    }

    public static void logThrowable(Context context, String key, String message, Throwable thr) {

        if (!isDebugLogEnabled(context)) {
            // 出力処理なし
        }
    }

    /**
     * False for a null context; otherwise the stored boolean flag, which is false when unset.
     */
    private static boolean isDebugLogEnabled(Context context) {

        return context != null && new PreferenceHelper(context).getBoolean("pref_key_lorrara_debug_log_output", false);
    }
}
