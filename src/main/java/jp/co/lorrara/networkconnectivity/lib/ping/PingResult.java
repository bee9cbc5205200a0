package jp.co.lorrara.networkconnectivity.lib.ping;

/**
 * One ping: the connect time in milliseconds, and an error code and message when it failed.
 */
public final class PingResult {
    public long time;
    public String errorCode;
    public String errorMessage;
}
