/*
 * Public entry point of the QoS SDK, forwarding every call to package classes: QosSdkInitializer
 * for the lifecycle, TestConfiguration for the stop flag and QosTestCoordinator for test runs. The
 * initializer must have run before either test method, which otherwise throws. Results reach
 * callers both through the returned flag and through a broadcast. The broadcast's action and extra
 * names come from SdkConfig through the getters here, so receivers should use these getters rather
 * than literal strings.
 */
package com.pritavex.qos.sdk;

import android.content.Context;
import android.os.Bundle;

import com.pritavex.utilities.TUException;

/**
 * The public face of the QoS testing SDK: initialisation, the stop request, the test runs and
 * the names of the result broadcast and its extras.
 */
public class TTQoSSDK {

    public static void initialize(Context context) {
        QosSdkInitializer.initialize(context);
    }

    /**
     * Reports the same state that both test methods check before they run.
     */
    public static boolean isInitialized() {
        return QosSdkInitializer.isInitialized();
    }

    public static void unInitializeSDK() {
        QosSdkInitializer.unInitializeSDK();
    }

    /**
     * Withdraws a stop request, so that tests run.
     */
    public static void startThroughputAndServerResponseTests() {
        // Only clears the flag; it starts no test itself, so a run call is still needed.
        TestConfiguration.setStopRequested(false);
    }

    /**
     * Requests a stop: a running test ends as stopped and broadcasts no result.
     */
    public static void stopThroughputAndServerResponseTests() {
        // The flag stays set until startThroughputAndServerResponseTests clears it.
        TestConfiguration.setStopRequested(true);
    }

    /**
     * Runs the server response test, then the download and upload tests, and broadcasts the
     * result with the QoS test action unless the test was stopped.
     *
     * @return true if both parts passed
     * @throws TUException if the SDK is not initialized
     */
    public static boolean runThroughputAndServerResponseTest(TTQoSDynamicTestContainer container, int connectionId,
                                                             int testTrigger, Bundle eventBundle) throws TUException {
        // Runs under the coordinator's lock, so concurrent callers wait. eventBundle is filled
        // only when the result is broadcast.
        return QosTestCoordinator.runTestWithThroughput(container, connectionId, testTrigger, eventBundle);
    }

    /**
     * Runs the server response test alone and broadcasts the result unless it was stopped.
     *
     * @return true if it passed
     * @throws TUException if the SDK is not initialized
     */
    public static boolean runServerResponseTest(TTQoSDynamicTestContainer container, int connectionId,
                                                int testTrigger, Bundle eventBundle) throws TUException {
        // Takes no lock. The throughput extras in its result carry placeholder values, and both
        // size extras carry the not-performed code.
        return QosTestCoordinator.runTestWithoutThroughput(container, connectionId, testTrigger, eventBundle);
    }

    /**
     * The action of the result broadcast.
     */
    public static String getQoSTestAction() {
        return SdkConfig.getQosTpAction();
    }

    // The names of the result broadcast's extras.

    public static String getQosTestExtraHasThroughput() {
        // Boolean extra: true after a throughput run and false after a server response run alone.
        return SdkConfig.getQosTestThroughputOccurred();
    }

    public static String getQoSTestExtraStartTime() {
        // Long extra in milliseconds from System.currentTimeMillis, stamped before the server
        // response test starts.
        return SdkConfig.getQosTestStartTime();
    }

    public static String getQosTestExtraEndTime() {
        // Long extra in milliseconds, stamped after the last phase finishes.
        return SdkConfig.getQosTestEndTime();
    }

    public static String getQoSTestExtraPassed() {
        // Boolean extra; for a throughput run it is true only when both phases passed.
        return SdkConfig.getQosTestPassed();
    }

    public static String getQosTestEndTxByteCount() {
        return SdkConfig.getQosTestEndTxByteCount();
    }

    public static String getQosTestEndRxByteCount() {
        return SdkConfig.getQosTestEndRxByteCount();
    }

    public static String getQosTestEndTxPacketCount() {
        return SdkConfig.getQosTestEndTxPacketCount();
    }

    public static String getQosTestEndRxPacketCount() {
        return SdkConfig.getQosTestEndRxPacketCount();
    }

    public static String getQosTestAvgJitt() {
        return SdkConfig.getQosTestAvgJitt();
    }

    public static String getQosTestMaxJitt() {
        return SdkConfig.getQosTestMaxJitt();
    }

    public static String getQosTestMinJitt() {
        return SdkConfig.getQosTestMinJitt();
    }

    public static String getQosTestAvgLat() {
        return SdkConfig.getQosTestAvgLat();
    }

    public static String getQosTestMaxLat() {
        return SdkConfig.getQosTestMaxLat();
    }

    public static String getQosTestMinLat() {
        return SdkConfig.getQosTestMinLat();
    }

    public static String getQosTestPacketsSent() {
        return SdkConfig.getQosTestPacketsSent();
    }

    public static String getQosTestPacketsLost() {
        return SdkConfig.getQosTestPacketsLost();
    }

    public static String getQosTestPacketLostPercent() {
        return SdkConfig.getQosTestPacketLostPercent();
    }

    public static String getQosTestPacketsOutOfSeq() {
        return SdkConfig.getQosTestPacketsOutOfSeq();
    }

    public static String getQosTestPacketsDiscarded() {
        return SdkConfig.getQosTestPacketsDiscarded();
    }

    public static String getQosTestPacketsDiscardPercent() {
        return SdkConfig.getQosTestPacketsDiscardPercent();
    }

    public static String getQosTestDlTp() {
        return SdkConfig.getQosTestDlTp();
    }

    public static String getQosTestUlTp() {
        return SdkConfig.getQosTestUlTp();
    }

    /**
     * Double extra even though sizes are whole numbers; it holds the not-performed code after a
     * server response run alone.
     */
    public static String getQosTestDltpTestSize() {
        return SdkConfig.getQosTestDltpTestSize();
    }

    public static String getQosTestUltpTestSize() {
        return SdkConfig.getQosTestUltpTestSize();
    }

    /**
     * Int extra carrying the testTrigger that the caller passed.
     */
    public static String getQosTestTrigger() {
        return SdkConfig.getQosTestTrigger();
    }

    /**
     * Int extra carrying the caller's connectionId.
     */
    public static String getQosConnectionID() {
        return SdkConfig.getQosConnectionID();
    }

    public static String getQoSTestDownloadThroughputDNS() {
        return SdkConfig.getQoSTestDownloadThroughputDNS();
    }

    public static String getQoSTestDownloadThroughputIP() {
        return SdkConfig.getQoSTestDownloadThroughputIP();
    }

    public static String getQoSTestUploadThroughputDNS() {
        return SdkConfig.getQoSTestUploadThroughputDNS();
    }

    public static String getQoSTestUploadThroughputIP() {
        return SdkConfig.getQoSTestUploadThroughputIP();
    }

    public static String getQoSTestServerResponseDNS() {
        return SdkConfig.getQoSTestServerResponseDNS();
    }

    public static String getQoSTestServerResponseIP() {
        return SdkConfig.getQoSTestServerResponseIP();
    }
}
