/*
 * Tests the configuration refresh against the local server. The signed configuration is fetched,
 * checked against the installed certificate, stored and applied, and it is refused when its
 * signature does not check. Each test starts the server, which writes the lookup URL, and collects
 * the "TU: Configuration_Refreshed" broadcasts. The refresh helper reads the extras of the first
 * broadcast sent after its call, and the server is stopped after each test.
 */
package com.pritavex.utilities.dsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pritavex.utilities.PritavexTestSupport;
import com.pritavex.utilities.security.TUSecurity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Base64;
import java.util.List;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private final Context context = PritavexTestSupport.context();
    private LocalServer server;
    private List<Intent> refreshed;

    @Before
    public void start() throws Exception {
        server = PritavexTestSupport.startServer();
        refreshed = PritavexTestSupport.received("TU: Configuration_Refreshed");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Refreshes and tells whether the download succeeded and whether it was unchanged. */
    private String refresh() {
        // The index of the next broadcast. If the refresh sends none, get(before) throws and the
        // test fails.
        int before = refreshed.size();
        UpdateManagerFactory.getAnUpdateManager(context).refreshConfiguration(false);
        // Idling delivers the refresh result broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = refreshed.get(before);
        // Yields "success", "success, unchanged" or "failure".
        return (intent.getBooleanExtra("TU: DOWNLOAD_DSC_SUCCESS", false) ? "success" : "failure")
            + (intent.getBooleanExtra("TU: UNCHANGED_CONFIGURATION", false) ? ", unchanged" : "");
    }

    @Test
    public void theSignedConfigurationIsFetchedStoredAndApplied() throws Exception {
        // The certificate must be installed before the refresh so that the server's signature can
        // check.
        TUSecurity.setCertificate(context, PritavexTestSupport.certificate());
        assertEquals("success", refresh());

        UpdateManager manager = UpdateManagerFactory.getAnUpdateManager(context);
        // The stored "meta" section carries the server's updateFrequency of 86400.
        assertEquals("86400", new JSONObject(manager.getConfigurationJSON("meta")).getString("updateFrequency"));
        assertNotNull(manager.getLastValidSignature());
        assertTrue(manager.getLastRefreshTime().getTime() > 0);
        // the "tut" section now gives the utilities their servers
        assertEquals(server.baseUrl() + "/register.php", TUUpdaterFactory.getATuUpdater(context).getLatestRegistrationUrl());

        // A second fetch of the same configuration still succeeds and is reported as unchanged.
        assertEquals("success, unchanged", refresh());
    }

    @Test
    public void aConfigurationWhoseSignatureDoesNotCheckIsRefused() throws Exception {
        // without a certificate, not even the server's own signature checks
        assertEquals("failure", refresh());

        // From here on the certificate is present, so each failure below comes from the forged
        // responses.
        TUSecurity.setCertificate(context, PritavexTestSupport.certificate());
        // /forged serves the real configuration with 86400 changed to 60, but under the signature
        // of the original body, so the signature no longer matches.
        server.http.createContext("/forged", exchange -> {
            byte[] body;
            // The body and the Signature header come from two separate requests to the real
            // endpoint.
            try (InputStream in = new URL(server.baseUrl() + "/config/configlookup").openStream()) {
                body = new String(in.readAllBytes(), "UTF-8").replace("86400", "60").getBytes("UTF-8");
            }
            String signature = new URL(server.baseUrl() + "/config/configlookup").openConnection().getHeaderField("Signature");
            exchange.getResponseHeaders().set("Signature", signature);
            // The length is taken from the altered body, which is two bytes shorter than the
            // original.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Refreshes now fetch from /forged instead of the real lookup path.
        new CPPSharedPreferences(context).putLatestConfiguration("configLookupUrl", server.baseUrl() + "/forged");
        assertEquals("failure", refresh());
        // an unreadable signature is refused too
        server.http.removeContext("/forged");
        // The old /forged context is removed first, because HttpServer refuses a second context on
        // the same path.
        server.http.createContext("/forged", exchange -> {
            exchange.getResponseHeaders().set("Signature", Base64.getEncoder().encodeToString(new byte[256]));
            // The declared length of 2 matches the two-byte body "{}".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes("UTF-8"));
            exchange.close();
        });
        assertEquals("failure", refresh());

        UpdateManager manager = UpdateManagerFactory.getAnUpdateManager(context);
        // Only failed refreshes ran in this test, so nothing was stored: the meta section is
        // empty, there is no signature, and no refresh time is after the epoch.
        assertEquals("", manager.getConfigurationJSON("meta"));
        assertNull(manager.getLastValidSignature());
        assertFalse(manager.getLastRefreshTime().getTime() > 0);
    }
}
