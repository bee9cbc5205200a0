/*
 * Refreshes SdkState's default error code from CPU usage. Then it inserts the held PassiveTestData
 * with the passive flag true and the batch flag given to the constructor.
 */
package com.pritavex.nat.sdk;

import com.pritavex.utilities.deviceinformation.DeviceMetrics;

final class SendResultsRunnable implements Runnable {

    private final PassiveTestData result;
    private final boolean forceBatchAllowed;

    SendResultsRunnable(final PassiveTestData result, boolean forceBatchAllowed) {
        this.result = result;
        this.forceBatchAllowed = forceBatchAllowed;
    }

    @Override
    public final void run() {
        SdkState.setDefaultErrorCode(DeviceMetrics.getCpuUsage());

        InsertDataHelper.insertDeviceQoS(result, true, forceBatchAllowed);
    }

}
