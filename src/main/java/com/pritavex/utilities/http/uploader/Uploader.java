/*
 * Sends parameters to a URL: fetch returns the HttpResult to the caller, and upload takes a typed
 * request.
 */
package com.pritavex.utilities.http.uploader;

import android.content.Context;

import com.pritavex.utilities.http.HttpResult;

import java.net.URL;
import java.util.Map;

public interface Uploader {
    HttpResult fetch(URL url, Map<String, String> params, Context context);

    void upload(UploadRequest<HttpResult> request, Context context);
}
