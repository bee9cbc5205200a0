/*
 * Holds the download and ping results of one network test. The no-argument constructor sets a new
 * DownloadResult and leaves pingResult null.
 */
package jp.co.lorrara.networkconnectivity.lib.task;

import jp.co.lorrara.networkconnectivity.lib.ping.PingResult;

/**
 * The results of one network test. A log written without a test gets an empty download result.
 */
public final class NetworkTestResult {
    public DownloadResult downloadResult;
    public PingResult pingResult;

    public NetworkTestResult() {
        this.downloadResult = new DownloadResult();
    }

    /**
     * Stores both results as given, so either may be null.
     */
    public NetworkTestResult(DownloadResult downloadResult, PingResult pingResult) {
        this.downloadResult = downloadResult;
        this.pingResult = pingResult;
    }
}
