/*
 * Checks whether a host is reachable by timing a TCP connect to port 80, with up to three
 * attempts. For each attempt, runPingTest submits pingHost to a cached thread pool and waits at
 * most 3 s for it, while pingHost gives the connect 2 s. An attempt with no errorCode ends the
 * loop; otherwise the next attempt starts after a 1 s pause. The last attempt's PingResult is
 * returned, with time in milliseconds and errorCode -3001 for timeouts, -3002 for other connect
 * failures and -3999 when waiting failed.
 */
package jp.co.lorrara.networkconnectivity.lib.ping;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;

public final class PingTester {

    private final Context context;
    private final String host;

    public PingTester(Context context, String host) {
        this.context = context;
        this.host = host;
    }

    /**
     * PingTest実施処理(処理スリープ有り)
     *
     */
    public final PingResult runPingTest() {

        String errorCode = null;

        // Each completed attempt replaces this object; if the first wait fails, this empty result
        // receives the error fields instead.
        PingResult pingResult = new PingResult();

        //スレッドインスタンス取得
        ExecutorService es = Executors.newCachedThreadPool();

        LorraraLogger.log(context,"PingTestExecutor","PingTest Starting ");

        for(int i = 1;i <=3;i++) {

            long sTime = System.nanoTime();
            // Reset for each attempt, so the finally block only stamps errors from this attempt's
            // wait; an error reported inside pingHost's own result leaves it null.
            errorCode = null;
            String error = null;
            //PingTest実施
            Callable<PingResult> task = new Callable<PingResult>() {
                @Override
                public PingResult call() {
                    return pingHost();
                }
            };

            //タイムアウト用
            Future<PingResult> future = null;
            try {
                future = es.submit(task);
                LorraraLogger.log(context,"PingTestExecutor","PingTest future Starting ");

                // Blocks up to 3000 ms; a pingHost result returned in time replaces pingResult,
                // carrying its own time and error fields.
                pingResult =  future.get(3000, TimeUnit.MILLISECONDS);
                LorraraLogger.log(context,"PingTestExecutor","PingTest future End ");

            } catch (InterruptedException e) {
                errorCode = "-3999";
                error = "PE:" + e.toString();
                LorraraLogger.log(context,"PingTestExecutor",errorCode + ":" + error);
            } catch (ExecutionException ee) {
                errorCode = "-3999";
                error = "PE:" + ee.toString();
                LorraraLogger.log(context,"PingTestExecutor",errorCode + ":" + error);

            } catch (TimeoutException te) {

                //ping が制限時間内に完了しなかった時
                // Cancelled, and the next attempt runs on a thread of its own, not queued behind it.
                future.cancel(true);
                errorCode = "-3001";
                error = "PE:" + te.toString();
                LorraraLogger.log(context,"PingTestExecutor",errorCode + ":" + error);

            } finally {
                if (errorCode != null) {
                    pingResult.errorMessage = error;
                    pingResult.errorCode = errorCode;
                    // Elapsed time of this attempt in ms, wait included; for example, a wait cut
                    // off at 3000 ms records about 3000.
                    pingResult.time = ((System.nanoTime()- sTime)/1000000);
                }

            }
            // Stop after the third attempt or at the first result without errorCode; wait failures
            // count as errors and are retried.
            if (i == 3 || pingResult.errorCode == null ){
                break;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // An interrupted pause is only printed, and the loop goes straight on to the next
                // attempt.
                ex.printStackTrace();
            }
            LorraraLogger.log(context,"PingTestExecutor","PingTest WAIT 1秒 ");
        }

        // shutdownNow interrupts any task still running after a cancelled attempt and stops the
        // pool taking new ones.
        es.shutdownNow();
        LorraraLogger.log(context,"PingTestExecutor","PingTest End ");

        return pingResult;
    }

    /**
     * PingTest実施処理(メイン処理)
     *
     */
    PingResult pingHost() {
        String error = null;
        String errCd = null;

        LorraraLogger.log(context,"PingTestExecutor","Thread:" + Thread.currentThread().getId());

        // The timer starts before the address is built, so host-name resolution by
        // InetSocketAddress counts toward t1.
        long sTime = System.nanoTime();
        long t1;
        Socket sk = new Socket();

        // An unresolved name makes connect throw something other than a timeout, which lands in
        // the -3002 branch.
        InetSocketAddress isa = new InetSocketAddress(host, 80);

        try {
            // 接続先、接続先ポート、接続タイムアウト
            sk.connect(isa, 2000);
            t1 = (System.nanoTime() - sTime)/1000000;
        } catch (SocketTimeoutException se) {
            //Timeout
            errCd = "-3001";
            error = "SK:" + se.toString();
            LorraraLogger.log(context,"PingTestExecutor",error);

            t1 = (System.nanoTime() - sTime)/1000000;
        } catch (Exception e) {
            //サーバー接続されなかった場合
            errCd = "-3002";
            error = "SK:" + e.toString();
            LorraraLogger.log(context,"PingTestExecutor",error);

            t1 = (System.nanoTime() - sTime)/1000000;
        } finally {
            try {
                sk.close();
            } catch (IOException ie) {

                // A close failure only replaces errorMessage and leaves errCd as it was, so a
                // successful connect can return a message with no error code.
                error = "SK:" + ie.toString();
                LorraraLogger.log(context,"PingTestExecutor",error);

            }
        }

        PingResult result = new PingResult();
        result.time = t1;
        result.errorCode = errCd;
        result.errorMessage = error;

        return result;
    }
}
