/*
 * Runs the QoS test sequence and assembles the result broadcast. Both methods first check
 * initialisation and announce the start through ThroughputTester. They then reset QosTestRunner's
 * measures and run the server response test, with TestConfiguration's continuous mode switched on
 * only around each runner call. The throughput variant goes on to run the download and upload
 * tests while holding a shared lock throughout; the latency-only variant takes no lock and fills
 * the throughput fields with placeholders. Results are merged into the caller's eventBundle and
 * broadcast only when no phase reports a stop.
 */
package com.pritavex.qos.sdk;

import android.content.Context;
import android.os.Bundle;

import com.pritavex.utilities.TUException;

/**
 * This class is used to run a server response test and throughput test in order to obtain
 * all qos metrics possible.
 */
class QosTestCoordinator {

    /**
     * A lock used to ensure that only one test with throughput runs at a time.
     */
    private static final Object lock = new Object();


    /**
     * Runs a test including throughput thresholds
     * @param container the QoSPlan that describes the test
     * @param connectionId the id of the connection involved in testing
     * @param testTrigger the trigger through which this test was initiated
     * @param eventBundle the bundle that will receive the test results
     * @return true if the test passed, false otherwise.
     * @throws TUException in the event that the SDK is not initialized.
     */
    static boolean runTestWithThroughput(TTQoSDynamicTestContainer container, int connectionId,
                                         int testTrigger, Bundle eventBundle) throws TUException {
        // The lock is held for the whole run, broadcasts included, so a second call waits until
        // the first returns or throws.
        synchronized (lock) {
            // Checked inside the lock; throwing here releases it.
            if (!QosSdkInitializer.isInitialized()) {
                // Thrown before any broadcast or measurement, so nothing is announced for an
                // uninitialized SDK.
                throw new TUException("Initialization Exception. Please initialize the SDK.");
            }
            // Context handed to the throughput tests.
            Context context = SdkConfig.getContext();
            // Stays false on every stopped path; it is set only once both phases finish without a
            // stop.
            boolean passed = false;
            // Slots: 0 download, 1 upload, 2 server response URL.
            String[] testUrls = TestConfiguration.getTestUrls(container);
            // send broadcast that data collection has started.
            ThroughputTester.broadcastTestStarted(true);
            //time of test request first
            long pingTestStarted = System.currentTimeMillis();

            //assign a reference to objects for testing
            QosTestRunner pingTestRunner = new QosTestRunner();
            //set continuous mode to true
            TestConfiguration.setContinuousMode(true);
            //reset measurements
            QosTestRunner.resetMeasures();
            //measure server response
            Bundle pingResultsBundle = pingTestRunner.runServerResponseTest(container, testUrls[2]);
            // Continuous mode is on only while a runner call is in progress.
            TestConfiguration.setContinuousMode(false);
            // Both flags default to false when the runner's bundle lacks the key.
            boolean stoppedPingTest = pingResultsBundle.getBoolean(SdkConfig.getQosTestStoppedAction(), false);
            boolean pingTestPassed = pingResultsBundle.getBoolean(SdkConfig.getQosTestPassed(), false);
            // A stopped ping test skips the throughput phase and the result broadcast and returns
            // false, even though the started broadcast has already gone out.
            if (!stoppedPingTest) {
                //set continuous mode to true
                TestConfiguration.setContinuousMode(true);
                //execute dltp and ultp test
                Bundle measurementBundle = pingTestRunner.runThroughputTests(context, container, testUrls);
                //reset continuous mode
                TestConfiguration.setContinuousMode(false);
                //check if the test was stopped, not stopped so obtain results.
                boolean stoppedDataTest = measurementBundle.getBoolean(SdkConfig.getQosTestStoppedAction(), false);
                boolean dataTestPassed = measurementBundle.getBoolean(SdkConfig.getQosTestPassed(), false);
                // The same holds for a stopped throughput test: no result is broadcast and false
                // is returned.
                if (!stoppedDataTest) {
                    // True only if both phases passed; a passed ping test with a failed
                    // throughput test gives false.
                    passed = dataTestPassed && pingTestPassed;
                    // The start is stamped before the server response test and the end after the
                    // throughput test, so the span covers both phases.
                    eventBundle.putLong(SdkConfig.getQosTestStartTime(), pingTestStarted);
                    eventBundle.putLong(SdkConfig.getQosTestEndTime(), System.currentTimeMillis());
                    eventBundle.putBoolean(SdkConfig.getQosTestThroughputOccurred(), true);
                    // These keys go in before the putAll calls below, so same-named keys from the
                    // runner bundles can replace them.
                    eventBundle.putInt(SdkConfig.getQosConnectionID(), connectionId);
                    // putAll replaces keys already set. If the ping or measurement bundle carries
                    // a key put above, its value wins, and measurementBundle, applied last, wins
                    // over both; the result of both phases is put after them.
                    eventBundle.putAll(pingResultsBundle);
                    eventBundle.putAll(measurementBundle);
                    // Put after both putAll calls, so this combined flag always replaces any
                    // per-phase passed key the runner bundles carried.
                    eventBundle.putBoolean(SdkConfig.getQosTestPassed(), passed);
                    eventBundle.putInt(SdkConfig.getQosTestTrigger(), testTrigger);
                    // Integer.valueOf throws NumberFormatException for non-numeric text. A number
                    // that no TestSize has falls back to the default size.
                    TestSizeParams tsp = new TestSizeParams(TTQoSTestSize.TestSize
                            .getTestSizeFromInt(Integer.valueOf(container.getThroughputTestSize())));
                    // The int sizes are stored as doubles, so receivers must read them with
                    // getDouble.
                    eventBundle.putDouble(SdkConfig.getQosTestUltpTestSize(), tsp.getUploadTestSize());
                    eventBundle.putDouble(SdkConfig.getQosTestDltpTestSize(), tsp.getDownloadTestSize());
                    // send broadcast intent with all the data.
                    ThroughputTester.broadcastTestResult(eventBundle);
                }
            }
            // Returned while the lock is still held; the lock is released as the method leaves.
            return passed;
        }
    }

