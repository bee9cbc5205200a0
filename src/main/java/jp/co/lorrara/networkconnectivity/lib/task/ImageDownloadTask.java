package jp.co.lorrara.networkconnectivity.lib.task;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;

/**
 * Timed HTTP GET of the test file. Redirects are not followed; their target is kept as
 * redirectUrl.
 */
public final class ImageDownloadTask {

    private final Context context;
    private final String url;

    public ImageDownloadTask(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public final DownloadResult download() {
        DownloadResult result = new DownloadResult();
        long start = System.currentTimeMillis();
        HttpURLConnection connection = null;
        boolean reading = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setUseCaches(false);
            result.statusCode = connection.getResponseCode();
            result.redirectUrl = connection.getHeaderField("Location");
            reading = true;
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                result.size += n;
            }
            in.close();
        } catch (Exception e) {
            if (e instanceof SocketTimeoutException) {
                result.errorCode = reading ? "-2001" : "-1001";
            } else if (e instanceof UnknownHostException) {
                result.errorCode = "-1003";
            } else {
                result.errorCode = reading ? "-2004" : "-1004";
            }
            result.errorMessage = e.toString();
            LorraraLogger.log(context, "ImageDownloadTask", result.errorCode + ":" + result.errorMessage);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        result.time = System.currentTimeMillis() - start;
        return result;
    }
}
