/*
 * Tests that ConnectionTracker turns the platform's connectivity broadcasts into one SDK
 * connectivity-changed broadcast per change of connection type. Each broadcast carries the type
 * and time extras. The tracker's receiver is registered for the test and always unregistered in
 * finally.
 */
package com.pritavex.utilities.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pritavex.utilities.BroadcastConstants;
import com.pritavex.utilities.PritavexTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTrackerTest {

    private final Context context = PritavexTestSupport.context();

    /**
     * The shadow's active network is set first, so that the tracker reads the new type when the
     * system broadcast arrives. Idling delivers that broadcast.
     */
    private void platformChange(int type) {
        PritavexTestSupport.activeNetwork(type);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachNewConnectionIsBroadcastOnce() {
        // The collector is registered before the tracker, so the first change cannot be missed.
        List<Intent> changes = PritavexTestSupport.received(BroadcastConstants.getConnectivityChanged_Action());
        ConnectionTracker.registerConnectivityReceiver(context);
        try {
            platformChange(ConnectivityManager.TYPE_WIFI);
            // A second Wi-Fi report with no change of type produces no broadcast, so only two are
            // expected.
            platformChange(ConnectivityManager.TYPE_WIFI);
            platformChange(ConnectivityManager.TYPE_MOBILE);
        } finally {
            // Unregistering in finally keeps the receiver from outliving the test even when a
            // change throws.
            ConnectionTracker.unregisterConnectivityReceiver(context);
        }
        assertEquals(2, changes.size());
        Intent wifi = changes.get(0);
        Intent mobile = changes.get(1);
        // The type extra carries a rep number that fromRepNumber maps back; -1 stands for a
        // missing extra.
        assertEquals(TUConnectivityState.Wifi, TUConnectivityState.fromRepNumber(wifi.getIntExtra(BroadcastConstants.getConnectivityChangedType_Extra(), -1)));
        assertEquals(TUConnectivityState.Mobile, TUConnectivityState.fromRepNumber(mobile.getIntExtra(BroadcastConstants.getConnectivityChangedType_Extra(), -1)));
        // For the mobile change, the change time, the connection start time and the tracker's last
        // connection time are all the same value.
        long time = mobile.getLongExtra(BroadcastConstants.getConnectivityChangedTime_Extra(), 0);
        assertEquals(time, mobile.getLongExtra(BroadcastConstants.getConnectionStartTimeExtra(), 0));
        assertEquals(time, ConnectionTracker.getLastConnectionTime());
    }
}
