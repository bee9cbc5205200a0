/*
 * Contract every logger implements: log one entry with its code, tag, message and stack trace, and
 * clear, conclude or export the stored logs.
 */
package com.pritavex.utilities.logger;

/**
 * A logger registered with TULog under its reporting name.
 */
public abstract class TULogger {

    public abstract void log(int code, String tag, String message, String stackTrace);

    public abstract void clearLogs(boolean refreshDevInfoAfter);

    public abstract void concludeLogs(boolean forceExport);

    public abstract void concludeLogsBlocking(boolean forceExport);

    public abstract void exportAndClearLogs(boolean exportOnGoodWifi);
}