    /**
     * Runs a test for latency thresholds, it omits throughput results
     * @param container the QoSPlan that describes the test
     * @param connectionId the id of the connection involved in testing
     * @param testTrigger the trigger through which this test was initiated
     * @param eventBundle the bundle that will receive the test results
     * @return true if the latency tests passed, false otherwise.
     * @throws TUException in the event that the SDK is not initialized.
     */
    static boolean runTestWithoutThroughput(TTQoSDynamicTestContainer container, int connectionId,
                                            int testTrigger, Bundle eventBundle) throws TUException {
        // Unlike the throughput run, this method takes no lock, so it is not serialized with
        // runTestWithThroughput or with other calls to itself.
        boolean passed = false;
        if (!QosSdkInitializer.isInitialized()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        // Only the server response URL is needed, since no throughput test runs.
        String testUrl = TestConfiguration.getServerResponseUrl(container);
        // send broadcast that data collection has started.
        ThroughputTester.broadcastTestStarted(false);
        // Stamped before the server response test, as in the throughput run.
        long pingTestStarted = System.currentTimeMillis();
        QosTestRunner pingTestRunner = new QosTestRunner();
        TestConfiguration.setContinuousMode(true);
        QosTestRunner.resetMeasures();
        Bundle pingResultsBundle = pingTestRunner.runServerResponseTest(container, testUrl);
        TestConfiguration.setContinuousMode(false);
        boolean stoppedPingTest = pingResultsBundle.getBoolean(SdkConfig.getQosTestStoppedAction(), false);
        boolean pingTestPassed = pingResultsBundle.getBoolean(SdkConfig.getQosTestPassed(), false);
        // Only a ping test that was not stopped fills and broadcasts the bundle; otherwise false
        // is returned and nothing is added.
        if (!stoppedPingTest) {
            // the test was not stopped, so add extras to results.
            eventBundle.putLong(SdkConfig.getQosTestStartTime(), pingTestStarted);
            eventBundle.putLong(SdkConfig.getQosTestEndTime(), System.currentTimeMillis());
            eventBundle.putBoolean(SdkConfig.getQosTestThroughputOccurred(), false);
            eventBundle.putBoolean(SdkConfig.getQosTestPassed(), pingTestPassed);
            eventBundle.putInt(SdkConfig.getQosConnectionID(), connectionId);
            eventBundle.putAll(pingResultsBundle);
            passed = pingTestPassed;
            // Applied after pingResultsBundle, so these throughput placeholders replace any keys
            // of the same name from it.
            eventBundle.putAll(QosTestRunner.failedThroughputBundle(false, false));
            // Put after the merged bundles, so the caller's trigger survives any same-named key in
            // them.
            eventBundle.putInt(SdkConfig.getQosTestTrigger(), testTrigger);
            // The sizes use the not-performed code rather than the error code to mark that no
            // throughput test ran.
            eventBundle.putDouble(SdkConfig.getQosTestUltpTestSize(), SdkConfig.getDefaultTestNotPerformedCode());
            eventBundle.putDouble(SdkConfig.getQosTestDltpTestSize(), SdkConfig.getDefaultTestNotPerformedCode());
            // send broadcast intent with all the data.
            ThroughputTester.broadcastTestResult(eventBundle);
        }
        // return the result
        return passed;
    }
}
