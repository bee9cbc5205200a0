/*
 * Holds the registered cell's signal readings: general dbm, asuLevel and level, then CDMA values,
 * EV-DO values, and rsrp, rsrq and rssnr. Each defaults to Integer.MAX_VALUE, so a reader compares
 * against it before using a value.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

/**
 * The signal of the registered cell. Integer.MAX_VALUE marks a value that was not read.
 */
public final class SignalData {
    public int dbm = Integer.MAX_VALUE;
    public int asuLevel = Integer.MAX_VALUE;
    public int level = Integer.MAX_VALUE;
    public int cdmaDbm = Integer.MAX_VALUE;
    public int cdmaEcio = Integer.MAX_VALUE;
    public int cdmaLevel = Integer.MAX_VALUE;
    public int evdoDbm = Integer.MAX_VALUE;
    public int evdoEcio = Integer.MAX_VALUE;
    public int evdoLevel = Integer.MAX_VALUE;
    public int evdoSnr = Integer.MAX_VALUE;
    public int rsrp = Integer.MAX_VALUE;
    public int rsrq = Integer.MAX_VALUE;
    public int rssnr = Integer.MAX_VALUE;
}
