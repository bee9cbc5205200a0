/*
 * Runs one DownloaderImpl.fetchSync call as an AsyncTask, so DownloaderImpl.fetchAsync can move
 * the request off the main thread and collect its HttpResult with get().
 */
package com.pritavex.utilities.http.downloader;

import android.content.Context;
import android.os.AsyncTask;

import com.pritavex.utilities.http.HttpResult;

import java.net.URL;

class DownloadTask extends AsyncTask<Void, Void, HttpResult> {

	final DownloaderImpl owner;
	URL url;
	Context con;

	DownloadTask(DownloaderImpl owner,URL u,Context c) {
		this.owner = owner;
		this.url = u;
		this.con = c;
	}

	@Override
	protected HttpResult doInBackground(Void... params) {
		return owner.fetchSync(url,con);
	}

}
