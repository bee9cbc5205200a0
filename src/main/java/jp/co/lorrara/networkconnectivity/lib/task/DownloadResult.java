package jp.co.lorrara.networkconnectivity.lib.task;

/**
 * One download test. errorCode stays null on success; -1xxx codes are failures before the
 * response, -2xxx failures while reading it.
 */
public final class DownloadResult {
    public String errorCode;
    public String errorMessage;
    public String redirectUrl;
    public int statusCode;
    public long size;
    public long time;
}
