/*
 * Helpers shared by the SDK tests. They start the local server and write its URLs into the stored
 * configuration, make a network type active, collect local broadcasts, and wait on the main
 * looper. startServer must run before code reads the "tut" or "configLookupUrl" settings, because
 * it writes both. Broadcasts collected by received arrive only when the main looper runs, so
 * callers either idle it or use await.
 */
package com.pritavex.utilities;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.dsc.CPPSharedPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/** What the SDK tests share: the local server behind the SDK's settings, the network, broadcasts. */
public final class PritavexTestSupport {

    public static Context context() {
        // The Robolectric application, which each test gets fresh.
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the local server and points the SDK's server settings at it. */
    public static LocalServer startServer() throws IOException {
        LocalServer server = new LocalServer();
        String base = server.baseUrl();
        CPPSharedPreferences settings = new CPPSharedPreferences(context());
        // Points the deployment check, the default log upload and the export log server at the
        // same base URL. The JSON is built by concatenation, so the base URL must contain no quote
        // characters.
        settings.putLatestConfiguration("tut", "{\"tutDeploymentCheckUrl\":\"" + base + "/tokenCheck.php\","
            + "\"tutLogDefaultLoggingUrl\":\"" + base + "/upload.php\",\"tutExportLogServerUrl\":\"" + base + "/upload.php\"}");
        // Sets the URL that configuration refreshes fetch from.
        settings.putLatestConfiguration("configLookupUrl", base + "/config/configlookup");
        return server;
    }

    public static String certificate() throws IOException {
        // The path is relative, so it resolves against the working directory of the test run. The
        // PEM is read as ASCII.
        return new String(Files.readAllBytes(Paths.get("stubs/server/localserver/pritavex-dsc-cert.pem")), StandardCharsets.US_ASCII);
    }

    /** Makes a connected network of that type (ConnectivityManager.TYPE_*) the active one. */
    public static void activeNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds a CONNECTED, available network with subtype 0 and makes it the active one in the
        // shadow ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Collects the local broadcasts of one action. */
    public static List<Intent> received(String action) {
        // A copy-on-write list lets tests iterate over it or take sublists while deliveries keep
        // adding entries.
        final List<Intent> intents = new CopyOnWriteArrayList<>();
        // Each call adds one more receiver to the application's LocalBroadcastManager, matching
        // only this action.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline is fixed once. A condition that already holds returns at once, before any
        // idling.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // Runs the posted main-thread work, so that broadcasts and callbacks can make the
            // condition true.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The 20 ms pause gives background threads time between polls.
            Thread.sleep(20);
        }
    }
}
