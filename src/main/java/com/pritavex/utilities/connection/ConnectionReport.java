/*
 * An immutable snapshot of one data connection, with package-private fields that the tracker reads
 * directly. The tracker fills unreadable integers with the default error code and compares state,
 * bssid, cell id, lac, technology and psc to decide whether a connection is new.
 */
package com.pritavex.utilities.connection;

/**
 * One data connection as seen at a moment: its kind, addresses, cell and signal. The timestamp
 * orders reports; start and end bound the connection.
 */
public class ConnectionReport {
    final TUConnectivityState connectivityState;
    final int lanIp;
    final String netmask;
    final long timestamp;
    final int mobileTechnology;
    final int cellId;
    final String providerName;
    final String bssid;
    final long startTime;
    final long endTime;
    final int phoneType;
    final int dataState;
    final int networkType;
    final int deviceSignal;
    final int ecio;
    final int lac;
    /**
     * Holds the scrambling code that getPci returns; the tracker takes it from the third element
     * of the serving-cell array.
     */
    final int psc;

    /**
     * No connection yet.
     */
    public ConnectionReport() {
        // Empty strings rather than null keep the tracker's bssid.equals comparison from failing
        // against this first record.
        this(TUConnectivityState.None, 0, "", 0, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * All seventeen values are stored as given; nothing is checked or copied.
     */
    public ConnectionReport(TUConnectivityState connectivityState, int lanIp, String netmask, long timestamp, int mobileTechnology,
                            int cellId, String providerName, String bssid, long startTime, long endTime, int phoneType,
                            int dataState, int networkType, int deviceSignal, int ecio, int lac, int psc) {
        this.connectivityState = connectivityState;
        this.lanIp = lanIp;
        this.netmask = netmask;
        this.timestamp = timestamp;
        this.mobileTechnology = mobileTechnology;
        this.cellId = cellId;
        this.providerName = providerName;
        this.bssid = bssid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.phoneType = phoneType;
        this.dataState = dataState;
        this.networkType = networkType;
        this.deviceSignal = deviceSignal;
        this.ecio = ecio;
        this.lac = lac;
        this.psc = psc;
    }

    public TUConnectivityState getConnectivityState() {
        return connectivityState;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCellId() {
        return cellId;
    }

    public int getLac() {
        return lac;
    }

    public String getBssid() {
        return bssid;
    }

    public int getMobileTechnology() {
        return mobileTechnology;
    }

    /**
     * The physical or primary scrambling code of the serving cell.
     */
    public int getPci() {
        return psc;
    }
}
