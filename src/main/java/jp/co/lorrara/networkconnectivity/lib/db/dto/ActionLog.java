package jp.co.lorrara.networkconnectivity.lib.db.dto;

import android.content.Context;
import android.net.TrafficStats;

import java.io.Serializable;
import java.util.Date;

import jp.co.lorrara.networkconnectivity.lib.ping.PingResult;
import jp.co.lorrara.networkconnectivity.lib.speed.MeasuredData;
import jp.co.lorrara.networkconnectivity.lib.task.DownloadResult;
import jp.co.lorrara.networkconnectivity.lib.task.NetworkTestResult;
import jp.co.lorrara.networkconnectivity.lib.util.ActivityState;
import jp.co.lorrara.networkconnectivity.lib.util.AlarmTaskHolder;
import jp.co.lorrara.networkconnectivity.lib.util.CommonUtils;
import jp.co.lorrara.networkconnectivity.lib.util.NetworkSnapshot;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceHelper;
import jp.co.lorrara.networkconnectivity.lib.util.SignalStrengthResolver;

/**
 * One log row. Every field is a column of the ActionLog layout (ActionLogTable) and a key of the
 * JSON sent to the server (ReflectionJson), so only plain values are held and no field is static.
 */
public final class ActionLog implements Serializable {

    public Integer id;
    public Integer isSend;
    public String sessionId;
    public String appVersion;
    public Integer logType;
    public Integer resultCode;
    public Date logDate;

    public Double latitude, longitude, altitude;
    public Float bearing, speed, accuracy, bearingAccuracy, speedAccuracy;
    public String provider;
    public Date locationDate;
    public Integer locationStatus;

    public Integer networkType, connectionType, rsrp, rsrq, deviceIdleState, powerSaveState, signalLevel;
    public Integer networkMode, whiteListMode, dataSaver, mobileDataState;
    public String cellId, plmn, carrierName, currencyCode;

    public Long pingTime, downloadTime, downloadSize;
    public Integer downloadStatus;
    public String pingErrorCode, downloadErrorCode, redirectUrl;

    public Integer activityType, activityConfidence;
    public Date activityDate;

    public Date speedStartAt, speedEndAt;
    public Double speedValue, speedRunTime, speedJitter, speedRtt, speedPacketLossRate, speedPhase;
    public Long speedSize, speedTime;
    public Integer speedStatus, speedParameterKey;
    public String speedErrorCode, speedApiVer;

    public Long mobileDownBytes, mobileUpBytes, wifiDownBytes, wifiUpBytes;

    public ActionLog() {
    }

    /**
     * holder, activity and measured may be null. Only the first log of a run takes the traffic
     * counted since the previous first log.
     */
    public ActionLog(Context context, SignalStrengthResolver resolver, AlarmTaskHolder holder, NetworkTestResult info,
                     NetworkSnapshot snapshot, ActivityState activity, MeasuredData measured, int resultCode,
                     int logType, boolean isFirst) {
        this.isSend = 0;
        this.sessionId = CommonUtils.getSessionId(context);
        this.appVersion = CommonUtils.getAppVersionName(context);
        this.logType = logType;
        this.resultCode = resultCode;
        this.logDate = new Date();

        if (holder != null) {
            latitude = holder.latitude;
            longitude = holder.longitude;
            altitude = holder.altitude;
            bearing = holder.bearing;
            speed = holder.speed;
            accuracy = holder.accuracy;
            bearingAccuracy = holder.bearingAccuracy;
            speedAccuracy = holder.speedAccuracy;
            provider = holder.provider;
            locationDate = holder.time;
        }
        locationStatus = CommonUtils.getLocationMode(context);

        networkType = snapshot.networkType;
        connectionType = snapshot.connectionType;
        rsrp = snapshot.rsrp;
        rsrq = snapshot.rsrq;
        deviceIdleState = snapshot.deviceIdleState;
        powerSaveState = snapshot.powerSaveState;
        cellId = snapshot.cellId;
        plmn = resolver.getNetworkOperatorCode();
        carrierName = resolver.telephonyManager.getNetworkOperatorName();
        signalLevel = resolver.signalStrength == null ? null : resolver.readSignalLevel();
        networkMode = resolver.getPreferredNetworkType();
        dataSaver = CommonUtils.getDataSaverStatus(context);
        mobileDataState = CommonUtils.getMobileDataState(context);
        currencyCode = CommonUtils.getLocaleCurrencyCode(context);

        PingResult ping = info.pingResult;
        if (ping != null) {
            pingTime = ping.time;
            pingErrorCode = ping.errorCode;
        }
        DownloadResult download = info.downloadResult;
        if (download.statusCode != 0 || download.errorCode != null) {
            downloadTime = download.time;
            downloadSize = download.size;
            downloadStatus = download.statusCode;
            downloadErrorCode = download.errorCode;
        }
        redirectUrl = download.redirectUrl;

        if (activity != null) {
            activityType = activity.activityType;
            activityConfidence = activity.confidence;
            activityDate = activity.activityDate;
        }
        if (measured != null) {
            speedStartAt = measured.startTime;
            speedEndAt = measured.endTime;
            speedValue = measured.speed;
            speedSize = measured.dataSize;
            speedStatus = measured.statusCode;
            speedTime = measured.elapsedMillis;
            speedErrorCode = measured.errorMessage;
            speedRunTime = measured.runSeconds;
        }

        if (isFirst) {
            PreferenceHelper prefs = new PreferenceHelper(context);
            long mobileRx = TrafficStats.getMobileRxBytes();
            long mobileTx = TrafficStats.getMobileTxBytes();
            mobileDownBytes = traffic(prefs, "pref_key_traffic_mobiledown", mobileRx);
            mobileUpBytes = traffic(prefs, "pref_key_traffic_mobileup", mobileTx);
            wifiDownBytes = traffic(prefs, "pref_key_traffic_wifidown", TrafficStats.getTotalRxBytes() - mobileRx);
            wifiUpBytes = traffic(prefs, "pref_key_traffic_wifiup", TrafficStats.getTotalTxBytes() - mobileTx);
        }
    }

    /** Stores the counter; the bytes since the stored one, or null when either is unknown or it was reset. */
    private static Long traffic(PreferenceHelper prefs, String key, long now) {
        long before = prefs.getLong(key);
        prefs.putLong(key, now);
        return (before <= 0 || now < before) ? null : now - before;
    }

    public Integer getId() {
        return id;
    }
}
