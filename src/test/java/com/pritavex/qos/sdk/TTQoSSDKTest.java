/*
 * Drives TTQoSSDK's echo and throughput tests against the local server and checks the result
 * broadcast. A TrafficStats shadow reports the server's own byte counters as the device's, so the
 * byte counts in a result can be compared exactly with what the server moved. setUp starts the
 * server, points the shadow at it, initialises the SDK, enables the tests and starts collecting
 * broadcasts of the QoS action. Each test builds a plan from the configuration the server serves,
 * runs it and reads the Bundle that result() returns. Tests that script their own UDP echo stop
 * the server first to free its port.
 */
package com.pritavex.qos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Looper;

import com.pritavex.qos.sdk.TTQoSTestSize.TestSize;
import com.pritavex.utilities.PritavexTestSupport;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices.TULocationRequestType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import localserver.LocalServer;
import localserver.QosEndpoints;

/** The QoS tests, run through TTQoSSDK as the collection SDK runs them, against the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TTQoSSDKTest.ServerTrafficStats.class)
public class TTQoSSDKTest {

    /**
     * The device's traffic counters: the bytes the local server really sent to it and took from
     * it. Bytes on their way have left the device, so the sent count is read once the server has
     * taken them in.
     */
    @Implements(TrafficStats.class)
    public static class ServerTrafficStats extends ShadowTrafficStats {
        /**
         * Static because the shadow's methods are static; setUp points it at each new server's
         * endpoints.
         */
        static QosEndpoints server;

        @Implementation
        protected static long getTotalRxBytes() {
            // What the server sent is what the device received; the method returns UNSUPPORTED
            // when no server is set.
            return server == null ? TrafficStats.UNSUPPORTED : server.sent.get();
        }

        @Implementation
        protected static long getTotalTxBytes() {
            if (server == null) {
                return TrafficStats.UNSUPPORTED;
            }
            long seen;
            // Reads the server's received count, sleeps 100 ms (100000000 ns) and reads again
            // until two reads agree; for example, reads of 200000 then 256000 loop once more, and
            // 256000 read twice returns 256000.
            do {
                seen = server.received.get();
                LockSupport.parkNanos(100000000L);
            } while (server.received.get() != seen);
            return seen;
        }
    }

    private final Context context = PritavexTestSupport.context();
    private LocalServer server;
    private List<Intent> results;

    @Before
    public void setUp() throws Exception {
        server = PritavexTestSupport.startServer();
        ServerTrafficStats.server = server.qos;
        // initialize comes before startThroughputAndServerResponseTests, and results starts
        // collecting the QoS action before any test runs, so no broadcast is missed.
        TTQoSSDK.initialize(context);
        TTQoSSDK.startThroughputAndServerResponseTests();
        results = PritavexTestSupport.received(TTQoSSDK.getQoSTestAction());
    }

    @After
    public void tearDown() {
        stopServer();
        // Re-enables the tests, which aStopRequestedMidTestEndsItAsStoppedWithoutAResult stops.
        TTQoSSDK.startThroughputAndServerResponseTests();
    }

    private void stopServer() {
        // The field is null once a test has stopped the server early, so tearDown does not stop it
        // twice.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** A test plan whose servers are those of the configuration the local server serves. */
    private TTQoSDynamicTestContainer plan(String size, String packets, String timeout, JSONObject qtServers) throws Exception {
        JSONObject qos;
        // The "\\A" delimiter makes the scanner's one token the whole response body, which is
        // parsed as JSON and read at nat.default.qos.
        try (Scanner in = new Scanner(new URL(server.baseUrl() + "/config/configlookup").openStream(), "UTF-8")) {
            qos = new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("nat").getJSONObject("default").getJSONObject("qos");
        }
        // Only the size, packet count, timeout and qtServers object vary between plans; the three
        // test URLs come from the served configuration, and the other arguments are fixed.
        return new TTQoSDynamicTestContainer(new JSONArray(), new JSONArray(), new JSONArray(), new JSONArray(), size, "10", "10",
            "0", "0", "plan", qtServers, qos.getString("downloadThroughputTestUrl"), qos.getString("uploadThroughputTestUrl"),
            qos.getString("qosServerResponseTestUrl"), "1", packets, timeout, "5");
    }

    private Bundle result() throws InterruptedException {
        // Waits for the first broadcast and reads its extras; any later broadcasts are left in
        // results.
        PritavexTestSupport.await("the QoS result", () -> !results.isEmpty());
        return results.get(0).getExtras();
    }

    @Test
    public void serverResponseTestBroadcastsLatencyJitterAndLossFromTheEchoReplies() throws Exception {
        // Connection id 7 and trigger 3 are expected back as the broadcast's connection and
        // trigger extras.
        assertTrue(TTQoSSDK.runServerResponseTest(plan("1", "10", "5", new JSONObject()), 7, 3, new Bundle()));

        Bundle result = result();
        assertFalse(result.getBoolean(TTQoSSDK.getQosTestExtraHasThroughput()));
        assertTrue(result.getBoolean(TTQoSSDK.getQoSTestExtraPassed()));
        assertEquals(7, result.getInt(TTQoSSDK.getQosConnectionID()));
        assertEquals(3, result.getInt(TTQoSSDK.getQosTestTrigger()));
        assertEquals("127.0.0.1", result.getString(TTQoSSDK.getQoSTestServerResponseIP()));
        // All 10 packets are sent, and none are lost or out of order, as the local echo answers
        // each one.
        assertEquals(10, result.getInt(TTQoSSDK.getQosTestPacketsSent()));
        assertEquals(0, result.getDouble(TTQoSSDK.getQosTestPacketsLost()), 0);
        assertEquals(0, result.getDouble(TTQoSSDK.getQosTestPacketsOutOfSeq()), 0);
        double min = result.getDouble(TTQoSSDK.getQosTestMinLat());
        double avg = result.getDouble(TTQoSSDK.getQosTestAvgLat());
        double max = result.getDouble(TTQoSSDK.getQosTestMaxLat());
        // The latency bounds are loose because loopback timing varies; only their order and an
        // upper limit of 1000 are fixed.
        assertTrue(min + " " + avg + " " + max, 0 <= min && min <= avg && avg <= max && max < 1000);
        double jitter = result.getDouble(TTQoSSDK.getQosTestAvgJitt());
        assertTrue(jitter + "", 0 <= jitter && jitter <= max);
    }

    @Test
    public void throughputTestBroadcastsRatesFromTheBytesTheServerMoved() throws Exception {
        assertTrue(TTQoSSDK.runThroughputAndServerResponseTest(plan("1", "10", "5", new JSONObject()), 8, 1, new Bundle()));

        Bundle result = result();
        assertTrue(result.getBoolean(TTQoSSDK.getQosTestExtraHasThroughput()));
        // the micro test moves 250 KiB each way, all of it through the server
        assertEquals(256000, server.qos.sent.get());
        assertEquals(256000, server.qos.received.get());
        // The server was started fresh in setUp, so its counters, and through the shadow the end
        // byte counts, hold exactly this test's 256000 bytes.
        assertEquals(256000, result.getDouble(TTQoSSDK.getQosTestDltpTestSize()), 0);
        assertEquals(256000, result.getDouble(SdkConfig.getQosTestDlTpBytes()), 0);
        assertEquals(256000, result.getLong(TTQoSSDK.getQosTestEndRxByteCount()));
        assertEquals(256000, result.getLong(TTQoSSDK.getQosTestEndTxByteCount()));
        assertTrue(result.getDouble(TTQoSSDK.getQosTestDlTp()) > 0);
        assertTrue(result.getDouble(TTQoSSDK.getQosTestUlTp()) > 0);
        assertEquals("127.0.0.1", result.getString(TTQoSSDK.getQoSTestUploadThroughputIP()));
    }

    /** The plan with another download server and echo host. */
    private static TTQoSDynamicTestContainer withServers(TTQoSDynamicTestContainer plan, String download, String echo) {
        // Keeps the plan's size, qtServers, upload URL, packet count and timeout, and replaces
        // only the download URL and the echo host.
        return new TTQoSDynamicTestContainer(new JSONArray(), new JSONArray(), new JSONArray(), new JSONArray(), plan.getThroughputTestSize(),
            "10", "10", "0", "0", "plan", plan.getQtServers(), download, plan.getUploadThroughputURL(), echo, "1",
            plan.getNumberOfServerResponseTestPackets(), plan.getServerResponseTestTimeout(), "5");
    }

    @Test
    public void aThroughputTestWhoseEchoOrDownloadFailsIsReportedFailed() throws Exception {
        TTQoSDynamicTestContainer plan = plan("1", "10", "5", new JSONObject());
        // no echo answers on 127.0.0.2; then the echo answers but the download is not there
        assertFalse(TTQoSSDK.runThroughputAndServerResponseTest(withServers(plan("1", "10", "1", new JSONObject()),
            plan.getDownloadThroughputURL(), "127.0.0.2"), 1, 1, new Bundle()));
        assertFalse(TTQoSSDK.runThroughputAndServerResponseTest(withServers(plan, server.baseUrl() + "/qos/missing", "127.0.0.1"), 1, 1, new Bundle()));

        PritavexTestSupport.await("two results", () -> results.size() == 2);
        assertFalse(results.get(0).getBooleanExtra(TTQoSSDK.getQoSTestExtraPassed(), true));
        // The first result still carries a download rate above zero, so the download runs even
        // after the echo fails; the second carries a latency, so the echo ran and the missing
        // download failed it.
        assertTrue(results.get(0).getDoubleExtra(TTQoSSDK.getQosTestDlTp(), 0) > 0);
        assertFalse(results.get(1).getBooleanExtra(TTQoSSDK.getQoSTestExtraPassed(), true));
        assertTrue(results.get(1).getDoubleExtra(TTQoSSDK.getQosTestAvgLat(), -1) >= 0);
    }

    @Test
    public void anUploadWhoseLengthIsNoWholeNumberOfKibibytesSendsItAll() {
        // 1000 is not a multiple of 1024, yet the server's count must reach exactly 1000, so the
        // last partial block is sent too.
        Bundle upload = ThroughputTester.runUploadTest(1000, server.baseUrl() + QosEndpoints.UPLOAD, context, 10000, false);

        assertEquals(1000, server.qos.received.get());
        assertTrue(upload.getDouble(TTQoSSDK.getQosTestUlTp()) > 0);
    }

    @Test
    public void aStopRequestedMidTestEndsItAsStoppedWithoutAResult() throws Exception {
        TTQoSDynamicTestContainer plan = plan("1", "10", "5", new JSONObject());
        AtomicBoolean passed = new AtomicBoolean(true);
        // The run blocks until it is done, so it goes on its own thread while this one requests
        // the stop.
        Thread run = new Thread(() -> {
            try {
                passed.set(TTQoSSDK.runThroughputAndServerResponseTest(plan, 1, 1, new Bundle()));
            } catch (TUException e) {
                throw new AssertionError(e);
            }
        });
        run.start();
        Thread.sleep(500); // the replies are still awaited
        TTQoSSDK.stopThroughputAndServerResponseTests();
        // join waits at most 10 seconds (10000 ms) for the stopped run to return.
        run.join(10000);

        assertFalse(passed.get());
        // Idling first lets any broadcast posted to the main looper arrive before results is
        // checked; the server's zero sent count shows the download never began.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        assertEquals(0, server.qos.sent.get());
    }

    @Test
    public void theNearestServerIsTestedAndTheConfiguredOnesFillWhatItLacks() throws Exception {
        Application app = (Application) context;
        // Fine location permission lets the location services start and take the simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TUGooglePlayLocationServices services = new TUGooglePlayLocationServices();
        try {
            services.connectToLocationServicesAndStart(app, true, 0, 1000, TULocationRequestType.PRIORITY_HIGH_ACCURACY);
            shadowOf(Looper.getMainLooper()).idle();
            Location paris = new Location(LocationManager.GPS_PROVIDER);
            paris.setLatitude(48.85);
            paris.setLongitude(2.35);
            paris.setTime(System.currentTimeMillis());
            // The fix at 48.85, 2.35 lies far nearer the server at 50.8, 4.4 than the one at 35.7,
            // 139.7, so brussels.test is the nearest.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(paris);
            shadowOf(Looper.getMainLooper()).idle();

            String tokyo = "{\"server\":\"tokyo.test\",\"downloadThroughput\":\"http://tokyo.test/d\",\"latitude\":35.7,\"longitude\":139.7}";
            TTQoSDynamicTestContainer plan = plan("1", "10", "5", new JSONObject("{\"qtServers\":[" + tokyo
                + ",{\"server\":\"brussels.test\",\"downloadThroughput\":\"http://brussels.test/d\",\"latitude\":50.8,\"longitude\":4.4}]}"));
            // urls holds the download URL, the upload URL and the echo host; the upload comes from
            // the plan because no qtServers entry names one.
            String[] urls = TestConfiguration.getTestUrls(plan);
            assertEquals("http://brussels.test/d", urls[0]);
            assertEquals(plan.getUploadThroughputURL(), urls[1]);
            assertEquals("brussels.test", urls[2]);
            assertEquals("brussels.test", TestConfiguration.getServerResponseUrl(plan));

            // a nearest server that names no host leaves the echo test on the configured host
            plan = plan("1", "10", "5", new JSONObject("{\"qtServers\":[" + tokyo + ",{\"latitude\":50.8,\"longitude\":4.4}]}"));
            assertEquals("127.0.0.1", TestConfiguration.getServerResponseUrl(plan));
            assertEquals("127.0.0.1", TestConfiguration.getTestUrls(plan)[2]);
        } finally {
            // Location updates are stopped even when an assert fails.
            services.stopLocationUpdates();
        }
    }

    @Test
    public void sizeNumbersGiveTheirByteCountsAndUnknownNumbersTheDefault() {
        for (TestSize size : TestSize.values()) {
            // Each size round-trips through its number, and its download is never smaller than its
            // upload.
            assertSame(size, TestSize.getTestSizeFromInt(size.getNumberValue()));
            TestSizeParams params = new TestSizeParams(size);
            assertTrue(size.name(), params.getUploadTestSize() > 0 && params.getDownloadTestSize() >= params.getUploadTestSize());
        }
        // 0 is no size number, so it maps to MEDIUM_LARGE_TEST.
        assertSame(TestSize.MEDIUM_LARGE_TEST, TestSize.getTestSizeFromInt(0));
        TestSizeParams micro = new TestSizeParams(TestSize.getTestSizeFromInt(1));
        assertEquals(250 * 1024, micro.getUploadTestSize());
        assertEquals(250 * 1024, micro.getDownloadTestSize());
        TestSizeParams massive = new TestSizeParams(TestSize.MASSIVE_TEST5025);
        // MASSIVE_TEST5025 moves 25 MiB up and 50 MiB down.
        assertEquals(25 * 1024 * 1024, massive.getUploadTestSize());
        assertEquals(50 * 1024 * 1024, massive.getDownloadTestSize());
    }

    @Test
    public void lostDuplicatedAndReorderedRepliesAreCounted() throws Exception {
        TTQoSDynamicTestContainer plan = plan("1", "10", "5", new JSONObject());
        stopServer(); // frees the echo port for an echo that drops reply 2, doubles 8 and swaps 5 and 6
        try (DatagramSocket echo = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 10050))) {
            // Requests arrive one byte each, with the first byte as the sequence number; with
            // requests 0 to 9 in order, the replies leave as 0, 1, 3, 4, 6, 5, 7, 8, 8, 9, and
            // holding reply 5 until 6 relies on 5 arriving first.
            new Thread(() -> {
                try {
                    DatagramPacket held = null;
                    for (int i = 0; i < 10; i++) {
                        DatagramPacket packet = new DatagramPacket(new byte[1], 1);
                        echo.receive(packet);
                        int sequence = packet.getData()[0];
                        if (sequence == 5) {
                            held = packet;
                        } else if (sequence != 2) {
                            echo.send(packet);
                        }
                        if (sequence == 8) {
                            echo.send(packet);
                        } else if (sequence == 6) {
                            echo.send(held);
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }).start();
            // Closing the socket at the end of the try ends the thread's receive, and the catch
            // absorbs the exception.
            assertTrue(TTQoSSDK.runServerResponseTest(plan, 1, 1, new Bundle()));
        }

        Bundle result = result();
        assertEquals(1, result.getDouble(TTQoSSDK.getQosTestPacketsLost()), 0);
        // 1 lost of 10 sent is 10 percent.
        assertEquals(10, result.getDouble(TTQoSSDK.getQosTestPacketLostPercent()), 0);
        // every reply that does not follow its predecessor: 3, 6, 5 and 7
        assertEquals(4, result.getDouble(TTQoSSDK.getQosTestPacketsOutOfSeq()), 0);
        assertEquals(5, result.getDouble(TTQoSSDK.getQosTestPacketsDiscarded()), 0);
        // 5 discarded of 10 sent is 50 percent.
        assertEquals(50, result.getDouble(TTQoSSDK.getQosTestPacketsDiscardPercent()), 0);
    }

    @Test
    public void failedServerResponseTestsReportErrorCodesNotZeros() throws Exception {
        // All three plans are built before the server stops, because plan() reads its
        // configuration from the server.
        TTQoSDynamicTestContainer silent = plan("1", "10", "1", new JSONObject());
        // "ten" is not a numeral, unlike the packet counts of the other plans.
        TTQoSDynamicTestContainer malformed = plan("1", "ten", "5", new JSONObject());
        TTQoSDynamicTestContainer answered = plan("1", "10", "5", new JSONObject());
        stopServer(); // nothing answers on the echo port

        assertFalse(TTQoSSDK.runServerResponseTest(silent, 1, 1, new Bundle()));
        assertFalse(TTQoSSDK.runServerResponseTest(malformed, 1, 1, new Bundle()));
        // an echo that also returns a late reply of an earlier, longer test: the measures cannot be taken
        try (DatagramSocket echo = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 10050))) {
            new Thread(() -> {
                try {
                    for (int i = 0; i < 10; i++) {
                        DatagramPacket packet = new DatagramPacket(new byte[1], 1);
                        echo.receive(packet);
                        echo.send(packet);
                        // Each request is echoed; after the tenth, a copy carrying sequence byte
                        // 15, beyond the ten requests, follows.
                        if (i == 9) {
                            packet.getData()[0] = 15;
                            echo.send(packet);
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }).start();
            assertFalse(TTQoSSDK.runServerResponseTest(answered, 1, 1, new Bundle()));
        }
        PritavexTestSupport.await("three results", () -> results.size() == 3);
        for (Intent result : results) {
            assertFalse(result.getBooleanExtra(TTQoSSDK.getQoSTestExtraPassed(), true));
            // Failed tests carry TUException's default error code, not zero, in latency and loss.
            assertEquals(TUException.getDefaultErrorCode(), result.getDoubleExtra(TTQoSSDK.getQosTestAvgLat(), 0), 0);
            assertEquals(TUException.getDefaultErrorCode(), result.getDoubleExtra(TTQoSSDK.getQosTestPacketsLost(), 0), 0);
        }

        // After unInitializeSDK, the run must throw TUException instead of running.
        TTQoSSDK.unInitializeSDK();
        try {
            TTQoSSDK.runServerResponseTest(silent, 1, 1, new Bundle());
            fail("ran uninitialised");
        } catch (TUException expected) {
            // initialise first
        }
    }

    @Test
    public void aContinuousTestWhoseDownloadEndsBeforeItSettlesIsStillReported() throws Exception {
        // the configured download is 250 KiB, over before a continuous test's samples settle
        assertTrue(TTQoSSDK.runThroughputAndServerResponseTest(plan("10", "10", "5", new JSONObject()), 1, 1, new Bundle()));

        Bundle result = result();
        assertEquals(256000, result.getDouble(SdkConfig.getQosTestDlTpBytes()), 0);
        assertTrue(result.getDouble(TTQoSSDK.getQosTestDlTp()) > 0);
        assertTrue(result.getDouble(TTQoSSDK.getQosTestUlTp()) > 0);
    }
}
