/*
 * Holds one process-wide telephony manager and the latest signal strengths reported to any
 * listener instance, so readers use the static getters without holding a listener.
 * startUpTelephoneManager obtains the manager if needed and subscribes this instance; until the
 * first callback the last strength is null.
 */
package com.pritavex.utilities;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

/**
 * Keeps the telephony manager and the last signal strengths the phone reported, which the
 * connection information reads.
 */
public class TU_PhoneStateListener extends PhoneStateListener {
    private static final String TAG = "TU_PhoneStateListener";
    private static TelephonyManager telephonyManager = null;
    /**
     * volatile because the callback writes it while other threads read it.
     */
    private static volatile SignalStrength lastSignalStrength = null;

    public static void enableTelephonyManager(Context context) {
        // The application context is used so the manager keeps no reference to a shorter-lived
        // context.
        telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static TelephonyManager getTelephonyManager() {
        return telephonyManager;
    }

    public static SignalStrength getLastSignalStrength() {
        return lastSignalStrength;
    }

    /**
     * Starts listening for signal strength changes.
     */
    public void startUpTelephoneManager(Context context) {
        if (telephonyManager == null) {
            enableTelephonyManager(context);
        }
        try {
            // If the manager could not be obtained it is null here, and the resulting exception is
            // only logged.
            telephonyManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Cannot listen to the phone state: " + e.getMessage(), e);
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        lastSignalStrength = signalStrength;
    }
}
