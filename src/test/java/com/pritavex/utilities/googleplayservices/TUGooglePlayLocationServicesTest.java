/*
 * Tests that a location fix from the platform LocationManager reaches the SDK's location-update
 * broadcast as a double array. Fine location is granted and the collector registered before the
 * service connects, and stopLocationUpdates runs in finally so updates never outlive the test.
 */
package com.pritavex.utilities.googleplayservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pritavex.utilities.BroadcastConstants;
import com.pritavex.utilities.PritavexTestSupport;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices.TULocationRequestType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TUGooglePlayLocationServicesTest {

    @Test
    public void aLocationFromTheDeviceReachesTheLocationUpdateBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow application grants fine location before the service connects.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the SDK's receiver listens under its own name for what this service sends
        List<Intent> updates = PritavexTestSupport.received(BroadcastConstants.getLocationUpdateAction());
        TUGooglePlayLocationServices services = new TUGooglePlayLocationServices();
        try {
            services.connectToLocationServicesAndStart(app, true, 0, 1000, TULocationRequestType.PRIORITY_HIGH_ACCURACY);
            // Idling lets the connection complete on the main looper before isConnected is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(TUGooglePlayLocationServices.isConnected());

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.8584);
            fix.setLongitude(2.2945);
            fix.setAltitude(35.7);
            fix.setAccuracy(4.2f);
            fix.setTime(System.currentTimeMillis());
            // simulateLocation hands the fix to the listeners registered with the shadow
            // LocationManager; idling then delivers the resulting broadcast.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(!updates.isEmpty());
            // The last broadcast is read, since more than one update may arrive.
            double[] values = updates.get(updates.size() - 1).getDoubleArrayExtra(BroadcastConstants.getLocationUpdateExtraKey());
            // Only the first four values are compared. Latitude and longitude arrive exact to
            // 1e-9, while altitude 35.7 and accuracy 4.2 arrive as 35 and 4, cut to whole numbers.
            assertArrayEquals(new double[] {48.8584, 2.2945, 35, 4}, new double[] {values[0], values[1], values[2], values[3]}, 1e-9);
        } finally {
            services.stopLocationUpdates();
        }
    }
}
