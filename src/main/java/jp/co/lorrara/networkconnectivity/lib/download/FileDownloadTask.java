package jp.co.lorrara.networkconnectivity.lib.download;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.lorrara.networkconnectivity.lib.speed.MeasureResult;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;

/**
 * Measures the download speed by fetching a real file: size in bytes, time in seconds, speed in
 * Mbit/s, status 8 when done and 100 on an error.
 */
public final class FileDownloadTask {

    private final String url;
    private final Context context;

    public FileDownloadTask(String url, Context context) {
        this.url = url;
        this.context = context;
    }

    public final MeasureResult downloadFile(MeasureResult result) {
        long start = System.nanoTime();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            long size = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                size += n;
            }
            in.close();
            double seconds = (System.nanoTime() - start) / 1e9;
            result.dataSize = size;
            result.runSeconds = seconds;
            result.speed = seconds > 0 ? size * 8 / seconds / 1e6 : 0;
            result.statusCode = 8;
        } catch (Exception e) {
            result.statusCode = 100;
            result.errorMessage = e.toString();
            LorraraLogger.log(context, "FileDownloadTask", result.errorMessage);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
