/*
 * Carries one test result in final fields set once in the constructor, from the code that runs or
 * reads tests to insertDeviceQoS, which turns it into a QoS row. The full constructor takes every
 * measurement. The passive one delegates to it with the not-performed code in each measurement and
 * null server lists, so a passive row has the same shape as a full one.
 */
package com.pritavex.nat.sdk;

import com.pritavex.utilities.TUException;

/**
 * One test result to be stored as a QoS row: a QoS test's measurements, or a passive test, which
 * only reads the traffic counters and the signal and leaves the measurements not performed.
 * Times are in seconds.
 */
final class PassiveTestData {

    final int connectionId;
    /**
     * Stored as 1 or 0.
     */
    final boolean hasThroughput;
    final long startTime;
    final long endTime;
    /**
     * Stored as 1 or 0.
     */
    final boolean passed;
    final long txBytes;
    final long rxBytes;
    final long txPackets;
    final long rxPackets;
    final long downloadTestSize;
    final long uploadTestSize;
    final int trigger;
    /**
     * The three jitter values and the three latency values are each joined into one text column,
     * in the order average, maximum, minimum.
     */
    final double avgJitter;
    final double maxJitter;
    final double minJitter;
    final double avgLatency;
    final double maxLatency;
    final double minLatency;
    final int packetsSent;
    final long packetsLost;
    final double packetLossPercent;
    final long packetsOutOfSequence;
    final long packetsDiscarded;
    final double packetsDiscardedPercent;
    final double downloadThroughput;
    final double uploadThroughput;
    /**
     * Server lists; null in a passive test.
     */
    final String downloadServers;
    final String uploadServers;
    final String serverResponseServers;
    final int rssi;
    final int rsrp;
    final int rsrq;
    final int rssnr;
    final int cqi;
    /**
     * This and dbm are stored as text with String.valueOf.
     */
    final int timingAdvance;
    final int dbm;

    /**
     * Arguments come in field order. Many neighbours share a type, so a swapped pair such as
     * txBytes and rxBytes still compiles and ends up in the wrong columns.
     */
    PassiveTestData(int connectionId, boolean hasThroughput, long startTime, long endTime, boolean passed, long txBytes,
                    long rxBytes, long txPackets, long rxPackets, long downloadTestSize, long uploadTestSize, int trigger,
                    double avgJitter, double maxJitter, double minJitter, double avgLatency, double maxLatency,
                    double minLatency, int packetsSent, long packetsLost, double packetLossPercent,
                    long packetsOutOfSequence, long packetsDiscarded, double packetsDiscardedPercent,
                    double downloadThroughput, double uploadThroughput, String downloadServers, String uploadServers,
                    String serverResponseServers, int rssi, int rsrp, int rsrq, int rssnr, int cqi, int timingAdvance,
                    int dbm) {
        this.connectionId = connectionId;
        this.hasThroughput = hasThroughput;
        this.startTime = startTime;
        this.endTime = endTime;
        this.passed = passed;
        this.txBytes = txBytes;
        this.rxBytes = rxBytes;
        this.txPackets = txPackets;
        this.rxPackets = rxPackets;
        this.downloadTestSize = downloadTestSize;
        this.uploadTestSize = uploadTestSize;
        this.trigger = trigger;
        this.avgJitter = avgJitter;
        this.maxJitter = maxJitter;
        this.minJitter = minJitter;
        this.avgLatency = avgLatency;
        this.maxLatency = maxLatency;
        this.minLatency = minLatency;
        this.packetsSent = packetsSent;
        this.packetsLost = packetsLost;
        this.packetLossPercent = packetLossPercent;
        this.packetsOutOfSequence = packetsOutOfSequence;
        this.packetsDiscarded = packetsDiscarded;
        this.packetsDiscardedPercent = packetsDiscardedPercent;
        this.downloadThroughput = downloadThroughput;
        this.uploadThroughput = uploadThroughput;
        this.downloadServers = downloadServers;
        this.uploadServers = uploadServers;
        this.serverResponseServers = serverResponseServers;
        this.rssi = rssi;
        this.rsrp = rsrp;
        this.rsrq = rsrq;
        this.rssnr = rssnr;
        this.cqi = cqi;
        this.timingAdvance = timingAdvance;
        this.dbm = dbm;
    }

    /**
     * A passive test.
     */
    PassiveTestData(int connectionId, boolean hasThroughput, long startTime, long endTime, boolean passed, long txBytes,
                    long rxBytes, long txPackets, long rxPackets, int trigger, int rssi, int rsrp, int rsrq, int rssnr,
                    int cqi, int timingAdvance, int dbm) {
        // Fills downloadTestSize through packetsDiscardedPercent and both throughputs with
        // NOT_PERFORMED, widened to long or double where the field needs it. It passes null for
        // the three server lists.
        this(connectionId, hasThroughput, startTime, endTime, passed, txBytes, rxBytes, txPackets, rxPackets,
                NOT_PERFORMED, NOT_PERFORMED, trigger, NOT_PERFORMED, NOT_PERFORMED, NOT_PERFORMED, NOT_PERFORMED,
                NOT_PERFORMED, NOT_PERFORMED, NOT_PERFORMED, NOT_PERFORMED, NOT_PERFORMED, NOT_PERFORMED, NOT_PERFORMED,
                NOT_PERFORMED, NOT_PERFORMED, NOT_PERFORMED, null, null, null, rssi, rsrp, rsrq, rssnr, cqi,
                timingAdvance, dbm);
    }

    /**
     * Declared after the constructors, but static initialization finishes before any instance is
     * made, so the constructors never see an unset value.
     */
    private static final int NOT_PERFORMED = TUException.getDefaultTestNotPerformedCode();
}
