/*
 * Runs one download or upload speed measurement for the country code stored in preferences. The
 * constructor loads that country's measurement conditions into a ParamIndex and its parameters
 * into params. measure picks the first-try condition, prepares a MeasureResult in current, and
 * asks SpmsTools to measure with this object as the callback. onResult fills current from the
 * returned map and may replace it with a lower-limit retry file download. It then passes the
 * result to the listener and clears the state; after reset table is null, so a further measure
 * call on the same instance throws, and each measurement needs a new instance.
 */
package jp.co.lorrara.networkconnectivity.lib.speed;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.lorrara.networkconnectivity.lib.alphsspeed.MeasureCallback;
import jp.co.lorrara.networkconnectivity.lib.alphsspeed.ResultStatus;
import jp.co.lorrara.networkconnectivity.lib.alphsspeed.SpmsTools;
import jp.co.lorrara.networkconnectivity.lib.db.SpeedDetailParameterDao;
import jp.co.lorrara.networkconnectivity.lib.db.SpeedParameterDao;
import jp.co.lorrara.networkconnectivity.lib.db.dto.MeasureCondition;
import jp.co.lorrara.networkconnectivity.lib.db.dto.SpeedParameter;
import jp.co.lorrara.networkconnectivity.lib.download.FileDownloadTask;
import jp.co.lorrara.networkconnectivity.lib.speed.listener.SpeedTestListener;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceHelper;

/**
 * 測定タスク
 */
public final class SpeedMeasurer implements MeasureCallback {

    /**
     * Null when no speed parameters were returned for the country, in which case measure returns
     * false.
     */
    private SpeedParameter params = null;

    private ParamIndex table = null;

    /**
     * Result under construction: created in measure, completed in onResult and handed to the
     * listener.
     */
    private MeasureResult current = null;

    /**
     * Remembered from measure so onResult can repeat the condition lookup; -1 until measure runs.
     */
    private int networkType = -1;

    private int mode = -1;

    private Context context = null;

    SpeedTestListener listener = null;

    public SpeedMeasurer(Context context, SpeedTestListener listener) {

        this.context = context;

        // 取得した国コードに対応した測定パラメータをDBから読み出す
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        // A missing preference gives a null country code, which is passed on unchanged to both
        // lookups.
        String countryCode = preferenceHelper.getString("pref_key_speed_country_ver", null);

        // Creates the shared DAO instance, if none exists, before the static lookup is called.
        if (SpeedDetailParameterDao.instance == null) {
            SpeedDetailParameterDao.instance = new SpeedDetailParameterDao();
        }
        List<MeasureCondition> measureConditions = (SpeedDetailParameterDao.findByCountryCode(context, countryCode));

        // 取得したMeasureConditionからParamIndexを生成
        table = new ParamIndex(measureConditions);

        // 取得した国コードに対応した測定パラメータをDBから読み出す
        if (SpeedParameterDao.instance == null) {
            SpeedParameterDao.instance = new SpeedParameterDao();
        }
        params = SpeedParameterDao.findByCountryCode(context, countryCode);

        this.listener = listener;
    }

    /**
     * Drops the listener, parameters, index and result so nothing further is reported;
     * networkType, mode and context stay set.
     */
    private void reset() {

        this.listener = null;
        this.params = null;
        this.table = null;
        this.current = null;
    }

