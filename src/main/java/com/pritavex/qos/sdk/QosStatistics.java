package com.pritavex.qos.sdk;

/**
 * Static holder for the statistical data of a test. The static methods can be
 * used to access and update the data.
 */
class QosStatistics {

    /**
     * The download throughput.
     */
    private static double downloadThroughput = SdkConfig.getDefaultErrorCode();

    /**
     * The upload throughput.
     */
    private static double uploadThroughput = SdkConfig.getDefaultErrorCode();

    /**
     * The average jitter.
     */
    private static double averageJitter = SdkConfig.getDefaultErrorCode();

    /**
     * The maximum jitter.
     */
    private static double maximumJitter = SdkConfig.getDefaultErrorCode();

    /**
     * The minimum jitter.
     */
    private static double minimumJitter = SdkConfig.getDefaultErrorCode();

    /**
     * The average latency.
     */
    private static double averageLatency = SdkConfig.getDefaultErrorCode();

    /**
     * The maximum latency.
     */
    private static double maximumLatency = SdkConfig.getDefaultErrorCode();

    /**
     * The minimum latency.
     */
    private static double minimumLatency = SdkConfig.getDefaultErrorCode();

    /**
     * The packets sent.
     */
    private static int packetsSent = SdkConfig.getDefaultErrorCode();

    /**
     * The packets lost.
     */
    private static int packetsLost = SdkConfig.getDefaultErrorCode();

    /**
     * The packet loss percentage.
     */
    private static double packetLossPercentage = SdkConfig.getDefaultErrorCode();

    /**
     * The discard percent.
     */
    private static double discardPercent = SdkConfig.getDefaultErrorCode();

    /**
     * The packets discarded.
     */
    private static int packetsDiscarded = SdkConfig.getDefaultErrorCode();

    /**
     * The packets out of sequence.
     */
    private static int packetsOutOfSequence = SdkConfig.getDefaultErrorCode();

    /**
     * Gets the download throughput.
     *
     * @return the download throughput
     */
    static double getDownloadThroughput() {
        // Every field starts at SdkConfig.getDefaultErrorCode(), so until its setter runs each
        // getter returns that code, widened to double for the double fields. Compare against the
        // code, not zero, to tell an unmeasured value from a real one.
        return downloadThroughput;
    }

    /**
     * Gets the upload throughput.
     *
     * @return the upload throughput
     */
    static double getUploadThroughput() {
        return uploadThroughput;
    }

    /**
     * Gets the average jitter.
     *
     * @return the average jitter
     */
    static double getAverageJitter() {
        return averageJitter;
    }

    /**
     * Gets the maximum jitter.
     *
     * @return the maximum jitter
     */
    static double getMaximumJitter() {
        return maximumJitter;
    }

    /**
     * Gets the packets sent.
     *
     * @return the packets sent
     */
    static int getPacketsSent() {
        // Counts are ints that start at the same error code, so a count that was never set reads
        // as that code rather than 0.
        return packetsSent;
    }

    /**
     * Gets the packets discarded.
     *
     * @return the packets discarded
     */
    static int getPacketsDiscarded() {
        return packetsDiscarded;
    }

    /**
     * Gets the discard percent.
     *
     * @return the discard percent
     */
    static double getDiscardPercent() {
        return discardPercent;
    }

    /**
     * Gets the minimum jitter.
     *
     * @return the minimum jitter
     */
    static double getMinimumJitter() {
        return minimumJitter;
    }

    /**
     * Gets the packets lost.
     *
     * @return the packets lost
     */
    static int getPacketsLost() {
        return packetsLost;
    }

    /**
     * Gets the average latency.
     *
     * @return the average latency
     */
    static double getAverageLatency() {
        return averageLatency;
    }

    /**
     * Gets the maximum latency.
     *
     * @return the maximum latency
     */
    static double getMaximumLatency() {
        return maximumLatency;
    }

    /**
     * Gets the minimum latency.
     *
     * @return the minimum latency
     */
    static double getMinimumLatency() {
        return minimumLatency;
    }

