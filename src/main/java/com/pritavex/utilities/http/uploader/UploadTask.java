/*
 * Runs one UploaderImpl.fetchSync call as an AsyncTask for UploaderImpl.fetchAsync, holding its
 * URL, parameters and context.
 */
package com.pritavex.utilities.http.uploader;

import android.content.Context;
import android.os.AsyncTask;

import com.pritavex.utilities.http.HttpResult;

import java.net.URL;
import java.util.Map;

class UploadTask extends AsyncTask<Void, Void, HttpResult> {

	final UploaderImpl owner;
	URL url;
	Map<String, String> params;
	Context con;

	UploadTask(UploaderImpl owner,URL u, Map params,Context c) {
		this.owner = owner;
		this.url = u;
		this.params = params;
		this.con = c;
	}

	@Override
	protected HttpResult doInBackground(Void... params) {
		// The this. prefix is required because the varargs argument shadows the params field.
		return owner.fetchSync(this.url,this.params,this.con);
	}

}
