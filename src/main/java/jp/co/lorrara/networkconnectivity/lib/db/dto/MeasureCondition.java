/*
 * Holds one set of network measurement parameters, filled either field by field after the default
 * constructor or from the current row of a cursor whose column names match the field names.
 * columnNames lists the same 31 names in the order the cursor constructor reads them. The fields
 * are boxed types, so a NULL column stays null instead of becoming zero. formatElapsedTimes packs
 * the last eight Float fields into one comma-separated string, and only when every one of them is
 * present.
 */
package jp.co.lorrara.networkconnectivity.lib.db.dto;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.Locale;

public final class MeasureCondition {
    /**
     * Kept in step with the cursor constructor: a new column needs both an entry here and a read
     * below.
     */
    public final static String[] columnNames = new String[]{"measureKey", "countryCode", "networkType", "retryType", "mode", "upperLimitSpeed", "lowerLimitSpeed", "packetSendInterval", "initPacketSize", "packetSize", "packetAddSize", "trainInterval", "estimateTime", "estimateInterval", "estimateCnt", "tcpPort", "udpPort", "downloadUrl", "upperLimitRetryRate", "lowerLimitRetryRate", "pageEstimateCnt", "pageUpperLimitRetryRate", "pageLowerLimitRetryRate", "minAveElapsedTime", "maxAveElapsedTime","bottomElapsedTime", "tcpOverHead","thresholdRetioMin", "thresholdRetioMax", "pctNextRetio", "packetLossPctRetio"};

    public Integer measureKey;      //パラメータセット管理キー
    private String countryCode;      //国コード
    public Integer networkType;     //ネットワーク検知結果
    public Integer retryType;       //再送再開種別
    public Integer mode;            //測定方式
    private String upperLimitSpeed;  //測定終了速度上限スピード
    public String lowerLimitSpeed;  //測定終了速度下限スピード
    private String packetSendInterval;//パケットを送るインターバル
    private Integer initPacketSize; //最初に送るパケットのサイズ
    private Integer packetSize; //2回目以降に送るパケットのサイズ
    private Integer packetAddSize; //2回目以降に送るパケットにさらにプラスするパケットサイズ
    private String trainInterval;            //トレインの間隔
    private Integer estimateTime;           //測定時間上限
    private Integer estimateInterval;       //測定間隔
    private Integer estimateCnt;            //測定回数
    private Integer tcpPort;                //TCP接続に利用するポート番号
    private Integer udpPort;                //UDPポート番号
    public String downloadUrl;              //DL URL
    private Double upperLimitRetryRate;      //再送率上限
    private Double lowerLimitRetryRate;      //再送率下限
    private Integer pageEstimateCnt;        //ページ測定回数
    private Double pageUpperLimitRetryRate;  //ページ測定時の再送率上限
    private Double pageLowerLimitRetryRate;  //ページ測定時の再送率下限
    public Float minAveElapsedTime;           //平均経過時間下限
    public Float maxAveElapsedTime;           //平均経過時間上限
    public Float bottomElapsedTime;           //経過時間下限
    public Float tcpOverHead;                 //TCPオーバーヘッド
    public Float thresholdRetioMin;           //閾値比率下限
    public Float thresholdRetioMax;           //閾値比率上限
    public Float pctNextRetio;                //次判定比率
    public Float packetLossPctRetio;          //パケロス率判定閾値

    /**
     * Neither constructor sets these two, so after either one decimalValue is null and rank is 0
     * until a caller assigns them.
     */
    public BigDecimal decimalValue;
    public int rank;

    /*
     デフォルトコンストラクタ
     */
    public MeasureCondition() {
    }

    /**
     * The cursor must already be positioned on a row, and every name read here must be a column of
     * that cursor.
     */
    public MeasureCondition(Cursor c) {
        this.measureKey = CursorReader.readInteger(c, "measureKey");
        this.countryCode = CursorReader.readString(c, "countryCode");
        this.networkType = CursorReader.readInteger(c, "networkType");
        this.retryType = CursorReader.readInteger(c, "retryType");
        this.mode = CursorReader.readInteger(c, "mode");
        this.upperLimitSpeed = CursorReader.readString(c, "upperLimitSpeed");
        this.lowerLimitSpeed = CursorReader.readString(c, "lowerLimitSpeed");
        this.packetSendInterval = CursorReader.readString(c, "packetSendInterval");
        this.initPacketSize = CursorReader.readInteger(c, "initPacketSize");
        this.packetSize = CursorReader.readInteger(c, "packetSize");
        this.packetAddSize = CursorReader.readInteger(c, "packetAddSize");
        this.trainInterval = CursorReader.readString(c, "trainInterval");
        this.estimateTime = CursorReader.readInteger(c, "estimateTime");
        this.estimateInterval = CursorReader.readInteger(c, "estimateInterval");
        this.estimateCnt = CursorReader.readInteger(c, "estimateCnt");
        this.tcpPort = CursorReader.readInteger(c, "tcpPort");
        this.udpPort = CursorReader.readInteger(c, "udpPort");
        this.downloadUrl = CursorReader.readString(c, "downloadUrl");
        this.upperLimitRetryRate = CursorReader.readDouble(c, "upperLimitRetryRate");
        this.lowerLimitRetryRate = CursorReader.readDouble(c, "lowerLimitRetryRate");
        this.pageEstimateCnt = CursorReader.readInteger(c, "pageEstimateCnt");
        this.pageUpperLimitRetryRate = CursorReader.readDouble(c, "pageUpperLimitRetryRate");
        this.pageLowerLimitRetryRate = CursorReader.readDouble(c, "pageLowerLimitRetryRate");
        this.minAveElapsedTime = CursorReader.readFloat(c, "minAveElapsedTime");
        this.maxAveElapsedTime = CursorReader.readFloat(c, "maxAveElapsedTime");
        this.bottomElapsedTime = CursorReader.readFloat(c, "bottomElapsedTime");
        this.tcpOverHead = CursorReader.readFloat(c, "tcpOverHead");
        this.thresholdRetioMin = CursorReader.readFloat(c, "thresholdRetioMin");
        this.thresholdRetioMax = CursorReader.readFloat(c, "thresholdRetioMax");
        this.pctNextRetio = CursorReader.readFloat(c, "pctNextRetio");
        this.packetLossPctRetio = CursorReader.readFloat(c, "packetLossPctRetio");

    }

    /**
     * The output is all or nothing: one missing value, for example a null tcpOverHead, yields null
     * instead of a shorter list. The values appear in field order, from minAveElapsedTime to
     * packetLossPctRetio.
     */
    public final String formatElapsedTimes() {
        // check
        if (minAveElapsedTime == null || maxAveElapsedTime == null || bottomElapsedTime == null
                || tcpOverHead == null || thresholdRetioMin == null || thresholdRetioMax == null
                || pctNextRetio == null || packetLossPctRetio == null){
            return null;
        }

        // Eight comma-separated values with six decimals each, e.g. 1.5f is printed as "1.500000"
        // whatever the device's locale.
        return String.format(Locale.US, "%f,%f,%f,%f,%f,%f,%f,%f",
                minAveElapsedTime, maxAveElapsedTime, bottomElapsedTime,
                tcpOverHead, thresholdRetioMin, thresholdRetioMax,
                pctNextRetio, packetLossPctRetio);

    }
}
