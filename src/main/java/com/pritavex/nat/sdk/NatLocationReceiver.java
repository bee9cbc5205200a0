/*
 * Handles location-update broadcasts. It copies the five-value location array into
 * NatLocationListener's shared static fields. Once the post-registration wait has passed and
 * location-change testing is configured, it also restarts automated collection.
 */
package com.pritavex.nat.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pritavex.utilities.BroadcastConstants;

/**
 * The default location change listener for
 * collecting location data.
 */
final class NatLocationReceiver extends BroadcastReceiver 
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
    	NatLogger.i("TNAT_LISTENER_Location", "new Location Received");
        
        Bundle extrasBundle = intent.getExtras();
        double[] locationUpdate =
                extrasBundle.getDoubleArray(BroadcastConstants.getLocationUpdateExtraKey());
        
        // A missing array leaves the stored location unchanged. Indexes 0 to 4 follow the order
        // used by NatLocationListener.getLocationArray, so the array must hold at least five
        // values.
        if (locationUpdate != null)
        {   
        	NatLocationListener.setLastKnownLatitude(locationUpdate[0]);
        	NatLocationListener.setLastKnownLongitude(locationUpdate[1]);
        	NatLocationListener.setLastKnownAltitude(locationUpdate[2]);
        	NatLocationListener.setLastKnownHorizontalAccuracy(locationUpdate[3]);
        	NatLocationListener.setLastKnownVerticalAccuracy(locationUpdate[4]);
        	
            // isLocationFresh stays false for ten seconds after registerLocationReceiver, so early
            // fixes update the stored location without starting a test.
            if 
            (
                    NatLocationListener.isLocationFresh() &&
                    SdkState.getConfiguration().qosTestOnLocationChange
            )
            {
                AutomatedCollection.resetAndRestart
                (
                        TNAT_SDK_TEST_TRIGGER_ENUM.LocationChange,
                        0L);
            }
        }
    }
}
