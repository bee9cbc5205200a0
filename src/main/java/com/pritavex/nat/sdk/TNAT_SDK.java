/*
 * Hands each public call to AutomatedCollection or SdkState, which do the work, and gives the app
 * the action and extra names of its broadcasts. The outcomes of initialize and export arrive later
 * as broadcasts, so a receiver for these names must be registered to see them.
 */
package com.pritavex.nat.sdk;

import android.app.Application;

import com.pritavex.utilities.TUException;

/**
 * The public face of the measurement SDK: its start, stop, export and location refresh, and the
 * names of the broadcasts it sends to the app. Call it from the main thread.
 */
public class TNAT_SDK {

    /**
     * Location request priorities, in the order of the utilities' request types. The
     * configuration's locationRequestType counts from 1 in this order, and the stored value is
     * the ordinal.
     */
    public enum TTNATLocationRequestType {
        /**
         * Ordinal 0, so a configuration value of 1 selects it and 2 selects
         * PRIORITY_HIGH_ACCURACY.
         */
        PRIORITY_BALANCED_POWER_ACCURACY,
        PRIORITY_HIGH_ACCURACY,
        PRIORITY_LOW_POWER
    }

    /**
     * Starts the SDK with the deployment key, which is checked before any collection starts. The
     * outcome comes as the initialization complete broadcast.
     */
    public static void initialize(String deploymentKey, Application application) throws TUException {
        AutomatedCollection.startCollection(deploymentKey, application);
    }

    public static void stop() throws TUException {
        // Any TUException raised while stopping reaches the caller.
        AutomatedCollection.fullStop2(false);
    }

    /**
     * Requests an export of the collected data whatever the time and network; the outcome comes
     * as the export complete broadcast.
     */
    public static boolean export() {
        // The return value is exportDb's; the outcome of the export itself comes with the
        // broadcast.
        return AutomatedCollection.exportDb(true, false, false);
    }

    public static void refreshLocationServices() {
        AutomatedCollection.refreshLocationServices();
    }

    public static boolean isRunning() {
        return SdkState.isRunning();
    }

    public static String getInitializationCompleteAction() {
        // Receivers match these strings exactly, so changing one stops every receiver that listens
        // for the old text.
        return "TNAT: INITIALIZATION_COMPLETE";
    }

    public static String getInitializationComplete_SuccessExtra() {
        return "TNAT: INITIALIZATION_SUCCESS";
    }

    public static String getIncomingDSC_Extra() {
        return "TNAT: INCOMING_DSC";
    }

    public static String getUninitializationCompleteAction() {
        return "TNAT: UNINITIALIZATION_COMPLETE";
    }

    public static String getUninitializationComplete_KeyExtra() {
        return "TNAT: UNINITIALIZATION_KEY";
    }

    public static String getUninitializationComplete_ReferrerExtra() {
        return "TNAT: UNINITIALIZATION_REFERRER";
    }

    public static String getUninitializationComplete_isDKExtra() {
        return "TNAT: UNINITIALIZATION_IS_DK";
    }
}
