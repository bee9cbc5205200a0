package com.pritavex.nat.sdk;

/**
 * Defers processConnection with the captured arguments to whichever thread runs it. The time is passed
 * through as given.
 */
class TestTriggerRunnable implements Runnable {
    private boolean throughputTest = false;
    private long ts = 0;
    private TNAT_SDK_TEST_TRIGGER_ENUM trigger;

    TestTriggerRunnable(boolean throughputTest, long ts, TNAT_SDK_TEST_TRIGGER_ENUM trigger) {
        this.throughputTest = throughputTest;
        this.ts = ts;
        this.trigger = trigger;
    }

    @Override
    public void run() {
        AutomatedCollection.processConnection(throughputTest, ts, trigger);
    }

}
