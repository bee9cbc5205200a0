package com.pritavex.qos.sdk;

import android.content.Context;

import com.pritavex.utilities.TUException;

/**
 * Configuration class that holds the static keys, timeouts and defaults used
 * by the SDK and provides access methods to those values.
 */
class SdkConfig {
    /**
     * The Actions, ServerProperties and ExtraNames below are used to obtain the
     * corresponding values.
     */
    /**
     * The property key for the throughput download server.
     */
    static final String downloadThroughputServerProperty = "TTQoSSDK.getDownloadThroughputServer";
    /**
     * The property key for the throughput upload server.
     */
    static final String uploadThroughputServerProperty = "TTQoSSDK.getUploadThroughputServer";

    /**
     * The property key for the server time test server.
     */
    static final String serverResponseTestHostProperty = "TTQoSSDK.getServerResponseTestHost";
    /**
     * The key for the action that is broadcast when data collection stops.
     */
    private static final String qosTestStoppedKey = "TTQoS: QOS_TEST_STOPPED";
    /**
     * The key for the action that is broadcast when data collection starts.
     */
    private static final String qosTestStartedKey = "TTQoS: TEST_STARTED";
    /**
     * The key for the action resulting from a broadcast intent filter.
     */
    private static final String qosTpKey = "TTQoS: QoSTP_Action";
    /**
     * The key for the extra in the QOS_TEST_STOPPED_ACTION that holds whether
     * the test passed.
     */
    private static final String qosTestPassedKey = "TTQoS: PASSED";

    /**
     * The key for the extra in the QOS_TEST_STOPPED_ACTION that defines if a
     * throughput test occurred.
     */
    private static final String qosTestHasThroughputKey = "TTQoS: THROUGHPUT_TEST_OCCURRED";
    /**
     * The key for the extra in the QOS_TEST_STOPPED_ACTION that defines the
     * start time.
     */
    private static final String qosTestStartTimeKey = "TTQoS: START_TIME";
    /**
     * The key for the extra in the QOS_TEST_STOPPED_ACTION that defines the end
     * time.
     */
    private static final String qosTestEndTimeKey = "TTQoS: END_TIME";

    /**
     * The key for the extra in the QOS_TEST_STARTED_ACTION that defines if a
     * throughput test was requested.
     */
    private static final String qosTestStartHasThroughputKey = "TTQoS: THROUGHPUT_TEST_OCCURRED";

    /**
     * The key for the throughput download ip extra in the Intent when
     * broadcasted.
     */
    private static final String dltpIpKey = "TTQoS: DLTP_IP";
    /**
     * The key for the throughput download dns extra in the Intent when
     * broadcasted.
     */
    private static final String dltpDnsKey = "TTQoS: DLTP_DNS";
    /**
     * The key for the throughput upload ip extra in the Intent when broadcasted.
     */
    private static final String ultpIpKey = "TTQoS: ULTP_IP";
    /**
     * The key for the throughput upload dns extra in the Intent when
     * broadcasted.
     */
    private static final String ultpDnsKey = "TTQoS: ULTP_DNS";

    /**
     * The key for the server response test ip extra in the Intent when
     * broadcasted.
     */
    private static final String serverResponseIpKey = "TTQoS: SERVER_RESPONSE_IP";

    /**
     * The key for the server response test dns extra in the Intent when
     * broadcasted.
     */
    private static final String serverResponseDnsKey = "TTQoS: SERVER_RESPONSE_DNS";

    /**
     * The key for the end rx byte count extra in the Intent when broadcasted.
     */
    private static final String endRxByteCountKey = "TTQoS: END_RX_BYTE_COUNT";
    /**
     * The key for the end rx packet count extra in the Intent when broadcasted.
     */
    private static final String endRxPacketCountKey = "TTQoS: END_RX_PACKET_COUNT";
    /**
     * The key for the end tx byte count extra in the Intent when broadcasted.
     */
    private static final String endTxByteCountKey = "TTQoS: END_TX_BYTE_COUNT";
    /**
     * The key for the end tx packet count extra in the Intent when broadcasted.
     */
    private static final String endTxPacketCountKey = "TTQoS: END_TX_PACKET_COUNT";

    /**
     * The key for the connection id extra in the Intent when broadcasted.
     */
    private static final String connectionIdKey = "TTQoS: CONNECTION_ID";
    /**
     * The key for the test trigger extra in the Intent when broadcasted.
     */
    private static final String testTriggerKey = "TTQoS: TEST_TRIGGER";

