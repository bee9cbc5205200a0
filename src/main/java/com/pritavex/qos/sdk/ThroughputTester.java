package com.pritavex.qos.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.connection.TUConnectionInformation;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Measures upload and download throughput with TrafficStats byte counters, sampling either once at
 * the end or repeatedly until results stabilise.
 */
@SuppressLint("NewApi")
class ThroughputTester {
	private static final String TAG = "TTQoSFileIO";

	/**
	 * These fields are static, so every call and instance shares them. Last values and stability
	 * counts carry over from one test to the next.
	 */
	private static double lastDlSpeed = 0, lastUlSpeed = 0;
	private static int dlStableCount = 0, ulStableCount = 0;
	private static long dlBaseBytes = 0, ulBaseBytes = 0;
	private static long dlByteCount = 0, ulByteCount = 0;
	private static Random random = new Random();
	private Context context;

	ThroughputTester(Context context) {
		this.context = context;
	}

	/**
	 * Retrieves the current receive byte count
	 * 
	 * @param counterMode
	 *            the counter mode: 1 for the per-uid counter, 2 for the total
	 *            counter
	 * @param uid
	 *            the app uid to test with
	 * @return a long representing the current receive byte count, or the
	 *         default error code
	 */
	private static long getRxBytes(int counterMode, int uid) {
		// Any mode other than 1 or 2, including 3, returns the default error code. Callers test
		// for that value.
		long rxBytes = TUException.getDefaultErrorCode();

		switch (counterMode) {
		case 1:
			rxBytes = TrafficStats.getUidRxBytes(uid);
			break;
		case 2:
			rxBytes = TrafficStats.getTotalRxBytes();
			break;
		default:
			break;
		}
		return rxBytes;
	}

