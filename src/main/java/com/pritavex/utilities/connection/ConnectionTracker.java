/*
 * Keeps one receiver for platform connectivity changes and a process-wide record of the last
 * connection. On each change the receiver builds a fresh report, compares it with the record on
 * the fields that identify a connection, and only when one differs updates the record and sends
 * every report field as extras of a local broadcast. Registration, comparison and the record are
 * synchronized on the class.
 */
package com.pritavex.utilities.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.pritavex.utilities.BroadcastConstants;
import com.pritavex.utilities.TUException;

/**
 * Follows the platform's connectivity changes and broadcasts each new connection locally, with
 * the extras a connection report is rebuilt from.
 */
public final class ConnectionTracker {
    /**
     * At most one receiver exists; registering again while it is set does nothing.
     */
    private static BroadcastReceiver receiver = null;
    private static long lastConnectionTime = 0;
    /**
     * Starts as the empty report with state None, so the first real connection always counts as
     * new.
     */
    private static ConnectionReport lastConnection = new ConnectionReport();

    private ConnectionTracker() {
    }

    public static synchronized void registerConnectivityReceiver(Context context) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    // The report is stamped with the time the change arrived, which becomes both
                    // its timestamp and its start time.
                    ConnectionReport report = createConnectionReport(ctx, System.currentTimeMillis(), TUConnectionInformation.getConnectivityState(ctx));
                    if (isNewConnection(report)) {
                        // Only the compared fields and the time are kept, so the next change is
                        // judged against these.
                        setLastConnection(report.timestamp, report.cellId, report.lac, report.bssid, report.mobileTechnology, report.psc, report.connectivityState);
                        broadcastConnectionChange(ctx, report);
                    }
                }
            };
            // Registered on the application context so it outlives the component that called this;
            // unregistering needs the same receiver object, which the static field keeps.
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized void unregisterConnectivityReceiver(Context context) {
        if (receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private static synchronized boolean isNewConnection(ConnectionReport r) {
        ConnectionReport last = lastConnection;
        // IP, netmask, signal, provider and data state are not compared, so a change in only those
        // is not broadcast.
        return r.connectivityState != last.connectivityState || !r.bssid.equals(last.bssid) || r.cellId != last.cellId
            || r.lac != last.lac || r.mobileTechnology != last.mobileTechnology || r.psc != last.psc;
    }

    public static synchronized long getLastConnectionTime() {
        return lastConnectionTime;
    }

    public static synchronized void setLastConnection(long timestamp, int cellId, int lac, String bssid, int mobileTechnology, int pci, TUConnectivityState state) {
        lastConnectionTime = timestamp;
        // A null bssid is stored as an empty string; IP, netmask, provider and the other counters
        // are left at zero.
        lastConnection = new ConnectionReport(state, 0, "", timestamp, mobileTechnology, cellId, "", bssid == null ? "" : bssid, timestamp, 0, 0, 0, 0, 0, 0, lac, pci);
    }

    /**
     * The connection as it stands at the given time (milliseconds), which starts it.
     */
    public static ConnectionReport createConnectionReport(Context context, long timestamp, TUConnectivityState state) {
        // The default error code marks values that could not be read: phone type and data state
        // without a telephony manager, and ecio always.
        int e = TUException.getDefaultErrorCode();
        boolean wifi = state == TUConnectivityState.Wifi || state == TUConnectivityState.WifiRoaming;
        WifiInfo wifiInfo = wifi ? TUConnectionInformation.wifiInfo(context) : null;
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The netmask is read only on Wi-Fi; other states get 0, which formats as 0.0.0.0.
        int mask = (wifi && wm != null && wm.getDhcpInfo() != null) ? wm.getDhcpInfo().netmask : 0;
        TelephonyManager tm = TUConnectionInformation.telephony(context);
        // The serving-cell array is read as cell id, lac and scrambling code at indexes 0, 1 and
        // 2.
        int[] cell = TUConnectionInformation.servingCell(context);
        int signal = TUConnectionInformation.getSignalInfoAsBundle(context, wm).getInt(BroadcastConstants.getSignalDbmKey());
        return new ConnectionReport(state, wifiInfo == null ? 0 : wifiInfo.getIpAddress(),
            String.format("%d.%d.%d.%d", mask & 255, mask >> 8 & 255, mask >> 16 & 255, mask >>> 24), timestamp,
            TUConnectionInformation.getMobileTechnology(context).getRepNumber(), cell[0],
            tm == null || tm.getNetworkOperatorName() == null ? "" : tm.getNetworkOperatorName(),
            TUConnectionInformation.getDeviceBssid(context), timestamp, 0, tm == null ? e : tm.getPhoneType(),
            tm == null ? e : tm.getDataState(), TUConnectionInformation.networkType(context), signal, e, cell[1], cell[2]);
    }

    public static void broadcastConnectionChange(Context context, ConnectionReport r) {
        Intent intent = new Intent(BroadcastConstants.getConnectivityChanged_Action());
        // The state goes out as its rep number, and every other report field has its own extra so
        // a receiver can rebuild the report.
        intent.putExtra(BroadcastConstants.getConnectivityChangedType_Extra(), r.connectivityState.getRepNumber());
        intent.putExtra(BroadcastConstants.getConnectivityChangedTime_Extra(), r.timestamp);
        intent.putExtra(BroadcastConstants.getConnectionLanIpExtra(), r.lanIp);
        intent.putExtra(BroadcastConstants.getConnectionNetmaskExtra(), r.netmask);
        intent.putExtra(BroadcastConstants.getConnectionCellularTechExtra(), r.mobileTechnology);
        intent.putExtra(BroadcastConstants.getConnectionCellIdExtra(), r.cellId);
        intent.putExtra(BroadcastConstants.getConnectionProviderNameExtra(), r.providerName);
        intent.putExtra(BroadcastConstants.getConnectionBssidExtra(), r.bssid);
        intent.putExtra(BroadcastConstants.getConnectionStartTimeExtra(), r.startTime);
        intent.putExtra(BroadcastConstants.getConnectionEndTimeExtra(), r.endTime);
        intent.putExtra(BroadcastConstants.getConnectionPhoneTypeExtra(), r.phoneType);
        intent.putExtra(BroadcastConstants.getConnectionDataStateExtra(), r.dataState);
        intent.putExtra(BroadcastConstants.getConnectionNetworkTypeExtra(), r.networkType);
        intent.putExtra(BroadcastConstants.getConnectionDeviceSignalExtra(), r.deviceSignal);
        intent.putExtra(BroadcastConstants.getConnectionEcioExtra(), r.ecio);
        intent.putExtra(BroadcastConstants.getConnectionLacExtra(), r.lac);
        intent.putExtra(BroadcastConstants.getConnectionPscExtra(), r.psc);
        // LocalBroadcastManager delivers only inside this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
