/*
 * Runs one network speed measurement at a time through a native library and reports the outcome to
 * a MeasureCallback as a string map. startMeasure sets the shared running flag under the instance
 * lock. A worker thread then posts the API key to apiURL, splits the reply into host, port and
 * connection key, builds eight float parameters and passes all of it to jniStartMeasure. The
 * native return value and the key/value pairs in a 40-slot array become the map. notifyCallback
 * delivers the map only while running is still true, and the worker clears running in its finally
 * block, after delivery.
 */
package jp.co.lorrara.networkconnectivity.lib.alphsspeed;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import jp.co.lorrara.networkconnectivity.lib.alphsspeed.http.HttpReader;
import jp.co.lorrara.networkconnectivity.lib.alphsspeed.http.HttpRequest;
import jp.co.lorrara.networkconnectivity.lib.alphsspeed.http.NetworkTypeHelper;
import jp.co.lorrara.networkconnectivity.lib.alphsspeed.http.StringUtils;

public final class SpmsTools {

    /**
     * Eagerly created singleton, so running limits all callers to one measurement at a time.
     */
    private static final SpmsTools instance = new SpmsTools();
    /**
     * Written by startMeasure under the lock and by the worker thread without it. Volatile makes
     * the worker's reset and notifyCallback's read visible across threads.
     */
    volatile boolean running = false;

    private SpmsTools() {}

    public static SpmsTools getInstance() {
        return instance;
    }

    final native int jniGetApiVer();

    /**
     * Receives the connection data, the network type and the eight parameters in measure_param
     * index order. The Java side then reads value_array as alternating key and value slots and
     * treats a return above zero as success.
     */
    final native int jniStartMeasure(int type, String conkey, String conhost, int conport,
                                     int device_type, float[] measure_param,
                                     String[] value_array);

