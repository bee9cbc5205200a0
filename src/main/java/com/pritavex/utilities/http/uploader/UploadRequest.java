package com.pritavex.utilities.http.uploader;

import com.pritavex.utilities.http.downloader.DownloadListener;
import com.pritavex.utilities.http.downloader.DownloadRequest;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * Helper class to pass to the Uploader API that contains a URL to post to,
 * the parameters to send and a DownloadListener used to return the result of
 * the request to the calling thread.
 * 
 */
public class UploadRequest<T> extends DownloadRequest<T> {

	/**
	 * Only this package can build these, since the constructor is package-private.
	 */
	private final Map<String, String> params;

	/**
	 * Creates a download container to be used with the Uploader API.
	 * 
	 * @param url
	 *            the URL of the resource
	 * @param params
	 *            the parameters to send with the request
	 * @param listener
	 *            the download listener.
	 */
	UploadRequest(URL url, DownloadListener<T> listener,
			Map<String, String> params) {
		super(url, listener);
		this.params = params;
	}

	/**
	 * A read-only view: later changes to the map passed in still show through, and a null map
	 * throws NullPointerException.
	 */
	Map<String, String> getParams() {
		return Collections.unmodifiableMap(params);
	}

}
