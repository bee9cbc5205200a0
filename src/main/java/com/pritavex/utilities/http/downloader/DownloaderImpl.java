/*
 * Fetches a URL over HTTP(S) and returns its status code, header map and body bytes as an
 * HttpResponse, or null when the URL is null, the connection is not HTTP or an exception is
 * logged. fetch returns the result to its caller, running fetchSync in a DownloadTask when called
 * on the main thread; download queues fetchSync on the executor and reports to the request's
 * listener, through a main-looper Handler if it was called from the main thread.
 */
package com.pritavex.utilities.http.downloader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pritavex.utilities.http.ByteProcessing;
import com.pritavex.utilities.http.HttpResponse;
import com.pritavex.utilities.http.HttpResult;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;
import com.pritavex.utilities.security.TUSecurity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloader implementation that fetches a URL over an HTTP(S) connection.
 * 
 */
public class DownloaderImpl extends BaseDownloader implements Downloader {
	private static final String TAG = "TUDownloaderImpl";
	
	DownloaderImpl() {
		super();
	}

	private HttpResult fetchAsync(URL url,Context context) {
		DownloadTask task = new DownloadTask(this, url, context);
		task.execute();
		HttpResult result = null;
		try {
			// get() blocks until doInBackground ends; an interruption or failure is logged and
			// leaves the result null.
			result = task.get();
		} catch (InterruptedException | ExecutionException e) {
			TULog.utilitiesLog(
				TUBaseLogCode.WARNING.low,
				TAG,
				e.getMessage(),
				e
			);
		}
		return result;
	}

	final HttpResult fetchSync(URL url,Context context){
		if(url != null){
			HttpURLConnection connection = null;
			try{
				URLConnection urlConnection = url.openConnection();
				if(urlConnection instanceof HttpsURLConnection){
					HttpsURLConnection httpsConnection = (HttpsURLConnection)urlConnection;
					// The TUSecurity socket factory is set only when the URL path contains
					// sdk-vendor.example; other HTTPS URLs keep the default factory.
					if(url.getPath().contains("sdk-vendor.example")){
						httpsConnection.setSSLSocketFactory(
							TUSecurity.getSSLFactory(null)
						);
					}
				}
				if(urlConnection instanceof HttpURLConnection){
					connection = (HttpURLConnection)urlConnection;
					// getResponseCode connects and reads the status line, so the headers and
					// content length are available after it.
					int responseCode = connection.getResponseCode();
					Map<String, List<String>> headers = connection.getHeaderFields();
					InputStream inputStream;
					// -1 when the length is unknown, which makes readStream read to the end of the
					// stream; 0 gives an empty body.
					int contentLength = connection.getContentLength();
					// For 4xx and 5xx the body comes from the error stream, because getInputStream
					// throws for those codes. A response without a body has no error stream, and
					// gives an empty body with its status and headers.
					if(isErrorCode(responseCode)){
						inputStream = connection.getErrorStream();
						if(inputStream == null){
							inputStream = new ByteArrayInputStream(new byte[0]);
						}
					}else{
						inputStream = connection.getInputStream();
					}
					byte[] bytes = ByteProcessing.readStream(inputStream, contentLength);
					inputStream.close();
					return new HttpResponse(responseCode, headers, bytes);
				}
			} catch (IOException e) {
				TULog.utilitiesLog(
					TUBaseLogCode.WARNING.high,
					TAG,
					e.getMessage(),
					e
				);
			} catch (Exception e) {
				TULog.utilitiesLog(
					TUBaseLogCode.WARNING.high,
					TAG,
					e.getMessage(),
					e
				);
			} finally {
				// Also runs after a successful return, once the body has been read and its stream
				// closed.
				if(connection != null)
					connection.disconnect();
			}
		}
		return null;
	}

	/**
	 * Tests the first decimal digit: 404 becomes "404", so true; 200 and -1 give false.
	 */
	private boolean isErrorCode(int responseCode){
		String responseStr = String.valueOf(responseCode);
		return responseStr.startsWith("4") || responseStr.startsWith("5");
	}

	@Override
	public HttpResult fetch(URL url, Context context) {
		return isMainThread() ? fetchAsync(url,context) : fetchSync(url,context);
	}

	@Override
	public void download(final DownloadRequest<HttpResult> request,final Context context) {
		// Read before queuing, because inside run() the current thread is always a pool thread.
		final boolean mainThread = isMainThread();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				HttpResult result = fetchSync(request.getUrl(),context);
				if (mainThread) {
					Bundle bundle = new Bundle();
					// A null result is stored too, and ResultHandlerCallback turns it into onFailure.
					bundle.putParcelable(RESULT_KEY, result);
					Message msg = new Message();
					msg.setData(bundle);
					ResultHandlerCallback<HttpResult> callback = new ResultHandlerCallback<HttpResult>(
							request.getListener());
					Handler handler = new Handler(Looper.getMainLooper(),
							callback);
					handler.sendMessage(msg);
				} else {
					// download was called off the main thread, so the listener runs directly on
					// the pool thread.
					if (result != null) {
						request.getListener().onSuccess(result);
					} else {
						request.getListener().onFailure(createRequestException());
					}
				}
			}
		});
	}
}
