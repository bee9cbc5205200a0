/*
 * Runs a ping test against the host parsed from a URL, then an image download of that same URL,
 * and combines both outcomes into one NetworkTestResult. The constructor parses the host once; run
 * performs the two steps in order and logs whether the ping reported an error.
 */
package jp.co.lorrara.networkconnectivity.lib.task;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

import jp.co.lorrara.networkconnectivity.lib.ping.PingResult;
import jp.co.lorrara.networkconnectivity.lib.ping.PingTester;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;

public final class NetworkTestingTask {

    private final Context context;
    private String url;
    /**
     * Stays null when the URL is malformed, and PingTester then receives null.
     */
    private String host;

    public NetworkTestingTask(Context context, String url) {

        this.context = context;
        this.url = url;
        try {
            URL urlObject = new URL(this.url);

            this.host = urlObject.getHost();

        } catch (MalformedURLException e) {
            // URLが不正な場合はhostを設定しない
        }
    }

    public final NetworkTestResult run() {

        // ping試験
        LorraraLogger.log(context, "NetworkTestingTask", "PingTesting Start");

        PingTester pingTester = new PingTester(this.context, host);

        PingResult pingResult = pingTester.runPingTest();

        // A non-null errorCode marks a failed ping, but the download step runs either way.
        if (pingResult.errorCode != null) {
            LorraraLogger.log(context, "NetworkTestingTask", "PingTesting Error");
        } else {
            LorraraLogger.log(context, "NetworkTestingTask", "PingTesting End");
        }

        // ダウンロード試験
        ImageDownloadTask downloadTask = new ImageDownloadTask(context,this.url);
        DownloadResult downloadResult = downloadTask.download();

        NetworkTestResult testResult = new NetworkTestResult(downloadResult, pingResult);

        return testResult;
    }
}
