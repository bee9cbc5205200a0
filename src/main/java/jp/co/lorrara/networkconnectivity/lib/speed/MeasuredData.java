package jp.co.lorrara.networkconnectivity.lib.speed;

import java.util.Date;

/**
 * The part of a speed result that goes into the action log.
 */
public final class MeasuredData {
    public Date startTime;
    public Date endTime;
    public double speed;
    public long dataSize;
    public int networkType;
    public String serverName;
    public Double pingTime;
    public long elapsedMillis;
    public String errorMessage;
    public int statusCode;
    public int connectionType;
    public double runSeconds;
    public int signalLevel;
    public String carrierName;
}
