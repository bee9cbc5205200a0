package com.pritavex.nat.sdk;

/**
 * Defers processConnection with the captured arguments to whichever thread runs it. The delay is passed
 * through, not waited for here.
 */
class TestTriggerRunnable implements Runnable {
    private boolean useDownload = false;
    private long delayMillis = 0;
    private TNAT_SDK_TEST_TRIGGER_ENUM trigger;

    TestTriggerRunnable(boolean useDownload, long delayMillis, TNAT_SDK_TEST_TRIGGER_ENUM trigger) {
        this.useDownload = useDownload;
        this.delayMillis = delayMillis;
        this.trigger = trigger;
    }

    @Override
    public void run() {
        AutomatedCollection.processConnection(useDownload, delayMillis, trigger);
    }

}
