/*
 * Asks the server whether the configured app key is blocked. isBlocked serializes calls across all
 * instances through a static lock and runs requestAuthentication. That method sends a GET with the
 * key header to the base URL plus /log/authenticationkey. On status 200 it reads the body through
 * readResponseBody and parses it as JSON. Only an isAvailable value of false yields true; any
 * other status, body or error yields false.
 */
package jp.co.lorrara.networkconnectivity.lib.upload;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;

import org.json.JSONObject;

public final class AuthenticationChecker {

    /**
     * Static, so requests from every instance in the process run one at a time.
     */
    private static Object LOCK = new Object();

    private Context context;
    private String appKey;
    private String authUrl;

    public AuthenticationChecker(Context context) {
        this.context = context;
        this.appKey = PreferenceUtil.getAuthenticationKey(this.context);
        this.authUrl = String.format("%s%s", PreferenceUtil.getServerBaseUrl(this.context), "/log/authenticationkey");
    }

    /**
     * Decodes the whole response body as text. The charset is everything after "charset=" in
     * Content-Type, so "application/json; charset=utf-8" gives "utf-8". UTF-8 is used when the
     * header or parameter is missing, and an unknown charset name makes the final decode throw.
     */
    private static String readResponseBody(HttpURLConnection connection) throws IOException {
        String contentType = connection.getContentType();
        String charset = "UTF-8";
        if (!TextUtils.isEmpty(contentType)) {
            int index = contentType.indexOf("charset=");
            if (index != -1) {
                charset = contentType.substring(index + 8);
            }
        }

        InputStream is = new BufferedInputStream(connection.getInputStream());
        ByteArrayOutputStream os;
        // The content length presizes the buffer; it is -1 when the server does not send one, and
        // the buffer then grows as needed.
        int length = connection.getContentLength();
        if (length > 0) {
            os = new ByteArrayOutputStream(length);
        } else {
            os = new ByteArrayOutputStream();
        }

        int read = 0;
        byte[] buf = new byte[1024 * 10];
        // Reads in 10 KB chunks until end of stream.
        while ((read = is.read(buf)) != -1) {
            if (read > 0) {
                os.write(buf, 0, read);
            }
        }

        return new String(os.toByteArray(), charset);
    }

    /**
     * 認証チェック処理実施
     *
     * @return 制限中:true, 以外:false
     */
    private boolean requestAuthentication() {
        boolean result = false;

        // 通信の構成を実施
        HttpURLConnection connection = null;
        try {
            // 認証キー確認URLの設定
            final URL url = new URL(this.authUrl);

            // コネクション実施
            connection = (HttpURLConnection) url.openConnection();

            // メソッドの設定
            connection.setRequestMethod("GET");

            // タイムアウト設定
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);

            // ヘッダー(APPキー)の設定
            connection.setRequestProperty("X-Authentication-Lorrara", this.appKey);

            // 送信ヘッダーの設定
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);

            // 接続
            connection.connect();

            // レスポンスの取得
            final int responseCode = connection.getResponseCode();
            final String responseMessage = connection.getResponseMessage();
            LorraraLogger.log(this.context, "Authenticationkey", String.format("Response: %s(%s)", responseCode, responseMessage));
            // Only status 200 reads the body; any other status leaves result false.
            if (responseCode == 200) {
                String responseBody = readResponseBody(connection);
                // An empty body leaves rootObject null, so the next line throws; a missing
                // isAvailable key also throws there, and both end in the catch with false.
                JSONObject rootObject = TextUtils.isEmpty(responseBody) ? null : new JSONObject(responseBody);
                Boolean isAvailable = rootObject.getBoolean("isAvailable");
                // getBoolean returns a primitive, so the boxed value is never null here; only
                // false marks the key as blocked.
                if (isAvailable != null && !isAvailable) {
                    // ブラックリスト中
                    result = true;
                }
            }
        } catch (final Exception e) {
            // 処理エラー
        	LorraraLogger.logException(this.context, "Authenticationkey", "Exception", e);
        } finally {
            // クローズ処理
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Exceptions were only logged above, so a network or parse failure returns false, meaning
        // not blocked.
        return result;
    }

    /**
     * ブラックリスト中に判定されたかチェック
     *
     * @return ブラックリスト中:true, 以外:false
     */
    public final boolean isBlocked() {
        synchronized(LOCK) {
            // The lock is held for the whole request, so concurrent callers wait out the 10 s
            // connect and read timeouts of the request in progress.
            return this.requestAuthentication();
        }
    }

}
