/*
 * Unpacks the Parcelable stored under BaseDownloader.RESULT_KEY in a Handler message and passes it
 * to a DownloadListener. An absent or mistyped result becomes a failure built by
 * BaseDownloader.createRequestException.
 */
package com.pritavex.utilities.http.downloader;

import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

/**
 * Hands a result posted through a Handler to the listener on that handler's thread.
 */
public class ResultHandlerCallback<T extends Parcelable> implements Handler.Callback {
	private final DownloadListener<T> listener;

	public ResultHandlerCallback(DownloadListener<T> listener) {
		this.listener = listener;
	}

	@Override
	public boolean handleMessage(Message msg) {
		T result = null;
		try {
			// A missing key or a value of the wrong type both leave result null, which is reported
			// as a failure.
			result = msg.getData().getParcelable(BaseDownloader.RESULT_KEY);
		} catch (ClassCastException ignored) {
			// Class cast exception occurred so result is incorrect
		}

		if (result != null) {
			listener.onSuccess(result);
		} else {
			// The failure carries no cause from the message; it is whatever exception
			// createRequestException builds.
			listener.onFailure(BaseDownloader.createRequestException());

		}

		// Returning true marks the message as handled.
		return true;
	}

}
