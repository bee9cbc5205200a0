/*
 * Sets SdkState's default error code to DeviceMetrics' CPU usage reading each time it runs.
 */
package com.pritavex.nat.sdk;

import com.pritavex.utilities.deviceinformation.DeviceMetrics;

final class RefreshRunnable implements Runnable {

    @Override
    public final void run() {
        SdkState.setDefaultErrorCode(DeviceMetrics.getCpuUsage());
    }

}