    /**
     * The key for the RSSI extra.
     */
    private static final String rssiKey = "TTQoS: RSSI";

    /**
     * The key for the Link Speed extra.
     */
    private static final String linkSpeedKey = "TTQoS: LINK_SPEED";

    /**
     * The key for the download throughput bytes extra in the Intent when broadcasted.
     */
    private static final String downloadThroughputBytesKey = "TTQoS: DOWNLOAD_THROUGHPUT_BYTES";

    /**
     * The key for the upload throughput bytes extra in the Intent when broadcasted.
     */
    private static final String uploadThroughputBytesKey = "TTQoS: UPLOAD_THROUGHPUT_BYTES";

    /**
     * The key for the downloadThroughput extra in the Intent when broadcasted.
     */
    private static final String downloadThroughputKey = "TTQoS: DOWNLOAD_THROUGHPUT";

    /**
     * The key for the uploadThroughput extra in the Intent when broadcasted.
     */
    private static final String uploadThroughputKey = "TTQoS: UPLOAD_THROUGHPUT";

    /**
     * The key for the packets sent extra in the Intent when broadcasted.
     */
    private static final String packetsSentKey = "TTQoS: PACKETS_SENT";

    /**
     * The key for the packets lost extra in the Intent when broadcasted.
     */
    private static final String packetsLostKey = "TTQoS: PACKETS_LOST";

    /**
     * The key for the packet lost percent extra in the Intent when broadcasted.
     */
    private static final String packetLossPercentKey = "TTQoS: PACKET_LOST_PERCENT";

    /**
     * The key for the packets discarded extra in the Intent when broadcasted.
     */
    private static final String packetsDiscardedKey = "TTQoS: PACKETS_DISCARDED";

    /**
     * The key for the packets discarded percent extra in the Intent when
     * broadcasted.
     */
    private static final String packetsDiscardPercentKey = "TTQoS: PACKETS_DISCARD_PERCENT";

    /**
     * The key for the packets out of sequence extra in the Intent when
     * broadcasted.
     */
    private static final String packetsOutOfSeqKey = "TTQoS: PACKETS_OUT_OF_SEQ";

    /**
     * The key for the average jitter extra in the Intent when broadcasted.
     */
    private static final String avgJitterKey = "TTQoS: AVG_JITT";

    /**
     * The key for the maximum jitter extra in the Intent when broadcasted.
     */
    private static final String maxJitterKey = "TTQoS: MAX_JITT";

    /**
     * The key for the minimum jitter extra in the Intent when broadcasted.
     */
    private static final String minJitterKey = "TTQoS: MIN_JITT";

    /**
     * The key for the average latency extra in the Intent when broadcasted.
     */
    private static final String avgLatencyKey = "TTQoS: AVG_LAT";

    /**
     * The key for the maximum latency extra in the Intent when broadcasted.
     */
    private static final String maxLatencyKey = "TTQoS: MAX_LAT";

    /**
     * The key for the minimum latency extra in the Intent when broadcasted.
     */
    private static final String minLatencyKey = "TTQoS: MIN_LAT";

    /**
     * The key for the last throughput test data time extra in the Intent when
     * broadcasted.
     */
    static final String lastThroughputTestTimeKey = "TTQoS: LAST_THROUGHPUT_TEST_TIME";

    /**
     * The key for the last server response test data time extra in the Intent
     * when broadcasted.
     */
    static final String lastServerResponseTestTimeKey = "TTQoS: LAST_SERVER_RESPONSE_TEST_TIME";

    /**
     * The key for the last test size used by the SDK for the upload throughput.
     */
    private static final String ultpTestSizeKey = "TTQoS: ULTP_TEST_SIZE";

    /**
     * The key for the last test size used by the SDK for the download
     * throughput.
     */
    private static final String dltpTestSizeKey = "TTQoS: DLTP_TEST_SIZE";

    /**
     * The protected values below are used internally by the methods in the SDK.
     * These cover the Extras, Actions, and default timeout values among other
     * things.
     */
    /**
     * Gets the large timeout milliseconds.
     *
     * @return the large timeout in milliseconds
     */
    static int getLargeTimeoutMillis() {
        // 25000 ms is 25 s. The timeouts step down from large (25 s) to medium (15 s) to small (10
        // s).
        return 25000;
    }
    /**
     * Gets the medium timeout milliseconds.
     *
     * @return the medium timeout in milliseconds
     */
    static int getMediumTimeoutMillis() {
        return 15000;
    }

