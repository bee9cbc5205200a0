/*
 * Sends the SDK's messages, each with a level code, to one shared logger that can be set or
 * removed at any time. All the named methods funnel into log, which prefixes the seconds since
 * setSessionStartTime and adds the exception's stack trace as text. Several methods are aliases
 * for the same level.
 */
package com.pritavex.nat.sdk;

import android.util.Log;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULogger;

/**
 * The SDK's log. Messages go to the logger the SDK sets up ("TNATLogs"); until one is set they
 * are dropped. Each message carries the seconds since the SDK's session started. Logging never
 * throws.
 */
final class NatLogger {

    /**
     * volatile so a logger set on one thread is seen by the others.
     */
    private static volatile TULogger logger = null;
    /**
     * Until it is set this is 0, so the prefix counts seconds since the epoch.
     */
    private static volatile long sessionStartTime = 0;

    /**
     * Only static methods are used; no instance is made.
     */
    private NatLogger() {
    }

    static void setLogger(TULogger newLogger) {
        logger = newLogger;
    }

    static void resetLogger() {
        logger = null;
    }

    static void setSessionStartTime(long timeMillis) {
        sessionStartTime = timeMillis;
    }

    static void d(String tag, String message) {
        log(TUBaseLogCode.DEBUG.low, tag, message, null);
    }

    static void i(String tag, String message) {
        log(TUBaseLogCode.INFO.low, tag, message, null);
    }

    static void logInfo(String tag, String message) {
        log(TUBaseLogCode.INFO.low, tag, message, null);
    }

    static void w(String tag, String message) {
        log(TUBaseLogCode.WARNING.low, tag, message, null);
    }

    static void e(String tag, String message, Exception e) {
        log(TUBaseLogCode.ERROR.low, tag, message, e);
    }

    static void error(String tag, String message, Exception e) {
        log(TUBaseLogCode.ERROR.low, tag, message, e);
    }

    static void logError(String tag, String message, Exception e) {
        log(TUBaseLogCode.ERROR.low, tag, message, e);
    }

    static void logException(String tag, String message, Exception e) {
        log(TUBaseLogCode.ERROR.low, tag, message, e);
    }

    /**
     * A failure that should not happen at all.
     */
    static void wtf(String tag, String message, Exception e) {
        log(TUBaseLogCode.ERROR.high, tag, message, e);
    }

    static void errorDetail(String tag, String message, String detail) {
        log(TUBaseLogCode.ERROR.low, tag, message + " " + detail, null);
    }

    /**
     * These take the level code directly instead of a fixed level.
     */
    static void logError(int code, String tag, String message, Exception e) {
        log(code, tag, message, e);
    }

    static void logErrorWithCode(int code, String tag, String message, Exception e) {
        log(code, tag, message, e);
    }

    static void logExceptionAtLevel(int code, String tag, String message, Exception e) {
        log(code, tag, message, e);
    }

    private static void log(int code, String tag, String message, Exception e) {
        try {
            // Read once into a local, so a resetLogger between the check and the call can't lead
            // to a call on null.
            TULogger current = logger;
            if (current != null) {
                // Integer division truncates: a start at 1000 ms and a message at 61500 ms gives
                // 60, so the prefix reads [+60s].
                long seconds = (System.currentTimeMillis() - sessionStartTime) / 1000;
                current.log(code, tag, "[+" + seconds + "s] " + message, e == null ? null : Log.getStackTraceString(e));
            }
        } catch (Exception ignored) {
            // the log must never break the SDK
        }
    }
}
