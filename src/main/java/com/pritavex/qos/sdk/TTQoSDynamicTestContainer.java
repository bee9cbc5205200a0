/*
 * Immutable holder for one QoS test plan as read from the configuration. The constructor stores
 * every value as given except the monthly quota, which it parses to a long at once. A malformed
 * quota therefore fails construction, while the other text fields fail only when a consumer parses
 * them. Getters return the stored JSON objects themselves, so changes made through them are seen
 * by every holder of this container.
 */
package com.pritavex.qos.sdk;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One QoS test plan of the configuration: the conditions under which it runs, its servers and
 * its test settings. Scalars are kept as the configuration gives them, as text.
 */
public class TTQoSDynamicTestContainer {
    /**
     * Allowed MCCMNC codes, kept as the raw JSON array.
     */
    private final JSONArray mccmncTestFilter;
    private final JSONArray mccCountryTestFilter;
    private final JSONArray ssidTestFilter;
    /**
     * Location boxes, still in their JSON configuration form.
     */
    private final JSONArray locationFilter;
    /**
     * A TestSize number as text; QosTestCoordinator parses it with Integer.valueOf when it sets
     * the result sizes.
     */
    private final String throughputTestSize;
    private final String throughputTestDownloadTimeout;
    private final String throughputTestUploadTimeout;
    /**
     * Kept as text; nothing in this class parses it.
     */
    private final String minThroughputTestDelta;
    /**
     * The only scalar that is parsed at construction.
     */
    private final long monthlyQuota;
    private final String uniqueId;
    /**
     * The server list object, kept whole with its qtServers array inside.
     */
    private final JSONObject qtServers;
    private final String downloadThroughputURL;
    private final String uploadThroughputURL;
    private final String qosServerResponseTestUrl;
    private final String serverResponseTestPacketSize;
    private final String numberOfServerResponseTestPackets;
    private final String serverResponseTestTimeout;
    private final String serverResponsePacketDelay;

    /**
     * @param throughputTestSize a TestSize number
     * @param tutMonthlyQuota the bytes allowed in 30 days, 0 for no limit
     * @param qtServers the server list, as {"qtServers": [...]}
     * @param qosServerResponseTestUrl the host of the UDP echo
     */
    public TTQoSDynamicTestContainer(JSONArray mccmncTestFilter, JSONArray mccCountryTestFilter, JSONArray ssidTestFilter,
                                     JSONArray locationFilter, String throughputTestSize, String throughputTestDownloadTimeout,
                                     String throughputTestUploadTimeout, String minThroughputTestDelta, String tutMonthlyQuota,
                                     String uniqueId, JSONObject qtServers, String downloadThroughputURL, String uploadThroughputURL,
                                     String qosServerResponseTestUrl, String serverResponseTestPacketSize,
                                     String numberOfServerResponseTestPackets, String serverResponseTestTimeout,
                                     String serverResponsePacketDelay) {
        this.mccmncTestFilter = mccmncTestFilter;
        this.mccCountryTestFilter = mccCountryTestFilter;
        this.ssidTestFilter = ssidTestFilter;
        this.locationFilter = locationFilter;
        this.throughputTestSize = throughputTestSize;
        this.throughputTestDownloadTimeout = throughputTestDownloadTimeout;
        this.throughputTestUploadTimeout = throughputTestUploadTimeout;
        this.minThroughputTestDelta = minThroughputTestDelta;
        // Long.parseLong throws NumberFormatException for null, empty or non-numeric text, so a
        // bad quota means no container is built.
        this.monthlyQuota = Long.parseLong(tutMonthlyQuota);
        this.uniqueId = uniqueId;
        this.qtServers = qtServers;
        this.downloadThroughputURL = downloadThroughputURL;
        this.uploadThroughputURL = uploadThroughputURL;
        this.qosServerResponseTestUrl = qosServerResponseTestUrl;
        this.serverResponseTestPacketSize = serverResponseTestPacketSize;
        this.numberOfServerResponseTestPackets = numberOfServerResponseTestPackets;
        this.serverResponseTestTimeout = serverResponseTestTimeout;
        this.serverResponsePacketDelay = serverResponsePacketDelay;
    }

    /**
     * Returns the array passed to the constructor itself, so changing it changes this plan's
     * filter.
     */
    public JSONArray getMccmncTestFilter() {
        return mccmncTestFilter;
    }

    public JSONArray getMccCountryTestFilter() {
        return mccCountryTestFilter;
    }

    public JSONArray getSsidTestFilter() {
        return ssidTestFilter;
    }

    public JSONArray getLocationFilter() {
        return locationFilter;
    }

    public String getThroughputTestSize() {
        return throughputTestSize;
    }

    public String getThroughputTestDownloadTimeout() {
        return throughputTestDownloadTimeout;
    }

    public String getThroughputTestUploadTimeout() {
        return throughputTestUploadTimeout;
    }

    public String getMinThroughputTestDelta() {
        return minThroughputTestDelta;
    }

    public long getMonthlyQuota() {
        return monthlyQuota;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Returns the same JSONObject that was passed in.
     */
    public JSONObject getQtServers() {
        return qtServers;
    }

    public String getDownloadThroughputURL() {
        return downloadThroughputURL;
    }

    public String getUploadThroughputURL() {
        return uploadThroughputURL;
    }

    public String getQosServerResponseTestUrl() {
        return qosServerResponseTestUrl;
    }

    public String getServerResponseTestPacketSize() {
        return serverResponseTestPacketSize;
    }

    public String getNumberOfServerResponseTestPackets() {
        return numberOfServerResponseTestPackets;
    }

    public String getServerResponseTestTimeout() {
        return serverResponseTestTimeout;
    }

    public String getServerResponsePacketDelay() {
        return serverResponsePacketDelay;
    }
}
