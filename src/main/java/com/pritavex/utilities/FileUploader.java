/*
 * Streams a file to a server as a POST body and turns every outcome into a boolean: only a 200 is
 * true, and any exception is logged and gives false. The updater supplies the address, the salt
 * generator ties the query to the file, timestamp and nickname, and the connection is disconnected
 * in every case.
 */
package com.pritavex.utilities;

import android.content.Context;

import com.pritavex.utilities.dsc.TUUpdater;
import com.pritavex.utilities.dsc.TUUpdaterFactory;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;
import com.pritavex.utilities.security.TUSecurity;
import com.pritavex.utilities.security.TUUploadSaltGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * Uploads a file as the body of a POST, to the log server for logs and to the export server
 * otherwise. The query names the deployment key, the nickname, the file name, the time in seconds
 * and the upload salt of the file. Blocks the calling thread.
 */
public final class FileUploader {
    private static final String TAG = "TUFileUploader";

    private FileUploader() {
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * @return true when the server answered 200
     */
    public static boolean upload(Context context, String deploymentKey, String nickname, File file, boolean isLog) {
        TUUpdater updater = TUUpdaterFactory.getATuUpdater(context);
        // Whole seconds since the epoch, truncated; the same string goes into both the query and
        // the salt, so the two always agree.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        HttpURLConnection connection = null;
        try {
            // Each value is URL-encoded as UTF-8; encode passes its argument through
            // String.valueOf, so a null key or nickname is sent as the text null rather than
            // throwing.
            String query = "key=" + encode(deploymentKey) + "&name=" + encode(nickname) + "&file=" + encode(file.getName())
                + "&ts=" + timestamp + "&salt=" + encode(TUUploadSaltGenerator.getSalt(file, timestamp, nickname));
            String server = isLog ? updater.getLatestLogDefaultLoggingUrl() : updater.getLatestExportLogServerUrl();
            connection = (HttpURLConnection) new URL(server + "?" + query).openConnection();
            // Only HTTPS connections get the SDK's socket factory; a plain HTTP address is used as
            // it is.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(TUSecurity.getSSLFactory(null));
            }
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed-length mode sends the body without buffering it all in memory, so the bytes
            // written below must total exactly file.length() or the write fails.
            connection.setFixedLengthStreamingMode((int) file.length());
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Only exactly 200 counts; any other status, including other 2xx codes, gives false
            // without an exception.
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Upload of " + file.getName() + " failed: " + e.getMessage(), e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
