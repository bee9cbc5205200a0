package jp.co.lorrara.networkconnectivity.lib.speed;

import java.util.Date;

/**
 * The result of one speed measurement as SpeedMeasurer fills it. statusCode 8 is a completed
 * measurement, 100 an error (errorMessage holds its status).
 */
public final class MeasureResult {
    public int mode;
    public Integer measureKey;
    public String apiVersion;
    public int statusCode;
    public String errorMessage;
    public int resultType;
    public double speed;
    public double runSeconds;
    public double execSeconds;
    public Float phase;
    public Double latency;
    public Double jitter;
    public Double packetLoss;
    public Date startTime;
    public Date endTime;
    public long elapsedMillis;
    public long dataSize;
    public int networkType;
    public int connectionType;
    public int signalLevel;
    public String serverName;
    public String carrierName;
    public Double pingTime;

    public MeasureResult(ParamIndex table) {
    }
}
