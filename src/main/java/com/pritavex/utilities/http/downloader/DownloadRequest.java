package com.pritavex.utilities.http.downloader;

import java.net.URL;

/**
 * Helper class for download a container that wraps downloading parameters.
 * 
 */
public class DownloadRequest<T> {
	/**
	 * Both fields are final and set once in the constructor.
	 */
	private final URL url;
	private final DownloadListener<T> listener;

	/**
	 * Creates a download container to be used with the Downloader API.
	 * 
	 * @param url the URL of the download resource
	 * @param listener the download listener.
	 */
	public DownloadRequest(URL url, DownloadListener<T> listener) {
		this.url = url;
		this.listener = listener;
	}

	/**
	 * Returns the URL exactly as given, which may be null.
	 */
	public URL getUrl() {
		return url;
	}

	public DownloadListener<T> getListener() {
		return listener;
	}
}
