/*
 * Two ways to get a URL: fetch returns the HttpResult to the caller, and download takes a typed
 * request.
 */
package com.pritavex.utilities.http.downloader;

import android.content.Context;

import com.pritavex.utilities.http.HttpResult;

import java.net.URL;

public interface Downloader {
    HttpResult fetch(URL url, Context context);

    void download(DownloadRequest<HttpResult> request, Context context);
}
