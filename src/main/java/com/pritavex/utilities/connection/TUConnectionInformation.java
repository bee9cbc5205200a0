/*
 * Answers questions about the device's connection through static methods that query the platform
 * afresh on every call and keep no state. The connected active network decides between Wi-Fi and
 * mobile. Wi-Fi details come from the WifiManager, the radio generation and serving cell from the
 * TelephonyManager, and signal figures from the last SignalStrength held by TU_PhoneStateListener.
 * Failures and missing readings never reach the caller as exceptions: they become the TUException
 * default error code, an empty string, or the Unknown and None values.
 */
package com.pritavex.utilities.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.pritavex.utilities.BroadcastConstants;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TU_PhoneStateListener;

import java.util.List;

/**
 * Reads the current data connection, serving cell and signal from the platform. A value that
 * cannot be read is the default error code.
 */
public final class TUConnectionInformation {

    private TUConnectionInformation() {
    }

    /**
     * The radio generation of the mobile data connection.
     */
    public enum MobileTechnology {
        Unknown(0), G2(2), G3(3), G4(4), G5(5);

        private final int repNumber;

        MobileTechnology(int repNumber) {
            this.repNumber = repNumber;
        }

        public int getRepNumber() {
            return repNumber;
        }

        /**
         * Maps a TelephonyManager network type to a generation. The default branch counts every
         * type not named here as 3G, so UMTS or HSPA give G3, and so does any type the platform
         * adds later; IWLAN is grouped with LTE as G4.
         */
        static MobileTechnology fromNetworkType(int type) {
            switch (type) {
                case TelephonyManager.NETWORK_TYPE_GPRS: case TelephonyManager.NETWORK_TYPE_EDGE: case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT: case TelephonyManager.NETWORK_TYPE_IDEN: case TelephonyManager.NETWORK_TYPE_GSM:
                    return G2;
                case TelephonyManager.NETWORK_TYPE_LTE: case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return G4;
                case TelephonyManager.NETWORK_TYPE_NR:
                    return G5;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return Unknown;
                default:
                    return G3;
            }
        }
    }

    /**
     * Returns the active network only while it is connected, so every caller treats a network that
     * is still connecting, or a missing ConnectivityManager, as no connection.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return (info != null && info.isConnected()) ? info : null;
    }

    public static boolean isOnWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isOnMobile(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * On Wi-Fi, the roaming flag of the active network picks WifiRoaming; a connection that is
     * neither Wi-Fi nor mobile, such as Ethernet, gives None.
     */
    public static TUConnectivityState getConnectivityState(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (isOnWifi(context)) {
            return info.isRoaming() ? TUConnectivityState.WifiRoaming : TUConnectivityState.Wifi;
        }
        return isOnMobile(context) ? TUConnectivityState.Mobile : TUConnectivityState.None;
    }

    static WifiInfo wifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /**
     * The access point's BSSID on Wi-Fi, else "".
     */
    public static String getDeviceBssid(Context context) {
        // The BSSID is read only while the active connection is Wi-Fi, so info left from an
        // earlier Wi-Fi connection is never returned.
        WifiInfo info = isOnWifi(context) ? wifiInfo(context) : null;
        return (info == null || info.getBSSID() == null) ? "" : info.getBSSID();
    }

