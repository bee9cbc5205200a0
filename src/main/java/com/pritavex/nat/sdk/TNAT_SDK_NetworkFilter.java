/*
 * Decides whether a passive test may run now, and counts location changes toward
 * location-triggered tests. Its state lives in InternalPreferences, so it survives between calls.
 * isNetworkAllowed reads the last test time that recordTestTime stored under one key, then defers
 * to matches, so callers must record the time once a test actually runs for the gap check to take
 * effect. matches checks the current network first and the last known location second.
 * isLocationTestDue keeps a separate counter for each test kind.
 */
package com.pritavex.nat.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.telephony.TelephonyManager;

import com.pritavex.utilities.connection.TUConnectionInformation;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices;

import java.util.List;

/**
 * Where and when tests may run. The filters are lists of what is allowed, and an empty list
 * allows everything: SSIDs on Wi-Fi, MCCMNCs and MCCs on a mobile network, and boxes of
 * [minimum latitude, minimum longitude, maximum latitude, maximum longitude] for the last known
 * location.
 */
class TNAT_SDK_NetworkFilter {

    /**
     * Preference key under which recordTestTime writes, and isNetworkAllowed reads, the time of
     * the last passive test.
     */
    private static final String lastTestTimeKey = "TNAT_SDK_NetworkFilter.getLastTestTime()";

    /**
     * Whether the current network and place pass the configured filters and the minimum time
     * since the last passive test (seconds) has passed.
     */
    static boolean isNetworkAllowed(Context context, long ts) {
        ConfigurationContainer configuration = SdkState.getConfiguration();
        // With nothing stored, the last time counts as 0, so the first check passes whenever ts is
        // at least minPassiveTestDelta. ts must use the same unit that recordTestTime was given.
        // Example: a last time of 1000, a delta of 600 and a ts of 1500 give a gap of 500, which
        // is too soon.
        return ts - InternalPreferences.getLongPreferenceWithDefault(context, lastTestTimeKey, 0) >= configuration.minPassiveTestDelta
                && matches(context, configuration.ssidTestFilter, configuration.mccmncTestFilter,
                configuration.mccCountryTestFilter, configuration.locationFilter);
    }

    static void recordTestTime(Context context, long ts) {
        InternalPreferences.setLongPreference(context, lastTestTimeKey, ts);
    }

    /**
     * Counts the location changes of a test kind: a location change runs that test on every
     * configured delta-th change.
     */
    static boolean isLocationTestDue(Context context, boolean throughputTest) {
        // Example with a delta of 3 and a stored 0: the first call stores 1, the second stores 2,
        // and the third reaches 3, returns true and stores 0. A delta of 1 or less makes every
        // call due.
        int count = 1 + (throughputTest ? InternalPreferences.getLocationThroughputTestCounter(context)
                : InternalPreferences.getLocationServerResponseTestCounter(context));
        boolean due = count >= (throughputTest ? SdkState.getConfiguration().locationThroughputTestDelta
                : SdkState.getConfiguration().locationServerResponseTestDelta);
        if (due) {
            count = 0;
        }
        if (throughputTest) {
            InternalPreferences.setLocationThroughputTestCounter(context, count);
        } else {
            InternalPreferences.setLocationServerResponseTestCounter(context, count);
        }
        return due;
    }

    static boolean matches(Context context, List<String> ssids, List<String> mccmncs, List<String> mccs, List<Double[]> boxes) {
        if (TUConnectionInformation.isOnWifi(context)) {
            WifiInfo wifi = SdkState.getWifiManager().getConnectionInfo();
            // getSSID reports the name in double quotes, which are stripped so it can match plain
            // SSIDs in the filter. Missing connection info gives an empty name.
            String ssid = wifi == null || wifi.getSSID() == null ? "" : wifi.getSSID().replace("\"", "");
            if (!ssids.isEmpty() && !ssids.contains(ssid)) {
                return false;
            }
        } else if (TUConnectionInformation.isOnMobile(context)) {
            String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
            operator = operator == null ? "" : operator;
            if ((!mccmncs.isEmpty() && !mccmncs.contains(operator))
                    || (!mccs.isEmpty() && !mccs.contains(operator.substring(0, Math.min(3, operator.length()))))) {
                return false;
            }
        }
        // Being on neither Wi-Fi nor mobile skips both network filters. The location then passes
        // if it falls inside any one box.
        for (Double[] box : boxes) {
            if (TUGooglePlayLocationServices.locationInRange(NatLocationListener.getLastKnownLocation(), box[0], box[1], box[2], box[3])) {
                return true;
            }
        }
        // Reached only when no box matched: an empty box list allows every location, and otherwise
        // the location lies outside all boxes.
        return boxes.isEmpty();
    }
}