    /**
     * 測定前処理
     * 測定条件を選択しSpmsToolsに測定依頼
     * @param networkType ネットワーク種類
     * @param mode 測定種類
     * @return true when a measurement was started, whose result reaches the listener
     */
    public final boolean measure(int networkType, int mode) {

        // Retry type 0 below selects the first-try condition, and ParamIndex substitutes network
        // type 9 for unregistered types.
        this.networkType = networkType;
        this.mode = mode;

        // ParamIndexから測定条件取得
        MeasureCondition measureCondition = table.find(
                this.networkType, mode, 0);

        // 測定パラメータ取得NGの場合
        if (measureCondition == null) {
            // These early returns, and any mode and type pair matching neither branch below, start
            // no measurement and never call the listener: they return false.
            LorraraLogger.log(context, "NeManager", "No DetailParameter");
            return false;
        }
        // 解析パラメータ取得NGの場合
        if (params == null) {
            LorraraLogger.log(context, "NeManager", "No Parameter");
            return false;
        }

        // 下り測定条件チェック
        if (mode == 0 && params.downloadType == 2) {

            // Reached only for mode 0 with downloadType 2; the upload branch needs mode 1 with
            // uploadType 2.
            String args = measureCondition.formatElapsedTimes();
            // Missing arguments or app id are only logged; the measurement still starts with the
            // null values.
            if (args == null || params.appId == null) {
                LorraraLogger.log(context, "NeManager", "No Alphs args");
            }

            // 測定用Resultオブジェクトを初期化
            current = new MeasureResult(table);
            current.mode = this.mode;
            current.startTime = new Date();
            current.measureKey = measureCondition.measureKey;

            // SpmsToolsに測定依頼
            SpmsTools.getInstance().startMeasure(
                    1, context,
                    params.appId,
                    "YOUR_SPMS_SECRET_KEY",
                    args,
                    this);

            return true;
        }

        // 上り測定条件チェック
        if (mode == 1 && params.uploadType == 2) {

            // Same steps as the download branch, but with measure type 2, so onResult takes its
            // upload branch.
            String args = measureCondition.formatElapsedTimes();
            if (args == null || params.appId == null) {
                LorraraLogger.log(context, "NeManager", "No Alphs args");
            }

            // 測定用Resultオブジェクトを初期化
            current = new MeasureResult(table);
            current.mode = this.mode;
            current.startTime = new Date();
            current.measureKey = measureCondition.measureKey;

            // SpmsToolsに測定依頼
            SpmsTools.getInstance().startMeasure(
                    2, context,
                    params.appId,
                    "YOUR_SPMS_SECRET_KEY",
                    args,
                    this);

            return true;
        }

        return false;
    }

