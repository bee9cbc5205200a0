/*
 * Holds what DownloaderImpl and UploaderImpl share: a ten-thread pool per instance for background
 * requests, the Bundle key for results, a main-thread check and the exception reported on failure.
 */
package com.pritavex.utilities.http.downloader;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * To share common things between the Uploader and the Downloader.
 */
public abstract class BaseDownloader {

	private static final int THREAD_POOL_SIZE = 10;
	protected static final String RESULT_KEY = "RESULT";

	protected final ExecutorService executor = Executors
			.newFixedThreadPool(THREAD_POOL_SIZE);

	protected static boolean isMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	public static RuntimeException createRequestException() {
		return new RuntimeException("Problem with Request.");
	}

}
