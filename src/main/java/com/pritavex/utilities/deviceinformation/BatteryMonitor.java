/*
 * Registers a single receiver for the battery-changed broadcast on the application context and
 * writes the latest level and plug state into two static fields. Register and unregister are
 * synchronized, so repeated calls keep at most one receiver.
 */
package com.pritavex.utilities.deviceinformation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.pritavex.utilities.TUException;

/**
 * Follows the battery level (percent) and whether the device is plugged in.
 */
public final class BatteryMonitor {
    private static BroadcastReceiver receiver = null;
    /**
     * Volatile because the receiver writes on the main thread while other threads read. The error
     * code stands until the first broadcast arrives.
     */
    static volatile int batteryLevel = TUException.getDefaultErrorCode();
    static volatile boolean plugged = false;

    private BatteryMonitor() {
    }

    public static synchronized void registerBatteryReceiver(Context context) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // The level is a percentage of the scale, computed with integer division:
                    // level 45 of scale 50 gives 90. A missing level or scale extra gives the
                    // error code.
                    batteryLevel = (level < 0 || scale <= 0) ? TUException.getDefaultErrorCode() : level * 100 / scale;
                    plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                }
            };
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    public static synchronized void unregisterBatteryReceiver(Context context) {
        if (receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
