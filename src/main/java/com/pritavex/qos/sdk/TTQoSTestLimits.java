/*
 * Default QoS test settings, computed from SdkConfig once, when the class is first loaded.
 */
package com.pritavex.qos.sdk;

/**
 * The default QoS test settings, used until the configuration gives others. Timeouts are in
 * seconds, the packet delay in milliseconds and the packet size in bytes.
 */
public class TTQoSTestLimits {
    /**
     * Integer division truncates, so a 2500 ms timeout gives 2 seconds and anything below 1000 ms
     * gives 0.
     */
    public static final Integer defaultServerResponseTestTimeOut = SdkConfig.getSmallTimeoutMillis() / 1000;
    public static final Integer defaultThroughputTestDownloadTimeOut = SdkConfig.getMediumTimeoutMillis() / 1000;
    public static final Integer defaultThroughputTestUploadTimeOut = SdkConfig.getMediumTimeoutMillis() / 1000;
    public static final Integer defaultServerResponseTestNumberOfPackets = SdkConfig.getServerResponseSampleCount();
    public static final Integer defaultServerResponseTestDelayBetweenPackets = SdkConfig.getDefaultServerResponsePacketDelay();
    /**
     * Each probe carries one byte, its sequence number.
     */
    public static final Integer defaultServerResponseTestPacketSize = 1;
    /**
     * Also the fallback that getTestSizeFromInt returns for an unknown number.
     */
    public static final TTQoSTestSize.TestSize defaultThroughputTestSize = SdkConfig.getDefaultTestSize();
}
