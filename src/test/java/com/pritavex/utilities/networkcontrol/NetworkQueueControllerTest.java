/*
 * Tests the network queue controller. Tagged work runs one job at a time, a tag already waiting or
 * running is refused, and the queue is flushed after repeated refusals or when too many jobs wait.
 * Starting the queue again does not start a second executor. The queue is static and shared across
 * tests, so each test first waits until no tag is current and nothing waits.
 */
package com.pritavex.utilities.networkcontrol;

import static org.junit.Assert.assertEquals;

import com.pritavex.utilities.PritavexTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class NetworkQueueControllerTest {

    /**
     * Jobs add to this list from the executor's thread while the test thread reads it.
     */
    private final List<String> ran = new CopyOnWriteArrayList<>();

    @Before
    public void idleQueue() throws InterruptedException {
        PritavexTestSupport.await("an idle queue", () -> NetworkQueueExecutor.getCurrentTag() == null && NetworkQueueController.getQueueSize() == 0);
    }

    private Runnable record(final String name) {
        return () -> ran.add(name);
    }

    /** Queues work that holds the executor until released. */
    private CountDownLatch startBlocking(String tag) throws InterruptedException {
        CountDownLatch release = new CountDownLatch(1);
        // The job records its tag and then holds the executor until the latch is released.
        NetworkQueueController.enqueueIfAllowed(() -> {
            ran.add(tag);
            try {
                release.await();
            } catch (InterruptedException e) {
                // Runnable cannot throw a checked exception, so an interruption is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }, tag);
        // Returns only once the job is running, so work queued afterward waits behind it.
        PritavexTestSupport.await("the blocking work", () -> ran.contains(tag));
        return release;
    }

    private void awaitIdleThenPause() throws InterruptedException {
        PritavexTestSupport.await("the queue to drain", () -> NetworkQueueExecutor.getCurrentTag() == null);
        // After the current tag clears, a further 600 ms gives work started afterward time to run
        // before ran is read.
        Thread.sleep(600);
    }

    @Test
    public void taggedWorkRunsOneAtATimeAndDuplicatesAreDropped() throws InterruptedException {
        CountDownLatch release = startBlocking(NetworkQueueController.exportDatabaseData);
        // The first throughputTest job waits. The second is refused as a duplicate, and so is the
        // export, whose tag is already running.
        NetworkQueueController.enqueueIfAllowed(record("test"), NetworkQueueController.throughputTest);
        NetworkQueueController.enqueueIfAllowed(record("test again"), NetworkQueueController.throughputTest);
        NetworkQueueController.enqueueIfAllowed(record("export again"), NetworkQueueController.exportDatabaseData);
        // nothing else runs while the export holds the executor
        Thread.sleep(700);
        // After 700 ms, only the blocking export has run.
        assertEquals(Arrays.asList(NetworkQueueController.exportDatabaseData), ran);

        release.countDown();
        awaitIdleThenPause();
        // Once the export is released, only the first throughputTest job runs; both duplicates are
        // gone.
        assertEquals(Arrays.asList(NetworkQueueController.exportDatabaseData, "test"), ran);
    }

    @Test
    public void fiveRejectedDuplicatesOrMoreThanSixWaitingFlushTheQueue() throws InterruptedException {
        CountDownLatch release = startBlocking("A");
        NetworkQueueController.enqueueIfAllowed(record("B"), "B");
        // Five duplicates of the waiting B are refused in a row.
        for (int i = 0; i < 5; i++) {
            NetworkQueueController.enqueueIfAllowed(record("B again"), "B");
        }
        // the sixth refusal in a row would be next: the queue is flushed and the new tag taken
        NetworkQueueController.enqueueIfAllowed(record("C"), "C");
        // C runs even while A still blocks, and B never runs.
        PritavexTestSupport.await("C", () -> ran.contains("C"));
        release.countDown();
        awaitIdleThenPause();

        release = startBlocking("D");
        // Seven jobs are waiting when D ends. More than six are waiting, so all of them are
        // dropped.
        for (String tag : Arrays.asList("1", "2", "3", "4", "5", "6", "7")) {
            NetworkQueueController.enqueueIfAllowed(record(tag), tag);
        }
        // seven waiting when D ends: all are dropped
        release.countDown();
        awaitIdleThenPause();
        // Of all the work queued in this test, only A, C and D ever ran.
        assertEquals(Arrays.asList("A", "C", "D"), ran);
    }

    @Test
    public void startingTheQueueWhileWorkRunsStartsNoSecondExecutor() throws InterruptedException {
        CountDownLatch release = startBlocking("A");
        // Calling startQueueExecutions while A holds the executor must not let B run beside it.
        NetworkQueueController.startQueueExecutions();
        NetworkQueueController.enqueueIfAllowed(record("B"), "B");
        Thread.sleep(700);
        // Still only A after 700 ms, so no second executor was started.
        assertEquals(Arrays.asList("A"), ran);

        release.countDown();
        awaitIdleThenPause();
        // B runs only after A is released.
        assertEquals(Arrays.asList("A", "B"), ran);
    }
}