    /**
     * The maximum retry count.
     */
    private static final int maxRetryCount = 100;

    /**
     * Gets the number of samples used for server response testing.
     */
    static int getServerResponseSampleCount() {
        // Fixed at 20 samples, which lies within the maximum sample count of 100 from
        // getMaximumSampleCount.
        return 20;
    }

    /**
     * Gets the minimum step count.
     */
    static int getMinimumStepCount() {
        return 1;
    }


    /**
     * Gets the small timeout milliseconds.
     *
     * @return the small timeout in milliseconds
     */
    static int getSmallTimeoutMillis() {
        return 10000;
    }

    /**
     * The default test size.
     */
    private static final TTQoSTestSize.TestSize defaultTestSize = TTQoSTestSize.TestSize.MEDIUM_LARGE_TEST;

    /**
     * Gets the default test size.
     *
     * @return the defaultTestSize
     */
    static TTQoSTestSize.TestSize getDefaultTestSize() {
        // MEDIUM_LARGE_TEST. TestConfiguration takes its initial testSize from this value when it
        // is loaded.
        return defaultTestSize;
    }

    /**
     * Gets the maximum retry count.
     *
     * @return the maxRetryCount
     */
    static int getMaximumRetryCount() {
        return maxRetryCount;
    }

    /**
     * Gets the maximum sample count.
     *
     * @return the maximum sample count
     */
    static int getMaximumSampleCount() {
        return 100;
    }

    /**
     * Gets delay milliseconds.
     *
     * @return The delay in milliseconds.
     */
    static int getDelayMillis() {
        // 5000 ms is 5 s.
        return 5000;
    }

    /**
     * Gets the time added to a throughput test's timeout on a mobile network.
     *
     * @return The extension in milliseconds.
     */
    static int getMobileTimeoutExtension() {
        return 5000;
    }

    /**
     * An extra that will store the number of bytes expected to be downloaded
     * for the throughput download test.
     */
    static String getQosTestDlTpBytes() {
        // This key differs from the DLTP/ULTP test size keys. QosTestCoordinator writes the configured
        // sizes under those, not under this one.
        return downloadThroughputBytesKey;
    }

    /**
     * An extra that will store the number of bytes expected to be uploaded for
     * the throughput upload test.
     */
    static String getQosTestUlTpBytes() {
        return uploadThroughputBytesKey;
    }

    /**
     * A static error code used to identify that the particular piece of data
     * expected was not found.
     */
    private static final int defaultErrorCode = TUException.getDefaultErrorCode();

    /**
     * Default value used for tests that didnt occur
     */
    private static final int defaultTestNotPerformedCode = TUException.getDefaultErrorCode()/2;

    /**
     * The application Context.
     */
    private static Context context = null;

    /**
     * To check if SDK has been successfully initialized.
     */
    private static boolean isInitialized = false;

    /**
     * Sets application context.
     *
     * @param context The application Context.
     */
    protected static void setContext(Context context) {
        // Static and null until set. Each call replaces the previous Context.
        SdkConfig.context = context;
    }

    /**
     * Gets the QoS Test Stopped action which is used as a broadcast intent
     * filter and also can be used to get whether a qos test occurred to see if
     * data needs to be queried.
     *
     * @return The QoS test stopped action.
     */
    static String getQosTestStoppedAction() {
        // This string serves both as the broadcast action and as a boolean key that QosTestCoordinator
        // reads from runner result bundles. Receivers match the exact text, including the "TTQoS:
        // " prefix, so any change must be made on both sides.
        return qosTestStoppedKey;
    }

    /**
     * Gets the QoS Test Started action which is used as a broadcast intent
     * filter and also can be used to get whether a qos test is starting.
     *
     * @return The QoS test started action.
     */
    static String getQosTestStartedAction() {
        return qosTestStartedKey;
    }

    /**
     * Gets the QoS TP action.
     *
     * @return The QoS TP action.
     */
    static String getQosTpAction() {
        return qosTpKey;
    }

    /**
     * Gets the extra label for whether the test passed or not.
     *
     * @return The label for whether the test passed in the qosTestStopped
     * action.
     */
    static String getQosTestPassed() {
        // Used as a boolean extra in result bundles. QosTestCoordinator reads it with a default of
        // false, so an absent key counts as not passed.
        return qosTestPassedKey;
    }

