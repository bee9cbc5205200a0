/*
 * Handles the broadcast sent when archiving finishes. The receiver first unregisters itself. Then,
 * unless the intent says an export is still pending, it records a device-info row and asks for a
 * connection-info check at the current time. Any exception is logged and not rethrown.
 */
package com.pritavex.nat.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pritavex.utilities.TUUtilityFunctions;

final class ArchiveCompleteReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        try {
            NatLogger.i("AutomatedCollection",
                        "Archiving completed BC received");
            // Unregistering comes before any other work, so an exception further down does not
            // stop this step.
            AutomatedCollection.unregisterArchiveReceiver();
            
            final boolean exportPending = intent.getBooleanExtra("TNAT: EXPORT_IS_PENDING", false);
            
            if (!exportPending) {
                // The same instant feeds both calls: the device row gets it rounded to seconds,
                // and the connection check gets the raw milliseconds.
                long currentTime = System.currentTimeMillis();
                AutomatedCollection.insertDeviceInfo(TUUtilityFunctions.getCurrentTimeSecondsRounded(currentTime), false);
                AutomatedCollection.checkIfShouldInsertConnectionInfo(currentTime, true, null, false, true);
            }
        } catch (Exception e) {
            NatLogger.logError("AutomatedCollection",
                               "Error in archive complete receiver.", e);
        }
        
    }

}
