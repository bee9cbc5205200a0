/*
 * Receives the unregistration broadcast, stops automated collection and QoS, then rebroadcasts the
 * key, reason and force flag carried in its extras.
 */
package com.pritavex.nat.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pritavex.utilities.BroadcastConstants;

/**
 * Shuts down collection and QoS, then forwards the uninitialization details from the incoming
 * extras.
 */
final class UnregistrationReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        try {
            // Collection is stopped and QoS uninitialized before the broadcast, so listeners hear
            // of it only after shutdown.
            AutomatedCollection.stopCollection(false);

            // An exception from this call or from stopCollection skips the rebroadcast by way of
            // the catch below.
            AutomatedCollection.unInitializeQoS();

            // With no extras this throws before anything is sent. The exception is silently
            // ignored.
            final Bundle recievedBundle = intent.getExtras();
            final String deploymentKey = recievedBundle.getString(BroadcastConstants.getUninitKeyExtra());
            final String error = recievedBundle.getString(BroadcastConstants.getUninitReasonExtra());
            // Bundle.getBoolean gives false when the force extra is absent, so a missing flag is
            // passed on as false.
            final Boolean switchingDataCollector = recievedBundle.getBoolean(BroadcastConstants.getUninitForceExtra());
            AutomatedCollection.sendUninitializationBroadcast(deploymentKey, error, switchingDataCollector, context);

        } catch (final Exception e) {

        }

    }

}