    /**
     * 測定を始めるメソッド
     *
     * @param measureStyleCode 測定種類
     * @param context          Contextクラス
     * @param apiURL           APIサーバーのURL
     * @param apiKey           APIキー
     * @param measureParams    測定パラメータ（カンマ区切り）
     * @param callback         パラメータやメッセージを受け取るコールバック
     */
    @SuppressWarnings("unused")
    public final void startMeasure(final int measureStyleCode, final Context context,
                                   final String apiURL, final String apiKey,
                                   final String measureParams,
                                   final MeasureCallback callback) {
        // A null callback returns at once without touching running, so nothing is measured and
        // later calls are not blocked.
        if (callback == null) {
            return;
        }
        // Checking and setting running under one lock keeps two concurrent calls from both
        // starting. The second caller gets api_ver, ret_status "Error", ret_reason "dup call" and
        // status 100, and the map is delivered because running is true.
        synchronized (this) {
            if (running) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("api_ver", String.valueOf(jniGetApiVer()));
                params.put("ret_status", ResultStatus.Error.toString());
                params.put("ret_reason", ErrorCode.RetryErrorTypeDupCall.toString());
                params.put("status", String.valueOf(ErrorCode.RetryErrorTypeDupCall.code));

                this.notifyCallback(callback, params, measureStyleCode);

                return;
            }
            running = true;
        }
        try {
            final SpmsTools spmsTools = this;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    // Any exception from here on, including a failed port parse, reaches the catch
                    // below and is reported as code 109.
                    try {
                        //api_ver
                        params.put("api_ver", String.valueOf(jniGetApiVer()));

                        // StartMeasure
                        String conKey = null;
                        String conHost = null;
                        String conPort = null;
                        // Holds twenty key/value pairs. Every slot starts as "", so slots left
                        // unwritten are dropped by the empty checks when the map is built.
                        String[] values = new String[40];
                        for (int i = 0; i < 40; i++) {
                            values[i] = "";
                        }
                        // The raw API key is the POST body, encoded as UTF-8, and the reply body
                        // is parsed below for connection data.
                        HttpRequest httpRequest = new HttpRequest(apiURL, "POST");
                        httpRequest.bodyBytes = StringUtils.toUtf8Bytes(apiKey);
                        httpRequest.addHeader("X-Api-Ver", String.valueOf(jniGetApiVer()));
                        httpRequest.addHeader("User-Agent", getDeviceInfo());
                        HttpReader httpReader = new HttpReader();
                        httpReader.connection = httpRequest.open();
                        // A null connection is turned into an exception, so it is reported through
                        // the catch as code 109 rather than as an auth error.
                        if (httpReader.connection == null) {
                            throw new IllegalArgumentException();
                        }
                        String temp = httpReader.readBody();
                        // A null body is reported as code 101 and the worker ends. The finally
                        // block still clears running.
                        if (temp == null) {
                            params.put("ret_status", ResultStatus.Error.toString());
                            params.put("ret_reason", ErrorCode.RetryErrorTypeAuthApiey.toString());
                            params.put("status", String.valueOf(ErrorCode.RetryErrorTypeAuthApiey.code));

                            spmsTools.notifyCallback(callback, params, measureStyleCode);

                            return;
                        }
                        // 応答は「ホスト:ポート/接続キー」の形式
                        int index = temp.indexOf("/");
                        // The key is everything after the first "/", and host and port are split
                        // at the first ":" before it. For "h:5000/k" this gives host "h", port
                        // "5000" and key "k". A reply lacking either separator leaves a field
                        // null.
                        if (index >= 0) {
                            conKey = temp.substring(index + 1);
                            String strTemp = temp.substring(0, index);
                            index = strTemp.indexOf(":");
                            if (index >= 0) {
                                conHost = strTemp.substring(0, index);
                                conPort = strTemp.substring(index + 1);
                            }
                        }
                        // A missing separator gives code 102. Empty parts, as in ":/k", pass this
                        // check and then fail in Integer.parseInt, giving 109.
                        if (conKey == null || conHost == null || conPort == null) {
                            params.put("ret_status", ResultStatus.Error.toString());
                            params.put("ret_reason", ErrorCode.RetryErrorTypeConkeyOrHostOrPort.toString());
                            params.put("status", String.valueOf(ErrorCode.RetryErrorTypeConkeyOrHostOrPort.code));

                            spmsTools.notifyCallback(callback, params, measureStyleCode);

                            return;
                        }

                        // Defaults for the eight measurement parameters. measureParams overrides
                        // them by position, so a value with no comma changes only up_sat_byte.
                        float up_sat_byte = 4.0f;
                        float up_thr_diff = 4.3f;
                        float up_time_out = 4.0f;
                        float up_end_diff = 0.01f;
                        float up_thr_watt = 0.90f;
                        float up_smt_wght = 1.10f;
                        float dn_sat_byte = 0.80f;
                        float dn_time_out = 1.0f;
                        if (measureParams != null) {
                            String[] params_val = StringUtils.split(measureParams, ",");
                            if (params_val != null && params_val.length > 0) {
                                // Positions beyond 7 match no case and are ignored. Each entry is
                                // parsed with the current default passed as the fallback.
                                for (int m = 0; m < params_val.length; m++) {
                                    switch (m) {
                                        case 0:
                                            up_sat_byte = StringUtils.parseFloatOr(params_val[m], up_sat_byte);
                                            break;
                                        case 1:
                                            up_thr_diff = StringUtils.parseFloatOr(params_val[m], up_thr_diff);
                                            break;
                                        case 2:
                                            up_time_out = StringUtils.parseFloatOr(params_val[m], up_time_out);
                                            break;
                                        case 3:
                                            up_end_diff = StringUtils.parseFloatOr(params_val[m], up_end_diff);
                                            break;
                                        case 4:
                                            up_thr_watt = StringUtils.parseFloatOr(params_val[m], up_thr_watt);
                                            break;
                                        case 5:
                                            up_smt_wght = StringUtils.parseFloatOr(params_val[m], up_smt_wght);
                                            break;
                                        case 6:
                                            dn_sat_byte = StringUtils.parseFloatOr(params_val[m], dn_sat_byte);
                                            break;
                                        case 7:
                                            dn_time_out = StringUtils.parseFloatOr(params_val[m], dn_time_out);
                                            break;
                                    }
                                }
                            }
                        }
                        // The native call receives the values in exactly this index order.
                        float[] measure_param = new float[8];

                        measure_param[0] = up_sat_byte;
                        measure_param[1] = up_thr_diff;
                        measure_param[2] = up_time_out;
                        measure_param[3] = up_end_diff;
                        measure_param[4] = up_thr_watt;
                        measure_param[5] = up_smt_wght;
                        measure_param[6] = dn_sat_byte;
                        measure_param[7] = dn_time_out;

                        // The port string is parsed here, so a non-numeric port throws into the
                        // catch. The worker thread waits here until the native call returns.
                        int ret = jniStartMeasure(measureStyleCode, conKey, conHost, Integer.parseInt(conPort), NetworkTypeHelper.getNetworkType(context), measure_param, values);
                        String key = "";
                        String val = "";
                        // On a positive return, non-empty pairs are added after the status keys. A
                        // native pair named ret_status or api_ver therefore replaces the value set
                        // above, and for a repeated key the later pair wins.
                        if (ret > 0) {
                            params.put("ret_status", ResultStatus.Success.toString());
                            params.put("ret_reason", ResultStatus.Success.toString());

                            for (int i = 0; i < 40; i += 2) {
                                key = values[i];
                                val = values[i + 1];
                                if (key == null || val == null || key.isEmpty() || val.isEmpty())
                                    continue;
                                params.put(key, val);
                            }
                        } else {
                            params.put("ret_status", ResultStatus.Error.toString());
                            params.put("ret_reason", ResultStatus.Error.toString());

                            for (int i = 0; i < 40; i += 2) {
                                key = values[i];
                                val = values[i + 1];
                                if (key == null || val == null || key.isEmpty() || val.isEmpty())
                                    continue;
                                if (key.equalsIgnoreCase("ng_reason")) {
                                    // マッピング変換
                                    key = "status";
                                }
                                params.put(key, val);
                            }
                            // 負値エラーの場合に追加
                            if (ret != -999) {
                                ErrorCode errorCode = ErrorCode.fromCode(-ret);
                                params.put("ret_reason", errorCode.toString());
                                params.put("status", String.valueOf(errorCode.code));
                            }
                        }

                        // Sends one result on this path. notifyCallback swallows callback
                        // exceptions, so the catch below cannot send a second result after this
                        // one.
                        spmsTools.notifyCallback(callback, params, measureStyleCode);

                    } catch (Exception e) {
                        // The map keeps entries already added, such as api_ver, and gets the code
                        // 109 entries on top. Failures while reporting are ignored.
                        try {
                            params.put("ret_status", ResultStatus.Error.toString());
                            params.put("ret_reason", ErrorCode.RetryErrorTypeNoReslutData.toString());
                            params.put("status", String.valueOf(ErrorCode.RetryErrorTypeNoReslutData.code));
                            spmsTools.notifyCallback(callback, params, measureStyleCode);
                        } catch (Exception e0) {
                        }
                    } finally {
                        // Runs after every path, including the early returns above, and only after
                        // the callback was invoked. This order matters because notifyCallback
                        // drops results once running is false.
                        spmsTools.running = false;
                    }
                }
            });
            // MIN_PRIORITY is 1, so the worker runs at priority 6, one above NORM_PRIORITY.
            thread.setPriority(Thread.MIN_PRIORITY + 5);
            // Set before start, so it covers the whole run of the worker.
            thread.setUncaughtExceptionHandler(new UncaughtHandler(spmsTools));
            thread.start();
        } catch (Exception e) {
            // 例外は無視する
        }
    }

    static {
        // Runs when the class is initialized, before getInstance can return, so the native methods
        // are bound before their first call. A missing library makes class initialization fail.
        String soName = "SpmsToolsLib";
        System.loadLibrary(soName);
    }

    /*
     * デバイス情報を取得するメソッド
     * User-Agent取得用
     */
    static String getDeviceInfo() {
        // Builds a space-separated User-Agent from device, model, product, the os.version property
        // with the build incremental in parentheses, and the SDK level. If any step throws, the
        // part built so far is returned.
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(Build.DEVICE + " ");
            sb.append(Build.MODEL + " ");
            sb.append(Build.PRODUCT + " ");
            sb.append(System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")" + " ");
            sb.append(Build.VERSION.SDK_INT);
        } catch (Exception e) {
        }
        return sb.toString();
    }

    final void notifyCallback(MeasureCallback callback, Map<String, String> params, int measureStyleCode) {
        // Delivery requires running to be true, which holds from the lock in startMeasure until
        // the worker's finally block. Exceptions thrown by the callback are swallowed.
        try {
            if (running && callback != null) {
                callback.onResult(params, measureStyleCode);
            }
        } catch (Exception e) {
        }
    }

}