    /**
     * Gets the extra label for whether the test has throughput results.
     *
     * @return The label that retrieves a boolean for whether the test had
     * throughput.
     */
    static String getQosTestThroughputOccurred() {
        // Returns the same text as getQosTestStartedExtraHasTp, so the started and stopped actions
        // carry the throughput flag under one key.
        return qosTestHasThroughputKey;
    }

    /**
     * Gets the start time extra label.
     *
     * @return The label defining the start time of the test for qosTestStopped.
     */
    static String getQosTestStartTime() {
        return qosTestStartTimeKey;
    }

    /**
     * Gets the end time extra label.
     *
     * @return The label defining the end time of the test for qosTestStopped.
     */
    static String getQosTestEndTime() {
        return qosTestEndTimeKey;
    }

    /**
     * Gets the extra label for whether the test has throughput to be ran.
     *
     * @return The label that retrieves a boolean for whether the test had
     * throughput for qosTestStarted.
     */
    static String getQosTestStartedExtraHasTp() {
        // The text is identical to the stopped action's throughput key, so changing only one of
        // the two constants separates them.
        return qosTestStartHasThroughputKey;
    }

    /**
     * Gets the connection ID extra key label.
     *
     * @return The connection id label.
     */
    static String getQosConnectionID() {
        // QosTestCoordinator stores the connection ID with putInt, so read it as an int.
        return connectionIdKey;
    }

    /**
     * Constant used to store the connection trigger in a bundle.
     *
     * @return The test trigger label.
     */
    static String getQosTestTrigger() {
        // Stored with putInt by QosTestCoordinator.
        return testTriggerKey;
    }

    /**
     * Gets the download throughput IP label.
     *
     * @return The label describing the throughput test's target IP.
     */
    static String getQoSTestDownloadThroughputIP() {
        return dltpIpKey;
    }

    /**
     * Gets the download throughput DNS label.
     *
     * @return The label describing the throughput test's source url.
     */
    static String getQoSTestDownloadThroughputDNS() {
        return dltpDnsKey;
    }

    /**
     * Gets the upload throughput IP label.
     *
     * @return The label describing the throughput test's target IP.
     */
    static String getQoSTestUploadThroughputIP() {
        return ultpIpKey;
    }

    /**
     * Gets the upload throughput DNS label.
     *
     * @return The label describing the throughput test's source url.
     */
    static String getQoSTestUploadThroughputDNS() {
        return ultpDnsKey;
    }

    /**
     * Gets the server response SERVER IP label.
     *
     * @return The label describing the latency test's target IP.
     */
    static String getQoSTestServerResponseIP() {
        return serverResponseIpKey;
    }
    
    /**
     * Gets the server response SERVER DNS label.
     *
     * @return The label describing the latency test's target DNS.
     */
    static String getQoSTestServerResponseDNS() {
        return serverResponseDnsKey;
    }

    /**
     * Gets the downloadThroughput test label.
     *
     * @return the download throughput test label.
     */
    static String getQosTestDlTp() {
        return downloadThroughputKey;
    }

    /**
     * Gets the uploadThroughput test label.
     *
     * @return the upload throughput test label.
     */
    static String getQosTestUlTp() {
        return uploadThroughputKey;
    }

    /**
     * Gets the test size used by the SDK for a throughput download test label.
     *
     * @return the quantity of data downloaded in bytes label.
     */
    static String getQosTestDltpTestSize() {
        // QosTestCoordinator stores the size under this key with putDouble, so receivers must read a
        // double even though TestSizeParams holds ints.
        return dltpTestSizeKey;
    }

    /**
     * Gets the test size used by the SDK for a throughput upload test label.
     *
     * @return the quantity of data uploaded in bytes label.
     */
    static String getQosTestUltpTestSize() {
        return ultpTestSizeKey;
    }

    /**
     * Gets the end rx byte count label.
     *
     * @return The label stating how much data was received during the test.
     */
    static String getQosTestEndRxByteCount() {
        return endRxByteCountKey;
    }

    /**
     * Gets the end tx byte count label.
     *
     * @return The label stating how much data was sent during the test.
     */
    static String getQosTestEndTxByteCount() {
        return endTxByteCountKey;
    }

    /**
     * Gets the end rx packet count label.
     *
     * @return The label stating how many packets were received during the test.
     */
    static String getQosTestEndRxPacketCount() {
        return endRxPacketCountKey;
    }