    static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    static int networkType(Context context) {
        try {
            // A missing TelephonyManager throws here and, like any other failure, yields
            // NETWORK_TYPE_UNKNOWN and so the Unknown generation.
            return telephony(context).getNetworkType();
        } catch (Exception e) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    public static MobileTechnology getMobileTechnology(Context context) {
        return MobileTechnology.fromNetworkType(networkType(context));
    }

    /**
     * Cell id, area code and physical (or scrambling) code of the registered cell.
     */
    static int[] servingCell(Context context) {
        int e = TUException.getDefaultErrorCode();
        try {
            // The first registered cell that is LTE, WCDMA or GSM wins, and registered cells of
            // other kinds are passed over. A null list or a missing permission throws, which leads
            // to the all-default triple below.
            List<CellInfo> cells = telephony(context).getAllCellInfo();
            for (CellInfo cell : cells) {
                if (!cell.isRegistered()) {
                    continue;
                }
                if (cell instanceof CellInfoLte) {
                    CellIdentityLte id = ((CellInfoLte) cell).getCellIdentity();
                    return new int[] {id.getCi(), id.getTac(), id.getPci()};
                }
                if (cell instanceof CellInfoWcdma) {
                    CellIdentityWcdma id = ((CellInfoWcdma) cell).getCellIdentity();
                    return new int[] {id.getCid(), id.getLac(), id.getPsc()};
                }
                if (cell instanceof CellInfoGsm) {
                    // GSM has no physical code, so the third slot holds the default error code.
                    return new int[] {((CellInfoGsm) cell).getCellIdentity().getCid(), ((CellInfoGsm) cell).getCellIdentity().getLac(), e};
                }
            }
        } catch (Exception ex) {
            // No permission or no radio: nothing is known of the cell.
        }
        return new int[] {e, e, e};
    }

    /**
     * Each of these three getters reads the cells anew, so their answers can come from different
     * cells if the serving cell changes between calls.
     */
    public static int getDeviceCellId(Context context) {
        return servingCell(context)[0];
    }

    public static int getDeviceLac(Context context) {
        return servingCell(context)[1];
    }

    public static int getPCI(Context context) {
        return servingCell(context)[2];
    }

    /**
     * RSSI (of the access point on Wi-Fi), the LTE RSRP, RSRQ, RSSNR, CQI and timing advance, and
     * the cell's dBm, from the last signal strengths the phone state listener received.
     */
    public static Bundle getSignalInfoAsBundle(Context context, WifiManager wifiManager) {
        int e = TUException.getDefaultErrorCode();
        int[] values = {e, e, e, e, e, e, e};
        SignalStrength strength = TU_PhoneStateListener.getLastSignalStrength();
        // getCellSignalStrengths needs API level 29 (Q). Below that level, or before the listener
        // has received any strengths, only the Wi-Fi RSSI can be filled in.
        if (strength != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (CellSignalStrength cell : strength.getCellSignalStrengths()) {
                // Each cell's dBm overwrites the last slot in turn, and an LTE entry replaces all
                // seven values. The result therefore follows the end of the list: an LTE entry
                // followed by a GSM one gives the LTE figures with the GSM dBm.
                values[6] = cell.getDbm();
                if (cell instanceof CellSignalStrengthLte) {
                    CellSignalStrengthLte lte = (CellSignalStrengthLte) cell;
                    values = new int[] {lte.getRssi(), lte.getRsrp(), lte.getRsrq(), lte.getRssnr(), lte.getCqi(), lte.getTimingAdvance(), lte.getDbm()};
                }
            }
        }
        // On Wi-Fi, the access point's RSSI replaces the first slot, even when an LTE RSSI was
        // already there.
        if (wifiManager != null && isOnWifi(context) && wifiManager.getConnectionInfo() != null) {
            values[0] = wifiManager.getConnectionInfo().getRssi();
        }
        // The key order must match the value indexes above, from RSSI at 0 through dBm at 6.
        String[] keys = {BroadcastConstants.getSignalRssiKey(), BroadcastConstants.getSignalRsrpKey(), BroadcastConstants.getSignalRsrqKey(),
            BroadcastConstants.getSignalRssnrKey(), BroadcastConstants.getSignalCqiKey(), BroadcastConstants.getSignalTimingAdvanceKey(),
            BroadcastConstants.getSignalDbmKey()};
        Bundle bundle = new Bundle();
        for (int i = 0; i < keys.length; i++) {
            bundle.putInt(keys[i], values[i]);
        }
        return bundle;
    }
}