	/**
	 * Executes the upload test
	 * 
	 * @param lengthInBytes
	 *            the length of the upload test, in bytes
	 * @param serverUrl
	 *            the server url to test with as a string
	 * @param context
	 *            the current app context
	 * @param testTimeoutInMillis
	 *            the time out period as an int in milliseconds
	 * @param multiSample
	 *            if true then sampling will occur multiple times throughout the
	 *            test, if false then sampling will happen once at the end of
	 *            the test
	 * @return the result bundle, or null if the test was stopped
	 */
	static Bundle runUploadTest(int lengthInBytes, String serverUrl,
			Context context, int testTimeoutInMillis, boolean multiSample) {

		Bundle retBundle = new Bundle();
		retBundle.putDouble(SdkConfig.getQosTestUlTp(),
				SdkConfig.getDefaultErrorCode());
		retBundle.putDouble(SdkConfig.getQosTestUlTpBytes(),
				SdkConfig.getDefaultErrorCode());
		retBundle.putString(SdkConfig.getQoSTestUploadThroughputDNS(), "");
		retBundle.putString(SdkConfig.getQoSTestUploadThroughputIP(), "");
		// Reset to false in the finally block on every exit path.
		TestConfiguration.setTestActive(true);
		DataOutputStream output = null;

		try {
			// Determine which traffic counters are available
			int uid = TUUtilityFunctions.getUidFromName(context);
			int counterMode = getCounterMode(uid);
			// uid 0 forces the total counters regardless of what getCounterMode reported.
			if (uid == 0) {
				counterMode = 2;
			}

			// Mode 3 means neither counter works, so the default error codes are returned
			// untouched.
			if (counterMode == 3) {
				return retBundle; // traffic statistics are unsupported
			}

			ulByteCount = 0;

			// Connect to the server
			URL url = new URL(serverUrl);
			retBundle.putString(SdkConfig.getQoSTestUploadThroughputDNS(),
					url.getHost());

			// Resolve the IP
			try {
				InetAddress search = InetAddress.getByName(url.getHost());
				retBundle.putString(SdkConfig.getQoSTestUploadThroughputIP(),
						search.getHostAddress());
			} catch (Exception e) {
				TULog.utilitiesLog(
						TUBaseLogCode.WARNING.low,
						TAG,
						"Network resolution failed:1", e);
			}

			URLConnection urlConnection = url.openConnection();

			HttpURLConnection connection;

			// If it's HTTPS then we need to set the attributes differently
			if (urlConnection instanceof HttpsURLConnection) {
				// TLS context with the platform's default key and trust managers, because null is
				// passed for both.
				SSLContext sslCtx = SSLContext.getInstance("TLS");
				sslCtx.init(null, null, new SecureRandom());
				((HttpsURLConnection) urlConnection)
						.setSSLSocketFactory(sslCtx.getSocketFactory());
				connection = (HttpsURLConnection) urlConnection;
			} else {
				connection = (HttpURLConnection) urlConnection;
			}

			connection.setDoOutput(true);
			connection.setRequestMethod("PUT");
			connection.setRequestProperty("Content-Type", "text/plain");
			connection.setRequestProperty("Content-Length",
					String.valueOf(lengthInBytes));
			// With fixed-length streaming, the body must be exactly lengthInBytes bytes, or
			// HttpURLConnection fails the request.
			connection.setFixedLengthStreamingMode(lengthInBytes);
			connection.setConnectTimeout(TestConfiguration.getWriteTimeoutMillis());
			connection.setReadTimeout(TestConfiguration.getSocketTimeoutMillis());

			// Create the data that will be uploaded; the last chunk may be sent in part
			byte[][] data = new byte[(lengthInBytes + 1023) / 1024][1024];

			for (int i = 0; i < data.length; i++) {
				byte[] tempData = new byte[1024];
				random.nextBytes(tempData);
				data[i] = tempData;
			}

			// Transmit byte counter at the start of the upload
			long bytesSent;
			long startUploadTime;
			long timeout;
			long lastSampleTime;

			bytesSent = getTxBytes(counterMode, uid);

			// Can't get throughput, so don't send data.
			if (bytesSent == TUException.getDefaultErrorCode()) {
				return retBundle;
			}

			startUploadTime = System.currentTimeMillis();
			ulBaseBytes = bytesSent;

			// Absolute deadline in wall-clock milliseconds. Rates use nanoTime instead, which is
			// not affected by clock changes.
			timeout = testTimeoutInMillis + startUploadTime;

			if (TUConnectionInformation.isOnMobile(SdkConfig.getContext())) {
				timeout = timeout + SdkConfig.getMobileTimeoutExtension();
			}
			output = new DataOutputStream(connection.getOutputStream());
			long sendStart = System.nanoTime();
			long sampleStart = sendStart;
			int i = 0;
			int bytesNotSent = lengthInBytes;
			lastSampleTime = startUploadTime;
			long currentTime = 0;

			while (bytesNotSent > 0) {
				// The time is read before the write, so a write that blocks past the deadline is
				// only noticed on the next pass.
				currentTime = System.currentTimeMillis();
				output.write(data[i], 0, Math.min(1024, bytesNotSent));
				i++;
				bytesNotSent -= 1024;

				// Leaves the loop once the deadline passes or isStopRequested() is true. If
				// isStopRequested() is false, the deadline was hit and the error-coded bundle is
				// returned. Otherwise the test was stopped and null is returned.
				if (currentTime >= timeout || TestConfiguration.isStopRequested()) {
					if (!TestConfiguration.isStopRequested()) {
						retBundle.putDouble(
								SdkConfig.getQosTestUlTp(),
								SdkConfig.getDefaultErrorCode());
						retBundle.putDouble(
								SdkConfig.getQosTestUlTpBytes(),
								SdkConfig.getDefaultErrorCode());
						output.flush();
						output.close();
						TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG,
								"UL TP was canceled due to TIMEOUT", null);
					} else {
						output.flush();
						output.close();
						return null;
					}
					return retBundle;
				}

				// If it's multi-sample, then track the throughput for every
				// packet set, otherwise, take it at the end of the test
				if (multiSample) {
					long timeDiff = currentTime - lastSampleTime;

					if (timeDiff >= TestConfiguration.getPacketSpacingMillis()) {
						long end = System.nanoTime();
						Bundle resultBundle = computeUploadSpeed(sampleStart, end, counterMode, uid, retBundle, lengthInBytes);
						// Later samples measure bytes and time since the previous sample.
						ulBaseBytes = ulByteCount;
						sampleStart = end;

						// A sample is only returned once the sample interval has elapsed and the
						// result is stable. Earlier samples only update the bundle and the
						// stability count.
						if (currentTime - startUploadTime >= TestConfiguration.getSampleIntervalMillis() && resultBundle != null) {
							return resultBundle;
						}

						lastSampleTime = System.currentTimeMillis();
					}
				}
			}

			long endUploadTime = System.nanoTime();

			output.flush();
			output.close();

			// Read after close so the counter includes everything flushed.
			ulByteCount = getTxBytes(counterMode, uid);

			if (ulByteCount == TUException.getDefaultErrorCode()) {
				return retBundle;
			}

			// getResponseCode() completes the request. A non-200 reply discards the measured rate.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// The delta covers everything the chosen counter saw, including headers, TLS and,
				// in total-counter mode, other apps' traffic. It is not just lengthInBytes.
				long totalUploaded = ulByteCount - bytesSent;
				// Seconds from nanoseconds. For example, 1,000,000 bytes over 4.0 s gives 250
				// kB/s, which times 8 is 2000 kbit/s.
				double ulSeconds = (endUploadTime - sendStart)
						/ 1E09;
				double uploadSpeed = ((totalUploaded / 1000.0) / ulSeconds) * 8;

				// Catches a zero or negative counter delta, for example when the counter restarted
				// during the test.
				if (uploadSpeed <= 0) {
					retBundle.putDouble(
							SdkConfig.getQosTestUlTp(),
							SdkConfig.getDefaultErrorCode());
					retBundle.putDouble(
							SdkConfig.getQosTestUlTpBytes(),
							SdkConfig.getDefaultErrorCode());
				} else {
					retBundle.putDouble(
							SdkConfig.getQosTestUlTp(),
							uploadSpeed);
					retBundle.putDouble(
							SdkConfig.getQosTestUlTpBytes(),
							lengthInBytes);
				}

				// Closing the response stream releases the connection.
				connection.getInputStream().close();
			} else {
				retBundle.putDouble(
						SdkConfig.getQosTestUlTp(),
						SdkConfig.getDefaultErrorCode());
				retBundle.putDouble(
						SdkConfig.getQosTestUlTpBytes(),
						SdkConfig.getDefaultErrorCode());
				connection.getErrorStream().close();
			}
		} catch (SocketTimeoutException e) {
			TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG,
					"UL TP Error#1", e);
			retBundle.putDouble(SdkConfig.getQosTestUlTp(),
					SdkConfig.getDefaultErrorCode());
			retBundle.putDouble(SdkConfig.getQosTestUlTpBytes(),
					SdkConfig.getDefaultErrorCode());
		} catch (MalformedURLException e) {
			TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG,
					"UL TP Error#2", e);
			retBundle.putDouble(SdkConfig.getQosTestUlTp(),
					SdkConfig.getDefaultErrorCode());
			retBundle.putDouble(SdkConfig.getQosTestUlTpBytes(),
					SdkConfig.getDefaultErrorCode());
		} catch (UnknownHostException e) {
			TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG,
					"UL TP Error#3", e);
			retBundle.putDouble(SdkConfig.getQosTestUlTp(),
					SdkConfig.getDefaultErrorCode());
			retBundle.putDouble(SdkConfig.getQosTestUlTpBytes(),
					SdkConfig.getDefaultErrorCode());
		} catch (Exception e) {
			TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG,
					"UL TP Error#4", e);
			retBundle.putDouble(SdkConfig.getQosTestUlTp(),
					SdkConfig.getDefaultErrorCode());
			retBundle.putDouble(SdkConfig.getQosTestUlTpBytes(),
					SdkConfig.getDefaultErrorCode());
		} finally {
			TestConfiguration.setTestActive(false);

			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					TULog.utilitiesLog(TUBaseLogCode.INFO.low,
							TAG, "UL TP Error#7", e);
				}
			}
		}
		return retBundle;
	}

	/**
	 * Computes the download speed in kilobits per second and stores it in the
	 * bundle
	 * 
	 * @param sampleStart
	 *            current sample start time in nanoseconds
	 * @param sampleEnd
	 *            current sample end time in nanoseconds
	 * @param counterMode
	 *            the counter mode
	 * @param uid
	 *            the app uid to test with
	 * @param bytes
	 *            total number of bytes received during the test interval
	 * @param bundle
	 *            the current bundle
	 * @param multiSample
	 *            if true then sampling will occur multiple times throughout the
	 *            test, if false then sampling will happen once at the end of
	 *            the test
	 * @return the bundle, or null while multi-sample results are not yet stable
	 */
	private static Bundle computeDownloadSpeed(long sampleStart,
			long sampleEnd, int counterMode, int uid, int bytes, Bundle bundle,
			boolean multiSample) {

		// Divides by 1E06, so this value is in milliseconds. Dividing again by
		// 1000 below gives seconds. For example, 2,000,000,000 ns gives 2000 ms, which gives 2.0
		// s. Then 500,000 bytes gives 250 kB/s, which times 8 is 2000 kbit/s.
		double dlMillis = (sampleEnd - sampleStart)
				/ 1E06;

		dlByteCount = getRxBytes(counterMode, uid);

		if (dlByteCount == TUException.getDefaultErrorCode()) {
			return bundle;
		} else {
			// Get the throughput delta in bytes
			double totalDownloaded = dlByteCount - dlBaseBytes;

			// Never report fewer bytes than were actually read
			if (totalDownloaded < bytes) {
				totalDownloaded = bytes;
			}

			// A non-positive delta stores error codes and resets the stability count. It also
			// guards the percent division below.
			if (totalDownloaded > 0) {
				double dlSeconds = dlMillis / 1000;

				// A zero elapsed time would divide by zero, so the error codes are stored instead.
				if (dlSeconds == 0) {
					bundle.putDouble(
							SdkConfig.getQosTestDlTp(),
							SdkConfig.getDefaultErrorCode());
					bundle.putDouble(
							SdkConfig.getQosTestDlTpBytes(),
							SdkConfig.getDefaultErrorCode());
				} else {
					double kilobytesPerSecond = (totalDownloaded / 1000.0)
							/ dlSeconds;
					bundle.putDouble(
							SdkConfig.getQosTestDlTp(),
							kilobytesPerSecond * 8);
					bundle.putDouble(
							SdkConfig.getQosTestDlTpBytes(),
							totalDownloaded);

					if (multiSample) {
						// lastDlSpeed holds the previous sample's byte delta, not a rate, so this
						// is the percent change in bytes between samples. For example, 400,000
						// then 420,000 bytes gives 100 * 20,000 / 420,000, about 4.8 percent.
						double percentDiff = Math.abs(100.0
								* (totalDownloaded - lastDlSpeed)
								/ totalDownloaded);

						lastDlSpeed = totalDownloaded;

						// A sample counts as stable when the change is within getPacketsPerBurst()
						// percent. The bundle is only returned after getWarmupPacketCount() stable
						// samples in a row; any larger change resets the count and yields null.
						if (percentDiff <= TestConfiguration.getPacketsPerBurst()) {
							dlStableCount++;

							if (dlStableCount < TestConfiguration.getWarmupPacketCount()) {
								return null;
							}
						} else {
							dlStableCount = 0;
							return null;
						}
					}
				}
			} else {
				bundle.putDouble(
						SdkConfig.getQosTestDlTp(),
						SdkConfig.getDefaultErrorCode());
				bundle.putDouble(
						SdkConfig.getQosTestDlTpBytes(),
						SdkConfig.getDefaultErrorCode());
				dlStableCount = 0;
			}
		}
		return bundle;
	}

	/**
	 * Computes the upload speed in kilobits per second and stores it in the
	 * bundle
	 * 
	 * @param sampleStart
	 *            current sample start time in nanoseconds
	 * @param sampleEnd
	 *            current sample end time in nanoseconds
	 * @param counterMode
	 *            the counter mode
	 * @param uid
	 *            the app uid to test with
	 * @param bundle
	 *            the current bundle
	 * @param bytesToSend
	 *            the total number of bytes to send
	 * @return the bundle, or null while results are not yet stable
	 */
	private static Bundle computeUploadSpeed(long sampleStart, long sampleEnd,
			int counterMode, int uid, Bundle bundle, int bytesToSend) {

		ulByteCount = getTxBytes(counterMode, uid);

		if (ulByteCount == TUException.getDefaultErrorCode()) {
			return bundle;
		} else {
			double ulSeconds = (sampleEnd - sampleStart)
					/ 1E09;

			double totalUploaded = ulByteCount - ulBaseBytes;
			// Divide by 1000 to get Kilobytes

			double uploadSpeed = ((totalUploaded / 1000.0) / ulSeconds) * 8;

			// A zero or negative delta stores error codes and resets the stability count.
			if (uploadSpeed <= 0) {
				bundle.putDouble(
						SdkConfig.getQosTestUlTp(),
						SdkConfig.getDefaultErrorCode());
				bundle.putDouble(
						SdkConfig.getQosTestUlTpBytes(),
						SdkConfig.getDefaultErrorCode());
				ulStableCount = 0;
				TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG,
						"UL TP Error#8", null);
			} else {
				bundle.putDouble(
						SdkConfig.getQosTestUlTp(),
						uploadSpeed);
				bundle.putDouble(
						SdkConfig.getQosTestUlTpBytes(),
						bytesToSend);
				// Same stability rule as the download path. Dividing by totalUploaded is reached
				// only when uploadSpeed is positive, so it is never zero here.
				double percentDiff = Math.abs(100.0
						* (totalUploaded - lastUlSpeed) / totalUploaded);
				lastUlSpeed = totalUploaded;

				if (percentDiff <= TestConfiguration.getPacketsPerBurst()) {
					ulStableCount++;
					if (ulStableCount < TestConfiguration.getWarmupPacketCount()) {
						return null;
					}
				} else {
					ulStableCount = 0;
					return null;
				}
			}
		}
		return bundle;
	}

	/**
	 * Executes the download test.
	 * 
	 * @param context
	 *            the current app context
	 * @param urlLoc
	 *            the String url location to get (not a pointer to a file, it's
	 *            the whole url)
	 * @param connectionTimeout
	 *            the time limit of the test in milliseconds
	 * @param multiSample
	 *            if true then sampling will occur multiple times throughout the
	 *            test, if false then sampling will happen once at the end of
	 *            the test
	 * @return the result bundle, or null if the test was stopped
	 */
	static Bundle runDownloadTest(Context context, String urlLoc,
			long connectionTimeout, boolean multiSample) {

		Bundle retBundle = new Bundle();
		retBundle.putDouble(SdkConfig.getQosTestDlTp(),
				SdkConfig.getDefaultErrorCode());
		retBundle.putDouble(SdkConfig.getQosTestDlTpBytes(),
				SdkConfig.getDefaultErrorCode());
		retBundle.putString(SdkConfig.getQoSTestDownloadThroughputDNS(), "");
		retBundle.putString(SdkConfig.getQoSTestDownloadThroughputIP(), "");

		// Determine which traffic counters are available
		int uid = TUUtilityFunctions.getUidFromName(context);
		int counterMode = getCounterMode(uid);

		if (uid == 0) {
			counterMode = 2;
		}

		// If traffic statistics are unsupported, then return
		if (counterMode == 3) {
			return retBundle;
		}

		dlByteCount = 0;
		URL baseUrl;
		BufferedInputStream bin = null;

		try {
			baseUrl = new URL(urlLoc);
			retBundle.putString(SdkConfig.getQoSTestDownloadThroughputDNS(),
					baseUrl.getHost());

			// Resolve the IP
			try {
				InetAddress search = InetAddress.getByName(baseUrl.getHost());
				retBundle.putString(SdkConfig.getQoSTestDownloadThroughputIP(),
						search.getHostAddress());
			} catch (Exception e) {
				TULog.utilitiesLog(
						TUBaseLogCode.INFO.high,
						TAG,
						"Network resolution failed:2", e);
			}

			URLConnection urlConnection = baseUrl.openConnection();

			// If it's HTTPS, we need to set the attributes differently
			if (urlConnection instanceof HttpsURLConnection) {
				SSLContext sslCtx = SSLContext.getInstance("TLS");
				sslCtx.init(null, null, new SecureRandom());
				((HttpsURLConnection) urlConnection)
						.setSSLSocketFactory(sslCtx.getSocketFactory());
			}

			urlConnection.setConnectTimeout(TestConfiguration.getConnectTimeoutMillis());
			urlConnection.setReadTimeout(TestConfiguration.getReadTimeoutMillis());

			// Download buffer
			byte data[] = new byte[1024];
			// Baseline is taken before getInputStream() connects, so connection setup traffic
			// falls inside the measured delta.
			long dlBaseByteCount = getRxBytes(counterMode, uid);

			// If there is no data reported for data, then exit, we can't
			// do anything.
			if (dlBaseByteCount == TUException.getDefaultErrorCode()) {
				return retBundle;
			}

			// Allow extra time on mobile networks
			if (TUConnectionInformation.isOnMobile(SdkConfig.getContext())) {
				connectionTimeout = connectionTimeout + SdkConfig.getMobileTimeoutExtension();
			}

			InputStream in = urlConnection.getInputStream();
			// An 8192-byte buffer feeds 1024-byte reads, so totalProgress grows by at most 1024
			// per pass.
			bin = new BufferedInputStream(in, 8192);
			int totalProgress = 0;
			long startTime, currentTime, timeout;
			int count;

			startTime = System.currentTimeMillis();
			timeout = connectionTimeout + System.currentTimeMillis();
			dlBaseBytes = dlBaseByteCount;
			long sampleStart = System.nanoTime();
			long lastSampleTime = startTime;

			while ((count = bin.read(data)) != -1) {
				// Bytes read so far. computeDownloadSpeed uses this as a floor for the counter
				// delta.
				totalProgress += count;
				currentTime = System.currentTimeMillis();

				// Same exit rule as the upload loop: deadline reached gives error codes,
				// isStopRequested() true gives null.
				if (currentTime >= timeout || TestConfiguration.isStopRequested()) {
					if (!TestConfiguration.isStopRequested()) {
						retBundle.putDouble(
								SdkConfig.getQosTestDlTp(),
								SdkConfig.getDefaultErrorCode());
						retBundle.putDouble(
								SdkConfig.getQosTestDlTpBytes(),
								SdkConfig.getDefaultErrorCode());
					} else {
						return null;
					}
					return retBundle;
				}

				// If it's multi-sample, then track the throughput for every
				// packet set, otherwise, take it at the end of the test
				if (multiSample) {
					long timeDiff = currentTime - lastSampleTime;

					if (timeDiff >= TestConfiguration.getPacketSpacingMillis()) {
						long sampleEnd = System.nanoTime();
						Bundle resultBundle = computeDownloadSpeed(sampleStart,
								sampleEnd, counterMode, uid, totalProgress,
								retBundle, true);
						// Reset the base to be the last amount of bytes for
						// delta tracking
						dlBaseBytes = dlByteCount;

						if (currentTime - startTime >= TestConfiguration.getSampleIntervalMillis()
								&& resultBundle != null) {
							return resultBundle;
						}

						lastSampleTime = System.currentTimeMillis();
					}
				}
			}

			long sampleEnd = System.nanoTime();

			in.close();

			// Final sample at end of stream: the whole download is measured, stable or not.
			return computeDownloadSpeed(sampleStart, sampleEnd, counterMode,
					uid, totalProgress, retBundle, false);
		} catch (IOException e) {
			TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG,
					"DL TP IOException: " + e.getMessage(), e);
			retBundle.putDouble(SdkConfig.getQosTestDlTp(),
					SdkConfig.getDefaultErrorCode());
			retBundle.putDouble(SdkConfig.getQosTestDlTpBytes(),
					SdkConfig.getDefaultErrorCode());
		} catch (Exception e) {
			TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG,
					"DL TP Exception: " + e.getMessage(), e);
			retBundle.putDouble(SdkConfig.getQosTestDlTp(),
					SdkConfig.getDefaultErrorCode());
			retBundle.putDouble(SdkConfig.getQosTestDlTpBytes(),
					SdkConfig.getDefaultErrorCode());
		} finally {
			if (bin != null) {
				try {
					bin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return retBundle;
	}

	/**
	 * Gets the tx bytes for a given counter mode.
	 * 
	 * @param counterMode
	 *            the counter mode: 1 for the per-uid counter, 2 for the total
	 *            counter
	 * @param uid
	 *            the uid of the current test
	 * @return the tx bytes, or the default error code
	 */
	private static long getTxBytes(int counterMode, int uid) {
		// Any mode other than 1 or 2 returns the default error code. Callers test for that value.
		long txBytes = TUException.getDefaultErrorCode();

		switch (counterMode) {
		case 1:
			txBytes = TrafficStats.getUidTxBytes(uid);
			break;
		case 2:
			txBytes = TrafficStats.getTotalTxBytes();
			break;
		default:
			break;
		}
		return txBytes;
	}

	/**
	 * Broadcasts the test started event.
	 * @param includeThroughput
	 *            true if the test included a throughput
	 */
	static void broadcastTestStarted(Boolean includeThroughput) {
		// Marks a test active before listeners are told it started.
		TestConfiguration.setTestActive(true);
		Intent intent = new Intent();
		intent.setAction(SdkConfig.getQosTestStartedAction());
		intent.putExtra(SdkConfig.getQosTestStartedExtraHasTp(),
				includeThroughput);
		intent.putExtra(SdkConfig.getQosTestStartTime(),
				System.currentTimeMillis());
		LocalBroadcastManager.getInstance(SdkConfig.getContext()).sendBroadcast(
				intent);
	}

	/**
	 * Broadcasts the test result.
	 * @param bundle
	 *            the current bundle
	 */
	static void broadcastTestResult(Bundle bundle) {
		// Timestamp in whole seconds, stored as a string preference.
		String currentTime = Long.toString(System.currentTimeMillis() / 1000);

		// A null bundle records nothing and sends nothing.
		if (bundle != null) {
			// Throughput results and server-response results record their time under separate
			// keys.
			if (bundle.getBoolean(SdkConfig.getQosTestThroughputOccurred())) {
				TUConfiguration.setValueFromPreferenceKey(
						SdkConfig.getContext(),
						SdkConfig.lastThroughputTestTimeKey,
						currentTime);
			} else {
				TUConfiguration.setValueFromPreferenceKey(
						SdkConfig.getContext(),
						SdkConfig.lastServerResponseTestTimeKey,
						currentTime);
			}

			Boolean isStopTest = bundle
					.getBoolean(SdkConfig.getQosTestStoppedAction(),
							false);

			// A stopped test still records its time but is not broadcast.
			if (!isStopTest) {
				Intent intent = new Intent();
				String action = SdkConfig.getQosTpAction();

				// track the total traffic for comparison
				long totalTxBytes = TrafficStats.getTotalTxBytes();
				long totalRxBytes = TrafficStats.getTotalRxBytes();
				long totalTxPackets = TrafficStats.getTotalTxPackets();
				long totalRxPackets = TrafficStats.getTotalRxPackets();

				String txBytes = SdkConfig.getQosTestEndTxByteCount();
				String rxBytes = SdkConfig.getQosTestEndRxByteCount();
				String txPackets = SdkConfig.getQosTestEndTxPacketCount();
				String rxPackets = SdkConfig.getQosTestEndRxPacketCount();
				String connectionId = SdkConfig.getQosConnectionID();

				intent.setAction(action);
				intent.putExtras(bundle);
				intent.putExtra(txBytes, totalTxBytes);
				intent.putExtra(rxBytes, totalRxBytes);
				intent.putExtra(txPackets, totalTxPackets);
				intent.putExtra(rxPackets, totalRxPackets);
				// Bundle.getInt gives 0 if the bundle has no connection id.
				intent.putExtra(connectionId,
						bundle.getInt(connectionId));
				LocalBroadcastManager.getInstance(SdkConfig.getContext())
						.sendBroadcast(intent);
			}

		}
	}

	/**
	 * Determines which traffic counters can be used, as an int:
	 * 1 = the per-uid counters are available;
	 * 2 = only the total counters are available;
	 * 3 = traffic statistics are unsupported.
	 * 
	 * @param uid
	 *            the app uid to test with
	 * @return the counter mode as an int (see above for the values)
	 */
	private static int getCounterMode(int uid) {
		int counterMode;

		// Only the receive counter is probed. The same mode is then used for transmit counters
		// too.
		if (TrafficStats.getUidRxBytes(uid) == TrafficStats.UNSUPPORTED) {
			if (TrafficStats.getTotalRxBytes() == TrafficStats.UNSUPPORTED) {
				counterMode = 3;
			} else {
				counterMode = 2;
			}
		} else {
			counterMode = 1;
		}
		return counterMode;
	}
}
