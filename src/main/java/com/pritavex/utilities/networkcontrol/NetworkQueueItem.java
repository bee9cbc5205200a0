/*
 * Holds one queued operation: the tag used to spot duplicates and the runnable the executor thread
 * runs.
 */
package com.pritavex.utilities.networkcontrol;

public class NetworkQueueItem {
	private final Runnable runnable;
	private final String tag;
	
	NetworkQueueItem(Runnable rn, String op_tag){
		runnable = rn;
		tag = op_tag;
	}
	
	protected String getTag(){
		return tag;
	}
	
	/**
	 * May be null, in which case the executor skips the run and still pauses.
	 */
	protected Runnable getRunnable(){
		return runnable;
	}

}