    /**
     * Gets the packet loss percentage.
     *
     * @return the packet loss percentage
     */
    static double getPacketLossPercentage() {
        // Returns only what was last stored. It is not computed from packetsLost and packetsSent,
        // and nothing here keeps the three consistent.
        return packetLossPercentage;
    }

    /**
     * Gets the packets out of sequence.
     *
     * @return the packets out of sequence
     */
    static int getPacketsOutOfSequence() {
        // All values are static, so the whole process shares one set. Each test overwrites them
        // field by field, and a field a test does not set keeps the older value or the error code.
        return packetsOutOfSequence;
    }

    /**
     * Sets the discard percent.
     *
     * @param discardPercent the new discard percent
     */
    static void setDiscardPercent(double discardPercent) {
        // Stored exactly as passed, with no range check, so values outside 0 to 100, negatives and
        // NaN are all kept.
        QosStatistics.discardPercent = discardPercent;
    }

    /**
     * Sets the download throughput.
     *
     * @param downloadThroughput the new download throughput
     */
    static void setDownloadThroughput(double downloadThroughput) {
        // Units are whatever the caller uses; this class only stores the number.
        QosStatistics.downloadThroughput = downloadThroughput;
    }

    /**
     * Sets the upload throughput.
     *
     * @param uploadThroughput the new upload throughput
     */
    static void setUploadThroughput(double uploadThroughput) {
        QosStatistics.uploadThroughput = uploadThroughput;
    }

    /**
     * Sets the average jitter.
     *
     * @param averageJitter the new average jitter
     */
    static void setAverageJitter(double averageJitter) {
        QosStatistics.averageJitter = averageJitter;
    }

    /**
     * Sets the maximum jitter.
     *
     * @param maximumJitter the new maximum jitter
     */
    static void setMaximumJitter(double maximumJitter) {
        QosStatistics.maximumJitter = maximumJitter;
    }

    /**
     * Sets the minimum jitter.
     *
     * @param minimumJitter the new minimum jitter
     */
    static void setMinimumJitter(double minimumJitter) {
        QosStatistics.minimumJitter = minimumJitter;
    }

    /**
     * Sets the average latency.
     *
     * @param averageLatency the new average latency
     */
    static void setAverageLatency(double averageLatency) {
        QosStatistics.averageLatency = averageLatency;
    }

    /**
     * Sets the maximum latency.
     *
     * @param maximumLatency the new maximum latency
     */
    static void setMaximumLatency(double maximumLatency) {
        QosStatistics.maximumLatency = maximumLatency;
    }

    /**
     * Sets the minimum latency.
     *
     * @param minimumLatency the new minimum latency
     */
    static void setMinimumLatency(double minimumLatency) {
        QosStatistics.minimumLatency = minimumLatency;
    }

    /**
     * Sets the packets lost.
     *
     * @param packetsLost the new packets lost
     */
    static void setPacketsLost(int packetsLost) {
        // Setting packets lost does not update the loss percentage; each field is written
        // separately.
        QosStatistics.packetsLost = packetsLost;
    }

    /**
     * Sets the packet loss percentage.
     *
     * @param packetLossPercentage the new packet loss percentage
     */
    static void setPacketLossPercentage(double packetLossPercentage) {
        QosStatistics.packetLossPercentage = packetLossPercentage;
    }

    /**
     * Sets the packets discarded.
     *
     * @param packetsDiscarded the new packets discarded
     */
    static void setPacketsDiscarded(int packetsDiscarded) {
        QosStatistics.packetsDiscarded = packetsDiscarded;
    }

    /**
     * Sets the packets sent.
     *
     * @param packetsSent the new packets sent
     */
    static void setPacketsSent(int packetsSent) {
        QosStatistics.packetsSent = packetsSent;
    }

    /**
     * Sets the packets out of sequence.
     *
     * @param packetsOutOfSequence the new packets out of sequence
     */
    static void setPacketsOutOfSequence(int packetsOutOfSequence) {
        QosStatistics.packetsOutOfSequence = packetsOutOfSequence;
    }
}
