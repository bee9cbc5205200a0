package com.pritavex.qos.sdk;

/**
 * The default QoS test settings, used until the configuration gives others. Timeouts are in
 * seconds, the packet delay in milliseconds and the packet size in bytes.
 */
public class TTQoSTestLimits {
    public static final Integer defaultServerResponseTestTimeOut = SdkConfig.getSmallTimeoutMillis() / 1000;
    public static final Integer defaultThroughputTestDownloadTimeOut = SdkConfig.getMediumTimeoutMillis() / 1000;
    public static final Integer defaultThroughputTestUploadTimeOut = SdkConfig.getMediumTimeoutMillis() / 1000;
    public static final Integer defaultTcpTestNumberOfPingPackets = SdkConfig.getServerResponseSampleCount();
    public static final Integer defaultTcpTestDelayBetweenPackets = SdkConfig.getDefaultServerResponsePacketDelay();
    /**
     * Each probe carries one byte, its sequence number.
     */
    public static final Integer defaultTcpTestPacketSize = 1;
    public static final TTQoSTestSize.TestSize defaultThroughputTestSize = SdkConfig.getDefaultTestSize();
}
