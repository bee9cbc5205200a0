/*
 * A timer task that counts ticks in AutomatedCollection.elapsedSeconds. It triggers a test when
 * the count is a multiple of the configured frequency. When throughput tests are enabled and both
 * frequencies match on a tick, the throughput test wins. A server-response test runs only on ticks
 * without a throughput test. Exceptions are caught so the Timer keeps running.
 */
package com.pritavex.nat.sdk;

import java.util.TimerTask;

final class DataCollectionTask extends TimerTask {
    private final boolean runThroughputTest;
    private final boolean runServerResponseTest;

    DataCollectionTask(final boolean runThroughputTest, final boolean runServerResponseTest) {
        this.runThroughputTest = runThroughputTest;
        this.runServerResponseTest = runServerResponseTest;
    }

    @Override
    public final void run() {
        try {
            // The counter wraps to 0 one step before Integer.MAX_VALUE, because the increment
            // below comes after this check.
            if (AutomatedCollection.elapsedSeconds == Integer.MAX_VALUE
                - 1) {
                AutomatedCollection.elapsedSeconds = 0;
            }

            if (runThroughputTest) {
                // Example: with a throughput frequency of 60 and a server frequency of 10, ticks
                // 0, 60 and 120 run throughput, and ticks 10 to 50 and 70 run server response. A
                // frequency of 0 makes the modulo throw, and that tick's increment is skipped.
                if ((AutomatedCollection.elapsedSeconds
                    % SdkState.getConfiguration().periodicThroughputTestFrequency) == 0) {
                    AutomatedCollection.triggerTest(true, 0l, TNAT_SDK_TEST_TRIGGER_ENUM.OnThroughputTimer);
                } else if (runServerResponseTest && 
                		   (AutomatedCollection.elapsedSeconds 
                           % SdkState.getConfiguration().serverResponseTestFrequency == 0)) {
                    AutomatedCollection.triggerTest(false, 0l, 
                                                    TNAT_SDK_TEST_TRIGGER_ENUM.OnServerResponseTimer);
                }
            } else if (runServerResponseTest
                && ((AutomatedCollection.elapsedSeconds
                    % SdkState.getConfiguration().serverResponseTestFrequency) == 0)) {
                AutomatedCollection.triggerTest(false, 0l, TNAT_SDK_TEST_TRIGGER_ENUM.OnServerResponseTimer);
            } 

            AutomatedCollection.elapsedSeconds++;
        } catch (Exception e) {
            NatLogger.logError("AutomatedCollection", "Error inside data collection loop", e);
            /*
             * timerTask will die on uncaught exception, handling inside
             * catch block allows TimerTask to continue execution
             */
        }
    }
}
