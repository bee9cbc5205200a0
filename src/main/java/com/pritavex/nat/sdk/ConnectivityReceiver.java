/*
 * Processes connectivity-change broadcasts once the system clock is valid. Reports older than the
 * last one seen are dropped. Tests are then paused, and one of three cases follows. The first
 * report while inactive starts the session. A repeat of the same Intent object resumes tests. Any
 * other report is handled as a change: loss of connectivity is logged as connection info, and a
 * live connection goes to handleLiveDataConnection. Exceptions are logged with code 190.
 */
package com.pritavex.nat.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pritavex.utilities.connection.ConnectionReport;
import com.pritavex.utilities.connection.TUConnectivityState;

final class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {

        if (!AutomatedCollection.isSystemTimeValid()) {
            return;
        }

        final ConnectionReport newConnection = AutomatedCollection
            .connectionFromBundle(intent.getExtras());

        // Only strictly older reports are dropped. With a last time of 1000, a report at 999 is
        // skipped, while one at 1000 is processed.
        if (SdkState.getLastTime() > newConnection.getTimestamp()) {
            /*
             * do not process out of order connectivity change
             */
            return;
        }

        // The stored time advances before processing, so even if processing throws below, older
        // reports stay blocked.
        SdkState.setLastTime(newConnection.getTimestamp());

        try {

            // Tests are paused on every path past this point. In this method, only the
            // repeated-intent branch calls resumeTests.
            AutomatedCollection.pauseTests();

            // The first report marks the SDK active, stores connection info and starts the export
            // timer. lastConnectivityIntent is not set on this path.
            if (!AutomatedCollection.sdkActive) {
                AutomatedCollection.sdkActive = true;

                AutomatedCollection.checkIfShouldInsertConnectionInfo(newConnection.getTimestamp(), true,
                                                                       newConnection, true, false);
                AutomatedCollection.startExportTimer(false, false);
            } else if (AutomatedCollection.lastConnectivityIntent == intent) {
                AutomatedCollection.lastConnectivityIntent = intent;

                AutomatedCollection.resumeTests();
            } else {
                AutomatedCollection.lastConnectivityIntent = intent;

                NatLogger.i("AutomatedCollection",
                            "Connectivity Change being processed in NAT Conn Receiver");

                if (newConnection.getConnectivityState() == TUConnectivityState.None) {
                    AutomatedCollection.checkIfShouldInsertConnectionInfo(newConnection.getTimestamp(), true, newConnection,
                                                                           false, false);

                } else {
                    AutomatedCollection.handleLiveDataConnection(newConnection);
                }
            }
        } catch (Exception e) {
            NatLogger.logErrorWithCode(190, "AutomatedCollection",
                                       "Error in Connectivity Receiver onReceive", e);
        }

    }

}
