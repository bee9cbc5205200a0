package com.pritavex.utilities.logger;

import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.pritavex.utilities.PritavexTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class TULogTest {

    private LocalServer server;

    @After
    public void stop() {
        TULog.clearLoggers();
        server.stop();
    }

    /** The upload the sink holds, once one has arrived. */
    private File upload() {
        File[] files = server.pritavex.uploads.toFile().listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    public void anErrorIsWrittenZippedAndUploadedOnWifi() throws Exception {
        server = PritavexTestSupport.startServer();
        PritavexTestSupport.activeNetwork(ConnectivityManager.TYPE_WIFI);
        TULog.init(new TULoggerConfig(PritavexTestSupport.context(), "key-1", "TNATLogs", "4.5.154", "9", "0"));

        TULog.utilitiesLog(TUBaseLogCode.ERROR.low, "Probe", "disk on fire", new IllegalStateException("boom"));

        PritavexTestSupport.await("the log upload", () -> upload() != null);
        File zip = upload();
        assertTrue(zip.getName(), zip.getName().matches("TNATLogs\\.log_\\d+\\.zip"));
        StringBuilder content = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            while (in.getNextEntry() != null) {
                content.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // the message and its stack trace, with the device description
        assertTrue(content.toString(), content.toString().contains("\"message\":\"disk on fire\""));
        assertTrue(content.toString(), content.toString().contains("java.lang.IllegalStateException: boom"));
        assertTrue(content.toString(), content.toString().contains("\"deploymentKey\":\"key-1\""));
    }
}