    @Override
    public final void onResult(Map<String, String> alphsResult, int type) {

        LorraraLogger.log(context, "NeManager", "Measure alphsResult");

        // Any exception, such as a null current when no measurement was started, is logged; the
        // finally block still reports current and resets.
        try {

            // 測定された時刻を格納
            current.endTime = new Date();

            // 測定結果の読み出し
            MeasureResult result = current;

            // ret_status decides success, while the failure message is taken from the separate
            // status key.
            String status = alphsResult.get("ret_status");

            result.apiVersion = alphsResult.get("api_ver");

            LorraraLogger.log(context, "NeManager",
                    "api_ver:" + String.valueOf(alphsResult.get("api_ver")));

            // 下り
            if (type == 1) {

                if (ResultStatus.Success.toString().equals(status)) {

                    // 0x08 marks a completed measurement and 100 a failed one.
                    result.statusCode = 0x08;

                    // One try covers all three fields, so a bad actual value also leaves
                    // runSeconds and phase unchanged.
                    try {

                        String actual = alphsResult.get("actual");
                        LorraraLogger.log(context, "NeManager", "actual:" + actual);
                        if (actual != null) {
                            result.speed = Double.valueOf(actual);
                        }

                        String procTime = alphsResult.get("proc_time");
                        LorraraLogger.log(context, "NeManager", "proc_time:" + procTime);
                        if (procTime != null) {
                            result.runSeconds = Double.valueOf(procTime);
                        }

                        String phase = alphsResult.get("phase");
                        LorraraLogger.log(context, "NeManager", "phase:" + phase);
                        if (phase != null) {
                            result.phase = Float.valueOf(phase);
                        }

                    } catch (Exception e) {
                    }

                } else {
                    result.statusCode = 100;
                    result.errorMessage = alphsResult.get("status");
                }
            }

            // 上り
            if (type == 2) {

                if (ResultStatus.Success.toString().equals(status)) {

                    result.statusCode = 0x08;

                    String upload = alphsResult.get("upload");
                    LorraraLogger.log(context, "NeManager", "upload:" + upload);
                    if (upload != null) {
                        // An unparseable value leaves speed unchanged.
                        try {
                            result.speed = Double.valueOf(upload);
                        } catch (Exception e) {
                        }
                    }

                } else {
                    result.statusCode = 100;
                    result.errorMessage = alphsResult.get("status");
                }
            }

            // 下限値のリトライ測定をするかどうか判定
            if (type == 1 && current.statusCode == 0x08) {
                // Only a successful download is checked against the lower limit; this lookup
                // repeats the one in measure and returns the same condition.
                MeasureCondition measureCondition = table.find(
                        this.networkType, this.mode, 0);
                double downloadSpeed = current.speed;
                // 下限値のBigDecimalと桁数は初回のみ生成
                if (measureCondition.decimalValue == null) {
                    // The limit's BigDecimal and its scale are cached on the shared condition
                    // object, so later measurements reuse them.
                    measureCondition.decimalValue = new BigDecimal(String.valueOf(measureCondition.lowerLimitSpeed));
                    measureCondition.rank = measureCondition.decimalValue.scale();
                }
                // The speed is rounded half up to the limit's scale before comparing: with a limit
                // of 0.5, a speed of 0.54 rounds to 0.5 and triggers the retry, while 0.55 rounds
                // to 0.6 and does not.
                boolean needLowerLimitRetry = new BigDecimal(String.valueOf(downloadSpeed))
                        .setScale(measureCondition.rank, BigDecimal.ROUND_HALF_UP)
                        .compareTo(measureCondition.decimalValue) <= 0;
                if (needLowerLimitRetry) {
                    // 下限値リトライの測定パラメータをParamIndexから取得
                    MeasureCondition lowerLimitCondition = table.find(
                            this.networkType, this.mode, 1);
                    // Without a retry-type-1 condition, the first result is reported as it is.
                    if (lowerLimitCondition != null) {
                        // 下限値リトライの下り測定フラグを示す。
                        MeasureResult lowerLimitResult = current;
                        // lowerLimitResult is the same object as current, so these lines overwrite
                        // the first result: speed -1, no times, mode 0, and errorMessage null
                        // because ResultKeys.status is null.
                        lowerLimitResult.resultType = 1;
                        lowerLimitResult.statusCode = 0x08; // 測定完了ステータス固定
                        lowerLimitResult.errorMessage = ResultKeys.status;
                        // 結果JSONに相当する項目
                        lowerLimitResult.speed = -1.0;
                        lowerLimitResult.latency = null;
                        lowerLimitResult.jitter = null;
                        lowerLimitResult.packetLoss = null;
                        // 時刻
                        lowerLimitResult.startTime = null;
                        lowerLimitResult.endTime = null;
                        lowerLimitResult.mode = 0;
                        // パラメータ
                        lowerLimitResult.apiVersion = null;
                        lowerLimitResult.phase = null;

                        LorraraLogger.log(context, "NeManager", "下限リトライの実ファイルDL");
                        current.startTime = new Date();
                        // startTime was set on the object passed in; endTime and the retry
                        // condition's measureKey go on the returned object, which replaces
                        // current.
                        current = new FileDownloadTask(lowerLimitCondition.downloadUrl, context).downloadFile(current);
                        current.endTime = new Date();
                        current.measureKey = lowerLimitCondition.measureKey;
                    }
                }
            }

        } catch (Exception e) {

            LorraraLogger.log(context, "NeManager", e.getMessage());

        } finally {

            // The listener is called before reset clears it, and receives current whether it is
            // complete, partly filled or null.
            listener.onMeasureResult(current);
            listener.onResultFixed();
            this.reset();

        }
    }
}
