/*
 * Handles the database-repair result. The receiver unregisters itself and stops the SDK if it is
 * running. It restarts the collection lifecycle only when the intent reports the repair succeeded.
 * Finally it clears the paused state, whether or not a restart happened.
 */
package com.pritavex.nat.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pritavex.utilities.BroadcastConstants;
import com.pritavex.utilities.TUException;

final class RepairDbReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        AutomatedCollection.unregisterDbRepairReceiver();
        if (SdkState.isRunning()) {
            try {
                AutomatedCollection.fullStop2(false);
            } catch (TUException e) {
                NatLogger.logError("AutomatedCollection",
                                   "Exception while attempting to stop SDK from repairDBReciever on UI thread.",
                                   e);
            }
        }
        // A missing extra reads as false, which means no restart.
        boolean dbFixed = intent.getBooleanExtra(BroadcastConstants.getRepairSuccessExtra(), false);
        try {
            NatLogger.i("AutomatedCollection",
                        "repairDBReciever received - DB fixed:" + dbFixed);
            if (dbFixed) {
                AutomatedCollection.startCollectionLifecycle(false);
            }
        } catch (TUException e) {
            NatLogger.logError("AutomatedCollection",
                               "repairDBReciever - SDK start failed", e);
        }
        // This runs after both try blocks, so paused is cleared even when stopping or starting
        // threw a TUException.
        SdkState.setPaused(false);
    }
}
