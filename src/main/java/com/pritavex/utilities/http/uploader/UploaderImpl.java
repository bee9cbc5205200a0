/*
 * Posts parameters as key=value pairs joined by & and returns the status code, header map and body
 * bytes as an HttpResponse, or null when the URL is null, the connection is not HTTP or an
 * exception is caught and printed. fetch returns the result to its caller, using an UploadTask
 * when called on the main thread; upload runs the request on the executor and reports to the
 * request's listener.
 */
package com.pritavex.utilities.http.uploader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pritavex.utilities.http.ByteProcessing;
import com.pritavex.utilities.http.HttpResponse;
import com.pritavex.utilities.http.HttpResult;
import com.pritavex.utilities.http.downloader.BaseDownloader;
import com.pritavex.utilities.http.downloader.ResultHandlerCallback;
import com.pritavex.utilities.security.TUSecurity;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Uploader implementation that posts parameters over an HTTP(S) connection.
 * 
 */
public class UploaderImpl extends BaseDownloader implements Uploader{

	private HttpResult fetchAsync(URL url, Map<String, String> params, Context con) {
		UploadTask task = new UploadTask(this, url, params, con);
		task.execute();
		HttpResult result = null;
		try {
			// Blocks until the UploadTask ends; an interruption or failure is printed and leaves
			// the result null.
			result = task.get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	final HttpResult fetchSync(URL url, Map<String, String> params, Context con){
		try{
			if(url != null){
				URLConnection urlConnection = url.openConnection();
				if(urlConnection instanceof HttpsURLConnection){
					HttpsURLConnection httpsConnection = (HttpsURLConnection)urlConnection;
					// The TUSecurity socket factory applies only when the URL path contains
					// sdk-vendor.example.
					if(url.getPath().contains("sdk-vendor.example")){
						httpsConnection.setSSLSocketFactory(
								TUSecurity.getSSLFactory(null)
						);
					}
				}
				if (urlConnection instanceof HttpURLConnection) {
					HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
					httpURLConnection.setRequestMethod("POST");
					// Output must be enabled before getOutputStream opens the request body.
					httpURLConnection.setDoOutput(true);
					DataOutputStream wr = 
							new DataOutputStream(httpURLConnection.getOutputStream());

					int count = 0;
					Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
					while(it.hasNext()){
						Map.Entry<String, String> param = it.next();
						// Puts & before every pair but the first, so {a=1, b=2} iterated in that
						// order is sent as a=1&b=2.
						if(count != 0){
							wr.writeBytes("&");
						}
						// Keys and values go out exactly as given; writeBytes sends only the low
						// eight bits of each char.
						wr.writeBytes(
							((String)param.getKey()) + 
							"=" +
							((String)param.getValue())
						);
						count++;
					}
					wr.flush();
					// The body is finished before getResponseCode, which then reads the server's
					// reply.
					wr.close();
					int responseCode = httpURLConnection.getResponseCode();
					Map<String, List<String>> headers = httpURLConnection.getHeaderFields();
					InputStream inputStream;
					// -1 when the length is unknown, so readStream reads to the end of the stream;
					// 0 yields an empty body.
					int contentLength = httpURLConnection.getContentLength();
					if(isErrorCode(responseCode)){
						inputStream = httpURLConnection.getErrorStream();
					}else{
						inputStream = httpURLConnection.getInputStream();
					}
					byte[] bytes = ByteProcessing.readStream(inputStream, contentLength);
					inputStream.close();
					return new HttpResponse(responseCode, headers, bytes);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same first-digit test as in DownloaderImpl: 503 gives true, 302 gives false.
	 */
	private boolean isErrorCode(int responseCode){
		String responseStr = String.valueOf(responseCode);
		return responseStr.startsWith("4") || responseStr.startsWith("5");
	}
	
	@Override
	public HttpResult fetch(URL url, Map<String, String> params, Context con) {
		return isMainThread() ? fetchAsync(url, params, con) : fetchSync(url,params,con);
	}
	
	@Override
	public void upload(final UploadRequest<HttpResult> request, final Context con) {
		// Captured before queuing, since run() always executes on a pool thread.
		final boolean mainThread = isMainThread();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = request.getParams();
				HttpResult result = fetchSync(request.getUrl(), params, con);
				if (mainThread) {
					Bundle bundle = new Bundle();
					// A null result is stored too, and ResultHandlerCallback reports it as onFailure.
					bundle.putParcelable(RESULT_KEY, result);
					Message msg = new Message();
					msg.setData(bundle);
					ResultHandlerCallback<HttpResult> callback = 
						new ResultHandlerCallback<HttpResult>(request.getListener());
					Handler handler = new Handler(Looper.getMainLooper(),callback);
					handler.sendMessage(msg);
				} else {
					// upload was called off the main thread, so the listener is invoked on the
					// pool thread.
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
