/*
 * Adds two four-argument entry points that both pass to DebugLogger.logThrowable, so log with a
 * Throwable and logException behave the same. Three-argument log calls still reach the inherited
 * DebugLogger method.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.content.Context;

/**
 * The library's logger: DebugLogger under the name most callers use, with the Throwable forms they
 * call. Output is gated by the same preference.
 */
public final class LorraraLogger extends DebugLogger {

    public static void log(Context context, String key, String message, Throwable thr) {
        logThrowable(context, key, message, thr);
    }

    public static void logException(Context context, String key, String message, Throwable thr) {
        logThrowable(context, key, message, thr);
    }
}
