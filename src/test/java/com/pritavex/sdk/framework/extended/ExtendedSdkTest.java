/*
 * Checks that TutelaSDKConfig's builder keeps one init mode at a time. Also checks that a
 * configuration signed for the test certificate is taken in only after
 * TutelaSDKExtended.verifyDSCUsingCertificate has installed that certificate.
 */
package com.pritavex.sdk.framework.extended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pritavex.sdk.framework.extended.TutelaSDKConfig.TutelaSDKInitMode;
import com.pritavex.utilities.PritavexTestSupport;
import com.pritavex.utilities.dsc.UpdateManager;
import com.pritavex.utilities.dsc.UpdateManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ExtendedSdkTest {

    /**
     * Joins the letters of every mode flag that is set, so a config with two flags would show
     * both, not just one.
     */
    private static String modes(TutelaSDKConfig c) {
        return (c.isBackground() ? "B" : "") + (c.isForeground() ? "F" : "") + (c.isBackgroundService() ? "BS" : "") + (c.isForegroundService() ? "FS" : "");
    }

    @Test
    public void theBuilderKeepsOneInitMode() {
        // No init mode gives the background-service default, as initMode(null) does; one reused
        // builder shows that each initMode call replaces the last.
        assertEquals("BS", modes(TutelaSDKConfig.builder().build()));
        TutelaSDKConfig.ConfigBuilder builder = TutelaSDKConfig.builder().initMode(TutelaSDKInitMode.FOREGROUND_SERVICE);
        assertEquals("FS", modes(builder.build()));
        assertEquals("F", modes(builder.initMode(TutelaSDKInitMode.FOREGROUND).build()));
        assertEquals("BS", modes(builder.initMode(null).build()));
    }

    @Test
    public void theConfigurationCertificateLetsSignedConfigurationsIn() throws Exception {
        Context context = PritavexTestSupport.context();
        LocalServer server = PritavexTestSupport.startServer();
        try {
            UpdateManager manager = UpdateManagerFactory.getAnUpdateManager(context);
            manager.refreshConfiguration(false);
            // Before the certificate is installed, the refreshed meta section lacks
            // updateFrequency; afterwards it has it and a signature is recorded.
            assertFalse(manager.getConfigurationJSON("meta").contains("updateFrequency"));

            TutelaSDKExtended.verifyDSCUsingCertificate(context, PritavexTestSupport.certificate());
            manager.refreshConfiguration(false);
            assertTrue(manager.getConfigurationJSON("meta").contains("updateFrequency"));
            assertNotNull(manager.getLastValidSignature());
        } finally {
            // The server is stopped even when an assert fails.
            server.stop();
        }
    }
}
