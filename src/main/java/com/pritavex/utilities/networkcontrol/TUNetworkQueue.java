package com.pritavex.utilities.networkcontrol;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.util.LinkedList;

/**
 * Holds pending operations in one static list shared by every caller. Adding, pushing, clearing
 * and polling all lock on the list itself.
 */
public class TUNetworkQueue {
	
	/*The Tag for identifying the Network Queue*/
	private static final String TAG = "TUNetworkQueue";

	/*If the queue is enabled to execute*/
	private static boolean queueEnabled = true;
	
	/*Pending queue items*/
	private final static LinkedList<NetworkQueueItem> queue = new LinkedList<NetworkQueueItem>();

	/**
	 * Whether or not to run the network queue
	 * 
	 * @param state
	 *            - true to run
	 */
	static void setQueueEnabled(boolean state) {
		queueEnabled = state;
	}
	
	/**
	 * Puts operation at the front of the queue
	 * 
	 * @param operationRunnable
	 *            the runnable to add to the queue
	 * @param operationTag
	 *            the tag of the operation to add
	 */
	static void pushOperation(Runnable operationRunnable, String operationTag) {
		synchronized (queue) {
			NetworkQueueItem op = new NetworkQueueItem(operationRunnable, operationTag);
			// push inserts at the head, and pollOperation pops the head, so a pushed operation
			// runs next, ahead of everything already waiting.
			queue.push(op);
			// While the queue is disabled, operations only accumulate. They are run once
			// startQueueExecutions enables the queue and starts the executor.
			if(queueEnabled) {
				NetworkQueueExecutor.ensureExecutorRunning();
			}
		}
	}
	
	/**
	 * Adds operation to the end of the queue
	 * 
	 * @param operationRunnable
	 *            the runnable to add to the queue
	 * @param operationTag
	 *            the tag of the operation to add
	 */
	static void addOperation(Runnable operationRunnable, String operationTag) {
		synchronized (queue) {
			NetworkQueueItem op = new NetworkQueueItem(operationRunnable, operationTag);
			// Appends to the tail, so this runs after every operation already waiting.
			queue.add(op);
			if(queueEnabled) {
				NetworkQueueExecutor.ensureExecutorRunning();
			}
		}
	}

	/**
	 * flushOperationsQueue - Removes everything from the queue
	 */
	public static void flushOperationsQueue() {
		synchronized (queue) {
			queue.clear();
		}
	}

	/**
	 * @return true if the queue is enabled
	 */
	static boolean isQueueEnabled() {
		return queueEnabled;
	}

	/**
	 * @return the queue
	 */
	static LinkedList<NetworkQueueItem> getQueue() {
		// Returns the live list, so changes made through it alter the pending operations directly.
		return queue;
	}	
	
	/**
	 * @return the first NetworkQueueItem in the queue, or null if the queue is empty or disabled
	 */
	static NetworkQueueItem pollOperation(){
		try {
			synchronized (queue) {
				// Returns null both when the list is empty and when the queue is disabled. In the
				// disabled case the items stay in place.
				if(queue.isEmpty()){
					return null;
				}else if(queueEnabled){
					return queue.pop();
				}
			}
		} catch (Exception e) {
			TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Error retrieve first element from queue:", e);
		}
		return null;
	}
	
	/**
	 * @return the size of the queue
	 */
	static int getQueueSize(){
		return queue.size();
	}
	
	/**
	 * Turns the network queue executor off
	 */
	static void disableQueue(){
		queueEnabled = false;
	}
	
	/**
	 * Turns on the Network Queue Executor and executes all Operations waiting in the queue
	 */
	public static void startQueueExecutions(){
		// The flag is set before starting the executor because the executor thread checks
		// isQueueEnabled before each operation.
		queueEnabled = true;
		NetworkQueueExecutor.ensureExecutorRunning();
	}
}
