/*
 * Handles the result of a dynamic-configuration download. When dynamic configuration is enabled, a
 * failed download leads to restartCollectionLifecycle when the SDK is not running. A successful
 * download refreshes the configuration and passes along whether it was unchanged. With dynamic
 * configuration off, the broadcast is ignored. Exceptions are logged.
 */
package com.pritavex.nat.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class DscReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {

        try {
            NatLogger.i("AutomatedCollection",
                        "New DSC received, sync to new prefs and restart functionality");

            final Bundle bundle = intent.getExtras();
            // Missing keys read as false, so an absent success flag takes the failed-download
            // branch.
            final boolean DSCsuccess = bundle.getBoolean("TU: DOWNLOAD_DSC_SUCCESS");
            final boolean unchangedDSC = bundle.getBoolean("TU: UNCHANGED_CONFIGURATION");

            if (SdkState.getConfiguration().dynamicConfigurationEnabled) {

                if (!DSCsuccess) {

                    // A failed download restarts the collection lifecycle only when the SDK is not running.
                    if (!TNAT_SDK.isRunning()) {
                        ConfigurationContainer.restartCollectionLifecycle();
                    }

                } else {
                    ConfigurationContainer.refreshConfiguration(SdkState.getContext(), unchangedDSC);

                }
            }
        } catch (final Exception e) {
            NatLogger.logError("AutomatedCollection",
                               "Error receiving DSC", e);
        }
    }
}
