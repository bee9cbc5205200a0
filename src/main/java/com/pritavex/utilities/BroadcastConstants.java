/*
 * Fixed strings naming the local broadcast actions and extras shared by the SDKs, each behind a
 * static getter so that senders and receivers use one value. Every string begins with the same TU:
 * prefix. The aliases at the end return another getter's value, so changing a base string changes
 * its alias too.
 */
package com.pritavex.utilities;

/**
 * Actions and extra keys of the local broadcasts the SDKs exchange. Where a sender and its receiver
 * name one value differently, both getters return the same string.
 */
public final class BroadcastConstants {

    /**
     * Private so the class is never instantiated; only its static getters are used.
     */
    private BroadcastConstants() {
    }

    public static String getDkCheckAction() {
        return "TU: DK_CHECK";
    }

    public static String getSettingsExtra() {
        return "TU: DEPLOYMENT_SETTINGS";
    }

    /**
     * UnregistrationReceiver reads the key, reason and force extras that follow from intents
     * carrying this action.
     */
    public static String getUnregistrationAction() {
        return "TU: UNREGISTER_SDK";
    }

    public static String getUninitKeyExtra() {
        return "TU: UNINIT_KEY";
    }

    public static String getUninitReasonExtra() {
        return "TU: UNINIT_REASON";
    }

    /**
     * UnregistrationReceiver reads this extra with getBoolean.
     */
    public static String getUninitForceExtra() {
        return "TU: UNINIT_FORCE";
    }

    /**
     * Connectivity change action, followed by its type and time extras.
     */
    public static String getConnectivityChanged_Action() {
        return "TU: CONNECTIVITY_CHANGED";
    }

    public static String getConnectivityChangedType_Extra() {
        return "TU: CONNECTIVITY_TYPE";
    }

    public static String getConnectivityChangedTime_Extra() {
        return "TU: CONNECTIVITY_TIME";
    }

    /**
     * Connection extras. A value does not always repeat its getter's name; for example,
     * getConnectionProviderNameExtra gives CONNECTION_PROVIDER.
     */
    public static String getConnectionLanIpExtra() {
        return "TU: CONNECTION_LAN_IP";
    }

    public static String getConnectionNetmaskExtra() {
        return "TU: CONNECTION_NETMASK";
    }

    public static String getConnectionCellularTechExtra() {
        return "TU: CONNECTION_CELLULAR_TECH";
    }

    public static String getConnectionCellIdExtra() {
        return "TU: CONNECTION_CELL_ID";
    }

    public static String getConnectionProviderNameExtra() {
        return "TU: CONNECTION_PROVIDER";
    }

    public static String getConnectionBssidExtra() {
        return "TU: CONNECTION_BSSID";
    }

    public static String getConnectionStartTimeExtra() {
        return "TU: CONNECTION_START";
    }

    public static String getConnectionEndTimeExtra() {
        return "TU: CONNECTION_END";
    }

    public static String getConnectionPhoneTypeExtra() {
        return "TU: CONNECTION_PHONE_TYPE";
    }

    public static String getConnectionDataStateExtra() {
        return "TU: CONNECTION_DATA_STATE";
    }

    public static String getConnectionNetworkTypeExtra() {
        return "TU: CONNECTION_NETWORK_TYPE";
    }

    public static String getConnectionDeviceSignalExtra() {
        return "TU: CONNECTION_SIGNAL";
    }

    public static String getConnectionEcioExtra() {
        return "TU: CONNECTION_ECIO";
    }

    public static String getConnectionLacExtra() {
        return "TU: CONNECTION_LAC";
    }

    public static String getConnectionPscExtra() {
        return "TU: CONNECTION_PSC";
    }

    /**
     * Signal measurement keys, named Key rather than Extra in their getters.
     */
    public static String getSignalRssiKey() {
        return "TU: SIGNAL_RSSI";
    }

    public static String getSignalRsrpKey() {
        return "TU: SIGNAL_RSRP";
    }

    public static String getSignalRsrqKey() {
        return "TU: SIGNAL_RSRQ";
    }

    public static String getSignalRssnrKey() {
        return "TU: SIGNAL_RSSNR";
    }

    public static String getSignalCqiKey() {
        return "TU: SIGNAL_CQI";
    }

    public static String getSignalTimingAdvanceKey() {
        return "TU: SIGNAL_TIMING_ADVANCE";
    }

    public static String getSignalDbmKey() {
        return "TU: SIGNAL_DBM";
    }

    /**
     * Export completion action, followed by its extras.
     */
    public static String getExportComplete_Action() {
        return "TU: EXPORT_COMPLETE";
    }

    public static String getExportCompleteSuccess_Extra() {
        return "TU: EXPORT_SUCCESS";
    }

    /**
     * The value ends in EXPORT_PENDING rather than a from-start name; getExportPendingExtra
     * returns this same string.
     */
    public static String getExportCompleteFromStart_Extra() {
        return "TU: EXPORT_PENDING";
    }

    public static String getArchiveNeededExtra() {
        return "TU: ARCHIVE_NEEDED";
    }

    /**
     * Repair action, which getDbRepairAction aliases.
     */
    public static String getRepairBroadcastAction() {
        return "TU: DB_REPAIR";
    }

    public static String getRepairSuccessExtra() {
        return "TU: DB_REPAIR_SUCCESS";
    }

    /**
     * Size-limit action and its extra; the extra's value names a hard limit.
     */
    public static String getMaximumDBFileSizeLimitExceeded_Action() {
        return "TU: DB_SIZE_LIMIT";
    }

    public static String getMaximumDBFileSizeLimitExceeded_Extra() {
        return "TU: DB_SIZE_HARD_LIMIT";
    }

    /**
     * Location change action and values extra, aliased by getLocationUpdateAction and
     * getLocationUpdateExtraKey.
     */
    public static String getLocationChange_Action() {
        return "TU: LOCATION_CHANGE";
    }

    public static String getLocationChange_Extra() {
        return "TU: LOCATION_VALUES";
    }

    /**
     * The value names a location connection, though the getter name does not mention location.
     */
    public static String getConnected_Action() {
        return "TU: LOCATION_CONNECTED";
    }

    /**
     * The sender's from-start flag is the receiver's pending flag.
     */
    public static String getExportPendingExtra() {
        return getExportCompleteFromStart_Extra();
    }

    /**
     * The repair receiver listens for what the repair task sends.
     */
    public static String getDbRepairAction() {
        return getRepairBroadcastAction();
    }

    /**
     * The location receiver listens for what the location service sends.
     */
    public static String getLocationUpdateAction() {
        return getLocationChange_Action();
    }

    /**
     * Alias of getLocationChange_Extra, so the location sender and receiver agree on the extra
     * name.
     */
    public static String getLocationUpdateExtraKey() {
        return getLocationChange_Extra();
    }
}
