package com.pritavex.utilities.networkcontrol;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

/**
 * Runs queued operations one at a time on a background thread. A non-null currentTag also marks
 * that thread as running.
 */
public class NetworkQueueExecutor {
	/*The Tag for identifying the Network Queue Executor*/
	private static final String TAG = "TUNetworkQueueExecutor";
	/*current tag of the operation running, null when the executor is not running*/
	static String currentTag = null;
	/*queue size above which the queue is flushed after an operation*/
	static int maxQueueSize = 6;
	
	/**
	 * 
	 * Checks if it is running; if not, starts executing
	 */
	static synchronized void ensureExecutorRunning() {
		// With nothing queued no thread is started. The running marker is left alone: only the
		// executor thread clears it when it ends, so a live thread is never taken for a stopped one.
		if (NetworkQueueController.getQueueSize() != 0 && currentTag == null) {
			// A placeholder tag is set before the thread starts. A second call then sees a
			// non-null tag and does not start another thread.
			currentTag = "temp";
			Thread executorThread = new Thread(executorTask);
			executorThread.setName("TUNetworkExecutor");
			executorThread.start();
		}
	}
	
	/**
	 * Runnable run on the executor thread that executes all operations in the queue
	 */
	private static Runnable executorTask = new Runnable() {
		@Override
		public final void run() {
			Runnable runner = null;
			try {
				while (NetworkQueueController.getQueueSize() != 0) {
					if (TUNetworkQueue.isQueueEnabled()){
						NetworkQueueItem item = NetworkQueueController.pollOperation();
						// This is null if the queue was emptied or disabled between the size check
						// and the poll.
						if(item == null) return; //nothing to run, so stop executing
						currentTag = item.getTag();
						runner = item.getRunnable();
						if (runner != null) {
							runner.run();
						}
						// The operation has ended; the placeholder keeps the thread marked as running
						// through the pause, without the tag turning away a new request for it.
						currentTag = "temp";
						// Pending work is dropped when more than maxQueueSize remain after an
						// operation. For example, 7 waiting items are all discarded.
						if(NetworkQueueController.getQueueSize() > maxQueueSize)
						{
							NetworkQueueController.flushOperationsQueue();
						}
					} else{
						// When disabled, the thread waits one second and exits. A later
						// ensureExecutorRunning call is needed to resume.
						Thread.sleep(1000);
						break;
					}
					//Pause between operations
					Thread.sleep(500);
				} 
			} catch (Exception e) {
				// Any exception from an operation, or from an interrupted sleep, ends the loop and
				// empties the whole queue.
				TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Error while processing network object. " + e.getMessage(), e);
				// Clear the queue after an error
				NetworkQueueController.flushOperationsQueue();
			} finally {
				// Clearing the tag lets the next ensureExecutorRunning call start a fresh thread. An
				// operation added after the last size check, while the tag was still set, started
				// none, so it is started here.
				currentTag = null;
				if (TUNetworkQueue.isQueueEnabled()) {
					ensureExecutorRunning();
				}
			}
		}
	};	

	/**
	 * @return the current Tag of the operation running
	 */
	static String getCurrentTag(){
		return currentTag;
	}
	
	/**
	 * @param s - new tag to be set as current tag
	 */
	static void setCurrentTag(String s){
		currentTag = s;
	}
}
