package com.pritavex.utilities.networkcontrol;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.util.LinkedList;

/**
 * Public entry point that keeps at most one queued or running operation per tag. Tags are compared
 * case-sensitively with equals.
 */
public class NetworkQueueController {
		
	/*The Tag for identifying the Network Queue Controller*/
	private static final String TAG = "TUNetworkQueue_Controller";

	/*
	 * Queue item tags that allow the item to be identified in the queue.
	 */
	public static final String serverResponseTest = "SERVER_RESPONSE_TEST";
	public static final String throughputTest = "THROUGHPUT_TEST";
	
	public static final String exportDatabaseData = "EXPORT_DATABASE_DATA";
	
	public static final String archiveDatabaseData = "ARCHIVE_DATABASE_DATA";
	
	public static final String exportLogsSdk = "EXPORT_LOGS_SDK";
	
	public static final String exportLogsApp = "EXPORT_LOGS_APP";	
	
	public static final String retrieveIpAddress = "RETRIEVE_IP_ADDRESS";
	
	public static final String connectionReportingWifi = "CONNECTION_REPORTING_WIFI";
	
	public static final String connectionReportingMobile = "CONNECTION_REPORTING_MOBILE";	
	
	public static final String downloadNewDsc = "DOWNLOAD_NEW_DSC";
	
	/*Controls how many times a duplicate tag can be rejected before the Q is flushed*/
	private static int maxRepeatCount = 5;
	/*keeps track of how many duplicate tags have tried to be added to the Q*/
	private static int repeatCount = 0; 
	/*Synchronization object*/
	private static final Object lock = new Object();
	
	/**
	 * Logic for choosing when to add to the queue or not (when a duplicate operation was requested)
	 * 
	 * @param operationRunnable
	 *            the runnable to add to the queue
	 * @param operationTag
	 *            the tag of the operation to add
	 */
	public static void enqueueIfAllowed(Runnable operationRunnable, String operationTag){
		// The check and the add share one lock, so two calls here with the same tag cannot both
		// find it absent.
		synchronized (lock){
			if(shouldEnqueue(operationTag)){
				TUNetworkQueue.addOperation(operationRunnable, operationTag);
			}
		}
	}
	
	/**
	 * Unless the operation is currently running, removes queued operations with the same tag and puts it at the front of the Q
	 * 
	 * @param operationRunnable
	 *            the runnable to add to the queue
	 * @param operationTag
	 *            the tag of the operation to add
	 */
	public static void replaceOperation(Runnable operationRunnable, String operationTag){
		synchronized (lock){
			// If an operation with this tag is running, the request is dropped and any queued
			// copies are kept.
			if (!isCurrentTag(operationTag)) {
				removeOperationsWithTag(operationTag);
				// Earlier copies are removed first, so exactly one copy is queued and it sits at
				// the front.
				TUNetworkQueue.pushOperation(operationRunnable, operationTag);
			}
		}
	}
	
	/**
	 * flushOperationsQueue - Removes everything from the queue
	 */
	public static void flushOperationsQueue(){
		synchronized (lock){
			TUNetworkQueue.flushOperationsQueue();
		}
	}
	
	/**
	 * @return the first NetworkQueueItem in the queue
	 */
	static NetworkQueueItem pollOperation(){
		return TUNetworkQueue.pollOperation();
	}
	
	/**
	 * Turns off the Network Queue Executor
	 */
	public static void disableQueue(){
		TUNetworkQueue.disableQueue();
	}
	
	/**
	 * Used to check if an exportDatabaseData request is currently running or should be running
	 * @return true if a request is currently running or should be running
	 */
	public static boolean isExportDatabasePending(){
		synchronized (lock){
			// True when the export is either running or still waiting in the queue.
			return isCurrentTag(NetworkQueueController.exportDatabaseData) || containsTag(NetworkQueueController.exportDatabaseData);
		}
	}
	
	/**
	 * 
	 * @return Current size of the queue
	 */
	static int getQueueSize(){
		return TUNetworkQueue.getQueueSize();
	}

	/**
	 * @return the queue
	 */
	static LinkedList<NetworkQueueItem> getQueue() {
		return TUNetworkQueue.getQueue();
	}

	/**
	 * Turns on the Network Queue Executor and executes all Operations waiting in the queue
	 */
	public static void startQueueExecutions(){
		TUNetworkQueue.startQueueExecutions();
	}
	
	/**
	 * Determines if an operation should be added by considering the repeat count and queue and what is currently running
	 * 
	 * @param tag - tag of operation that could be added
	 * @return true if the operation should be added
	 */
	private static boolean shouldEnqueue(String tag){
		boolean toReturn = false;
		
		// After 5 rejected duplicates, the 6th call clears the running tag and empties the queue.
		// That call is then always accepted and the count resets to 0.
		if (repeatCount >= maxRepeatCount) {
			NetworkQueueExecutor.setCurrentTag(null);
			NetworkQueueController.flushOperationsQueue();
		}

		// One counter covers rejections of all tags, and any accepted request resets it.
		if (isCurrentTag(tag)) {
			repeatCount++;
		} else if(containsTag(tag)){
			repeatCount++;
		}else {
			repeatCount = 0;
			toReturn = true;
		}
		
		return toReturn;
	}	

	/**
	 * Checks if a passed in tag is the same as the tag of the currently running operation
	 * @param tag - tag check against the current operation
	 * @return true if it is the same tag
	 */
	private static boolean isCurrentTag(String tag){
		String temp = NetworkQueueExecutor.getCurrentTag();
		// No running operation never matches. The tag must not be null.
		return temp != null && tag.equals(temp);
	}

	/**
	 * Checks if the operations currently on the Q contain a passed in tag
	 * @param tag - tag to check against
	 * @return true if there is at least one instance of the tag on the Q
	 */
	private static boolean containsTag(String tag){
		LinkedList<NetworkQueueItem> temp = getQueue();
		boolean toReturn = false;
		for(int i = 0; i < temp.size(); i++){
			if(tag.equals(temp.get(i).getTag())){
				toReturn = true;
			}
		}
		return toReturn;
	}

	/**
	 * removeOperationsWithTag - If an operation has the same tag as the passed
	 * in tag that operation is removed from the queue. Null items are removed
	 * as well. The comparison is case sensitive.
	 * 
	 * @param tag
	 *            - Tag used to identify queue items.
	 */
	public static void removeOperationsWithTag(String tag) {
		synchronized (lock) {
			NetworkQueueItem item;
			try{
				// The bound is re-read on each pass, so it shrinks as items are removed. Stepping
				// i back keeps the item that shifts into slot i from being skipped.
				for(int i = 0; i < getQueueSize(); i++){
					if(getQueue().size() == 0){
						return;
					}
					item = getQueue().get(i);
					if(item == null || tag.equals(item.getTag())){
						getQueue().remove(i);
						i--;
					}
				}
				//If the removed tag is the one currently running, clear the current tag
				if(isCurrentTag(tag)){
					NetworkQueueExecutor.setCurrentTag(null);
				}
			} catch(Exception e){
				// Removal may stop partway, leaving some matching items queued.
				TULog.utilitiesLog(TUBaseLogCode.ERROR.high, TAG, "Error while removing Object from Q: size:"+getQueue().size()+" tag:"+tag, e);
			}
		}
	}
	
}