    /**
     * Gets the end tx packet count label.
     *
     * @return The label stating how many packets were sent during the test.
     */
    static String getQosTestEndTxPacketCount() {
        return endTxPacketCountKey;
    }

    /**
     * Gets the packets sent test label.
     *
     * @return The label stating how many packets were sent.
     */
    static String getQosTestPacketsSent() {
        return packetsSentKey;
    }

    /**
     * Gets the packets lost test label.
     *
     * @return The label stating how many packets were determined to be lost.
     */
    static String getQosTestPacketsLost() {
        return packetsLostKey;
    }

    /**
     * Gets the packet lost percent label.
     *
     * @return The label stating what was determined to be the packet loss
     * percentage.
     */
    static String getQosTestPacketLostPercent() {
        return packetLossPercentKey;
    }

    /**
     * Gets the packets discarded label.
     *
     * @return the label for the number of packets that were discarded.
     */
    static String getQosTestPacketsDiscarded() {
        return packetsDiscardedKey;
    }

    /**
     * Gets the packets discarded percent label.
     *
     * @return the label for the percent of packets that were discarded.
     */
    static String getQosTestPacketsDiscardPercent() {
        return packetsDiscardPercentKey;
    }

    /**
     * Gets the packets out of sequence label.
     *
     * @return The label defining the number of packets that arrived out of
     * order based on their sequence number.
     */
    static String getQosTestPacketsOutOfSeq() {
        return packetsOutOfSeqKey;
    }

    /**
     * Gets the average jitter label.
     *
     * @return The label defining the average jitter value.
     */
    static String getQosTestAvgJitt() {
        return avgJitterKey;
    }

    /**
     * Gets the maximum jitter label.
     *
     * @return The label defining the maximum jitter value.
     */
    static String getQosTestMaxJitt() {
        return maxJitterKey;
    }

    /**
     * Gets the minimum jitter label.
     *
     * @return The label defining the minimum jitter value.
     */
    static String getQosTestMinJitt() {
        return minJitterKey;
    }

    /**
     * Gets the average latency label.
     *
     * @return The label defining the average latency value.
     */
    static String getQosTestAvgLat() {
        return avgLatencyKey;
    }

    /**
     * Gets the maximum latency label.
     *
     * @return The label defining the maximum latency value.
     */
    static String getQosTestMaxLat() {
        return maxLatencyKey;
    }

    /**
     * Gets the minimum latency label.
     *
     * @return The label defining the minimum latency value.
     */
    static String getQosTestMinLat() {
        return minLatencyKey;
    }

    /**
     * Gets the application Context.
     *
     * @return The application Context.
     */
    protected static Context getContext() {
        // Returns null until setContext has been called.
        return context;
    }

    /**
     * Gets the default error code.
     *
     * @return The default error code.
     */
    protected static int getDefaultErrorCode() {
        // Taken from TUException when the class is initialised and fixed afterwards. QosStatistics
        // starts every field from this value, and TestConfiguration compares coordinates against
        // the same TUException code.
        return defaultErrorCode;
    }

    /**
     * Gets the default test not performed code.
     *
     * @return The default test not performed code.
     */
    public static int getDefaultTestNotPerformedCode() {
        // Half the error code by integer division, which truncates toward zero; an odd code such
        // as -7 gives -3. Used to mark values of tests that were not run, such as the throughput
        // sizes in QosTestCoordinator. It stays distinct from the not-found code as long as that code
        // is non-zero.
        return defaultTestNotPerformedCode;
    }

    /**
     * Gets the initialized state of the SDK.
     *
     * @return The initialized state of the SDK.
     */
    protected static boolean isInitialized() {
        // False until setInitialized(true) is called.
        return isInitialized;
    }

    /**
     * Sets the initialized state of the SDK.
     *
     * @param _isInitialized The result of initializing the SDK.
     */
    protected static void setInitialized(boolean _isInitialized) {
        isInitialized = _isInitialized;
    }

    /**
     * The default time between responses for server response testing
     */
    static int getDefaultServerResponsePacketDelay(){
        // The default of 20 lies inside the 0 to 100 range given by the minimum and maximum below.
        return 20;
    }
    /**
     * The minimum time between responses for server response testing
     */
    static int getMinimumServerResponsePacketDelay(){
        // A minimum of 0 allows no delay at all between responses.
        return 0;
    }
    /**
     * The maximum time between responses for server response testing
     */
    static int getMaximumServerResponsePacketDelay(){
        return 100;
    }
}
