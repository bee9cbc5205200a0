/*
 * Uploads a batch of action logs to the server as one JSON array in an HTTP POST and reports the
 * outcome to an optional listener. The constructor reads the app key, server URL and device key
 * from preferences once, so later changes need a new sender. sendLogs serializes each ActionLog
 * with ReflectionJson and posts the body to the base URL plus /log/action. It then signals onSent
 * or onFailed, followed by onFinished. The whole request runs on the calling thread.
 */
package jp.co.lorrara.networkconnectivity.lib.upload;

import android.content.Context;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import jp.co.lorrara.networkconnectivity.lib.db.ReflectionJson;
import jp.co.lorrara.networkconnectivity.lib.db.dto.ActionLog;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceHelper;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;

public final class ActionLogSender {

    private Context context;
    private String appKey;
    private String logUrl;
    private ActionLogListener listener;

    /**
     * Null when no device key is stored; the device header is then left out.
     */
    private String deviceKey;

    public ActionLogSender(Context context, ActionLogListener listener) {
        this.context = context;

        // 設定されたAPPキーを取得
        this.appKey = PreferenceUtil.getAuthenticationKey(this.context);

        // 設定されたサーバーのURL
        this.logUrl = String.format("%s%s", PreferenceUtil.getServerBaseUrl(this.context), "/log/action");

        // 設定されたリスナ
        this.listener = listener;

        // デバイスキーを取得
        this.deviceKey = new PreferenceHelper(context).getString("pref_key_lorrara_device_key", null);
    }

    /**
     * アクションログデータ転送処理開始
     *
     * @param logs アクションログのリスト
     */
    public final void sendLogs(final List<ActionLog> logs) {
    	
        StringBuilder jsonStr = new StringBuilder("");

        jsonStr.append("[");
        // logs must not be null: size() would throw here, before the try, so no callback runs. An
        // empty list still posts "[]".
        int target = logs.size();
        int counter = 0;
        for (ActionLog log : logs) {
            final String json = ReflectionJson.toJson(ActionLog.class, log);
            jsonStr.append(json);
            counter++;
            // A comma goes only between items, so three logs give [a,b,c] with two commas.
            if (counter < target) {
                jsonStr.append(",");
            }
        }
        jsonStr.append("]");

        final String message = jsonStr.toString();

        // 通信の構成を実施
        HttpURLConnection connection = null;
        try {
            // アクションログ送信URLの設定
            final URL url = new URL(this.logUrl);
            LorraraLogger.log(this.context, "ALog", String.format("URL: %s", this.logUrl));

            // コネクション実施
            connection = (HttpURLConnection) url.openConnection();

            // メソッドの設定
            connection.setRequestMethod("POST");

            // タイムアウト設定
            connection.setConnectTimeout(60 * 1000);
            // Connect and read may each wait up to 60 s, blocking the calling thread for that
            // long.
            connection.setReadTimeout(60 * 1000);

            // ヘッダー(APPキー)の設定
            connection.setRequestProperty("X-Authentication-Lorrara", this.appKey);

            // ヘッダー(デバイスキー)の設定
            if (!TextUtils.isEmpty(this.deviceKey)) {
                connection.setRequestProperty("X-Authentication-Device", this.deviceKey);
            }

            // ヘッダー(ユーザー情報)の設定
            String appOptionInfo = new PreferenceHelper(this.context).getString("pref_key_speed_send_log_appptioninfo", "");
            // Read on every call, unlike the keys taken in the constructor; the header is sent
            // only when the stored value is non-empty.
            if (!TextUtils.isEmpty(appOptionInfo)) {
                connection.setRequestProperty("appOptionInfo", appOptionInfo);
                LorraraLogger.log(this.context, "ALog", String.format("UserHeadInfo: %s(%s)", "appOptionInfo", appOptionInfo));
            }

            // 送信ヘッダーの設定
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setDoOutput(true);

            // 接続
            connection.connect();

            // POST送信
            final PrintWriter writer = new PrintWriter(connection.getOutputStream());
            try {
                writer.write(message);
                writer.flush();
            } finally {
                // Closing the writer ends the request body before the status is read.
                writer.close();
            }

            // レスポンスステータスの取得
            final int responseCode = connection.getResponseCode();
            final String responseMessage = connection.getResponseMessage();
            LorraraLogger.log(this.context, "ALog", String.format("Response: %s(%s)", responseCode, responseMessage));
            // Only 201 counts as success; any other status is a failure.
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
            	// サーバー成功
            	if (this.listener != null) {
            		// If onSent throws, the catch below also calls onFailed, so a listener can see
            		// both.
            		this.listener.onSent();
            	}
            } else if (this.listener != null) {
            	this.listener.onFailed();
            }
        } catch (final Exception e) {
        	// 処理エラー
            if (this.listener != null) {
            	// Any exception, such as a malformed URL or a network error, is reported only
            	// through onFailed; it is neither logged nor rethrown.
            	this.listener.onFailed();
            }
        } finally {
        	// クローズ処理
            if (connection != null) {
                connection.disconnect();
            }

            if (this.listener != null) {
                // onFinished runs last after every outcome: success, error status or exception.
                this.listener.onFinished();
            }
        }
    }

}
