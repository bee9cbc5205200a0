/*
 * Tests the TULog loggers. An error is written, zipped and uploaded to the local server on Wi-Fi,
 * exports queued from two loggers each upload separately, and the export pause that follows
 * failures ends on time. After each test the loggers are cleared, and the server is stopped only
 * if the test started one; the third test never does.
 */
package com.pritavex.utilities.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.pritavex.utilities.PritavexTestSupport;
import com.pritavex.utilities.networkcontrol.NetworkQueueController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class TULogTest {

    private LocalServer server;

    @After
    public void stop() {
        TULog.clearLoggers();
        if (server != null) {
            server.stop();
        }
    }

    /** The upload the sink holds, once one has arrived. */
    private File upload() {
        // listFiles returns null when the upload directory does not exist, and both helpers treat
        // that as no uploads.
        File[] files = server.pritavex.uploads.toFile().listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }

    /** How many uploads the sink holds whose name starts with this. */
    private int uploads(String prefix) {
        File[] files = server.pritavex.uploads.toFile().listFiles();
        int n = 0;
        for (File f : files == null ? new File[0] : files) {
            n += f.getName().startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    private TULoggerImpl logger(String name) {
        // The third argument is the logger name, which later prefixes its uploads as
        // "<name>.log_".
        return (TULoggerImpl) TULog.init(new TULoggerConfig(PritavexTestSupport.context(), "key-1", name, "4.5.154", "9", "0"));
    }

    @Test
    public void anErrorIsWrittenZippedAndUploadedOnWifi() throws Exception {
        server = PritavexTestSupport.startServer();
        PritavexTestSupport.activeNetwork(ConnectivityManager.TYPE_WIFI);
        TULog.init(new TULoggerConfig(PritavexTestSupport.context(), "key-1", "TNATLogs", "4.5.154", "9", "0"));

        // An ERROR-level entry on Wi-Fi leads to an upload, which await then waits for.
        TULog.utilitiesLog(TUBaseLogCode.ERROR.low, "Probe", "disk on fire", new IllegalStateException("boom"));

        PritavexTestSupport.await("the log upload", () -> upload() != null);
        File zip = upload();
        // The zip is named after the logger's log file followed by digits.
        assertTrue(zip.getName(), zip.getName().matches("TNATLogs\\.log_\\d+\\.zip"));
        StringBuilder content = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Joins the content of every entry, so the checks below do not depend on how the log
            // is split into entries.
            while (in.getNextEntry() != null) {
                content.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // the message and its stack trace, with the device description
        assertTrue(content.toString(), content.toString().contains("\"message\":\"disk on fire\""));
        assertTrue(content.toString(), content.toString().contains("java.lang.IllegalStateException: boom"));
        assertTrue(content.toString(), content.toString().contains("\"deploymentKey\":\"key-1\""));
    }

    @Test
    public void eachQueuedExportUploadsItsOwnLoggerAndALaterErrorIsExportedAgain() throws Exception {
        server = PritavexTestSupport.startServer();
        PritavexTestSupport.activeNetwork(ConnectivityManager.TYPE_WIFI);
        TULoggerImpl sdk = logger("TNATLogs");
        TULoggerImpl app = logger("TNATAppLogs");
        // both exports are queued before the queue runs either
        NetworkQueueController.disableQueue();
        // With the queue disabled, both loggers' exports are enqueued before either runs.
        // startQueueExecutions in finally restarts the queue even if logging throws.
        try {
            sdk.log(TUBaseLogCode.ERROR.low, "Probe", "sdk error", null);
            app.log(TUBaseLogCode.ERROR.low, "Probe", "app error", null);
        } finally {
            NetworkQueueController.startQueueExecutions();
        }
        // Exactly one upload per logger prefix: neither export swallows the other.
        PritavexTestSupport.await("both loggers' uploads", () -> uploads("TNATLogs.log_") == 1 && uploads("TNATAppLogs.log_") == 1);

        // once that export has ended, the next error is exported too
        Thread.sleep(1500);
        // After the 1.5 s wait, a new error on the same logger is exported again and makes a
        // second upload.
        sdk.log(TUBaseLogCode.ERROR.low, "Probe", "another sdk error", null);
        PritavexTestSupport.await("the second upload", () -> uploads("TNATLogs.log_") == 2);
    }

    @Test
    public void refusedExportsAreAllowedAgainOnceThePauseIsOver() throws Exception {
        TULoggerImpl sdk = logger("TNATLogs");
        // Reflection sets the private exportWaitingPeriod of this instance to 1000 ms.
        Field pause = TULoggerImpl.class.getDeclaredField("exportWaitingPeriod");
        pause.setAccessible(true);
        pause.setLong(sdk, 1000);
        // Three recorded failures make shouldExport(false) refuse for now.
        sdk.exportFailCount = 3;
        assertFalse(sdk.shouldExport(false));
        // errors keep asking every 300 ms; the pause of 1 s still ends
        boolean allowed = false;
        // Up to 8 polls 300 ms apart, 2.4 s in all. Asking during the pause must not extend it, so
        // the 1 s pause ends within those polls.
        for (int i = 0; i < 8 && !allowed; i++) {
            Thread.sleep(300);
            allowed = sdk.shouldExport(false);
        }
        assertTrue(allowed);
    }
}
