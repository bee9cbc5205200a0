/*
 * Measures network quality in two ways: a UDP round-trip test, and a download-then-upload
 * throughput test delegated to ThroughputTester. Each returns its results as a Bundle and mirrors
 * them into QosStatistics. For the UDP test, runServerResponseTest opens a socket, starts a
 * ReceiveTask thread to collect replies, and sends numbered one-byte probes. It then polls until
 * the receiver publishes its results, or a timeout or stop request ends the wait. The fields
 * socket, handler, hasResponse and receivedBundle are the hand-off between the test thread and the
 * receiver thread. Replies are deduplicated and reduced to latency, jitter, loss and sequence
 * figures, and failure paths return bundles of sentinel codes.
 */
package com.pritavex.qos.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

class QosTestRunner {

	private static final String TAG = "TTQoSHelperFunctions";

	/**
	 * These locks are static, so the calculation, the receiver start, the receiver stop and the
	 * throughput run are each serialised across all instances, not just within one.
	 */
	private static final Object calcLock = new Object();
	private static final Object threadLock = new Object();
	private static final Object stopLock = new Object();
	private static final Object throughputLock = new Object();

	// Transit definitions
	private volatile Thread receiveThread;
	/**
	 * Created by the receiver thread in ReceiveTask.run and bound to that thread's Looper.
	 * stopReceiver quits that Looper through it so the thread can finish.
	 */
	Handler handler;
	/**
	 * Read by the receiver thread when it starts receiving, so it must be assigned before
	 * startReceiver. It is closed in the finally block of runServerResponseTest.
	 */
	DatagramSocket socket = null;
	/**
	 * Set by the receiver once its reads end with at least one non-zero reply time.
	 * runServerResponseTest polls it and clears it after a successful wait.
	 */
	boolean hasResponse = false;
	/**
	 * Written by the receiver thread with the keys TIME, PACKET NUMBERS, SERVER IP and SERVER DNS.
	 */
	Bundle receivedBundle;

	/**
	 * This method will calculate all the success of each packet
	 * returned. If no responses were received or an error has occurred a null
	 * value will be returned.
	 * 
	 * @param config
	 *            the test configuration holding the number of packets sent
	 * @param receivedTimes
	 *            receive time of each returned packet
	 * @param sentTimes
	 *            send time of each packet, indexed by packet number
	 * @param receivedPackets
	 *            packet number of each returned packet
	 * @return
	 */
	private Bundle calculateResponseMeasures(TTQoSDynamicTestContainer config,
			long[] receivedTimes, long[] sentTimes, int[] receivedPackets) {
		// Holds calcLock and catches any exception. A failure is logged and returned as null,
		// which the caller maps to a failure bundle.
		synchronized (calcLock) {
			try {

				int packetsOutOfSequence = 0;
				long jitterAvg = 0;
				long jitterMax = 0;
				long jitterMin = 0;
				long latencyAvg = 0;
				int rxCount = 0, jitterCount = 0;
				int prevPacketNumber = 0;
				long latMin = 0, latMax = 0, previousLatency = 0;

				boolean firstLatency = true;
				boolean firstJitter = true;

				// Only the first reply for each packet number is kept, so a probe echoed twice
				// counts once towards rxCount.
				Bundle dedupedBundle = dedupePackets(receivedTimes,
						receivedPackets);

				long[] tempTimes = dedupedBundle.getLongArray("ReceivedTimes");
				int[] tempPackets = dedupedBundle
						.getIntArray("ReceivedPackets");

				if (tempTimes == null || tempPackets == null) {
					return null;
				}

				// Walks replies in arrival order. Times are nanoseconds, and latency is half the
				// round trip. For example, a probe sent at 0 and received at 40,000,000 gives
				// 20,000,000 ns, later reported as 20.0 ms.
				for (int x = 0; x < tempTimes.length; x++) {
					long currentLatency = 0;
					// The first reply seeds the minimum and maximum latency. No jitter is taken,
					// because there is no earlier latency to compare with.
					if (firstLatency) {
						firstLatency = false;
						prevPacketNumber = tempPackets[x];
						currentLatency = (tempTimes[x] - sentTimes[prevPacketNumber]) / 2;

						latencyAvg += currentLatency;
						previousLatency = currentLatency;
						rxCount++;
						latMin = currentLatency;
						latMax = currentLatency;
					} else if (prevPacketNumber + 1 == tempPackets[x]) {
						prevPacketNumber += 1;
						currentLatency = (tempTimes[x] - sentTimes[tempPackets[x]]) / 2;
						long jitter = currentLatency - previousLatency;
						jitter = Math.abs(jitter);

						// The first jitter seeds both the minimum and the maximum, so later
						// comparisons start from a real sample instead of zero.
						if (firstJitter) {
							firstJitter = false;
							jitterMin = jitter;
							jitterMax = jitter;
						}

						jitterAvg += jitter;
						jitterCount++;

						latencyAvg += currentLatency;
						
						rxCount++;

						// check for min latency
						if (currentLatency < latMin) {
							latMin = currentLatency;
						}

						// check for max latency
						if (currentLatency > latMax) {
							latMax = currentLatency;
						}


						// check for min jitter
						if (jitter < jitterMin) {
							jitterMin = jitter;
						}

						// check for max jitter
						if (jitter > jitterMax) {
							jitterMax = jitter;
							previousLatency = currentLatency;
						} else {
							previousLatency = currentLatency;
						}
						
					} else {
						// A gap or a step back in packet numbers counts as out of sequence.
						// Latency is still recorded but no jitter is taken, and this reply becomes
						// the base for the next comparison. For example, arrivals 0, 2, 1 count
						// both 2 and 1 as out of sequence.
						prevPacketNumber = tempPackets[x];

						// Half of the round-trip time is taken as the latency.
						currentLatency = (tempTimes[x] - sentTimes[prevPacketNumber]) / 2;

						latencyAvg += currentLatency;

						if (currentLatency < latMin) {
							latMin = currentLatency;
						}

						if (currentLatency > latMax) {
							latMax = currentLatency;
						}

						previousLatency = currentLatency;
						rxCount++;
						packetsOutOfSequence++;
					}

				}

				// A figure with no samples keeps the SDK default error code. A single reply, for
				// example, yields latency values but leaves all three jitter values at the error
				// code.
				double newJitterAvg = SdkConfig.getDefaultErrorCode();
				double newJitterMax = SdkConfig.getDefaultErrorCode();
				double newJitterMin = SdkConfig.getDefaultErrorCode();
				double newLatencyAvg = SdkConfig.getDefaultErrorCode();
				double newLatencyMax = SdkConfig.getDefaultErrorCode();
				double newLatencyMin = SdkConfig.getDefaultErrorCode();

				if (jitterCount != 0) {
					// Averages are divided in whole nanoseconds first, dropping the remainder, and
					// only then converted to milliseconds.
					newJitterAvg = (jitterAvg / jitterCount) / 1000000d;
					newJitterMax = jitterMax / 1000000d;
					newJitterMin = jitterMin / 1000000d;
				}
				if (rxCount != 0) {
					newLatencyAvg = (latencyAvg / rxCount) / 1000000d;
					newLatencyMax = latMax / 1000000d;
					newLatencyMin = latMin / 1000000d;
				}

				// Loss is measured against the configured packet count, not against the replies
				// seen. With 5 configured and unique replies 0, 1 and 3: rxCount is 3, lost is 2
				// (40%), out of sequence is 1, and discarded is 3 (60%).
				int numPackets = Integer.valueOf(config
						.getNumberOfServerResponseTestPackets());
				int packetsLost = numPackets - rxCount;
				double packetLossPerc = (double) (packetsLost * 100) / numPackets;

				int packetsDiscarded = packetsLost + packetsOutOfSequence;
				double discardedPerc = (double) (packetsDiscarded * 100) / numPackets;

				// Results go both to the shared QosStatistics holder and to the returned bundle,
				// which is keyed by SdkConfig names.
				QosStatistics.setAverageJitter(newJitterAvg);
				QosStatistics.setMaximumJitter(newJitterMax);
				QosStatistics.setMinimumJitter(newJitterMin);
				QosStatistics.setAverageLatency(newLatencyAvg);
				QosStatistics.setMaximumLatency(newLatencyMax);
				QosStatistics.setMinimumLatency(newLatencyMin);
				QosStatistics.setPacketsSent(numPackets);
				QosStatistics.setPacketsLost(packetsLost);
				QosStatistics.setPacketLossPercentage(packetLossPerc);
				QosStatistics.setPacketsOutOfSequence(packetsOutOfSequence);
				QosStatistics.setPacketsDiscarded(packetsDiscarded);
				QosStatistics.setDiscardPercent(discardedPerc);

				// Collect the results
				Bundle data = new Bundle();
				data.putDouble(SdkConfig.getQosTestAvgJitt(), newJitterAvg);
				data.putDouble(SdkConfig.getQosTestMaxJitt(), newJitterMax);
				data.putDouble(SdkConfig.getQosTestMinJitt(), newJitterMin);
				data.putDouble(SdkConfig.getQosTestAvgLat(), newLatencyAvg);
				data.putDouble(SdkConfig.getQosTestMaxLat(), newLatencyMax);
				data.putDouble(SdkConfig.getQosTestMinLat(), newLatencyMin);
				data.putInt(SdkConfig.getQosTestPacketsSent(), numPackets);
				data.putDouble(SdkConfig.getQosTestPacketsLost(), packetsLost);
				data.putDouble(SdkConfig.getQosTestPacketLostPercent(),
						packetLossPerc);
				data.putDouble(SdkConfig.getQosTestPacketsOutOfSeq(),
						packetsOutOfSequence);
				data.putDouble(SdkConfig.getQosTestPacketsDiscarded(),
						packetsDiscarded);
				data.putDouble(SdkConfig.getQosTestPacketsDiscardPercent(),
						discardedPerc);

				return data;
			} catch (Exception e) {
				TULog.utilitiesLog(
						TUBaseLogCode.WARNING.high,
						this.getClass().getName(),
						"calculateServerResponseMeasures failed: "
								+ e.getMessage(), e);
			}
			return null;
		}
	}

	/**
	 * Runs on the receiver thread. It reads replies until it has read twice the packet count, the
	 * deadline passes, or a receive fails. The doubled limit leaves room for duplicates: 10 probes
	 * allow up to 20 reads.
	 */
	private Bundle receiveResponses(DatagramSocket s, int pnum, long timeout) {
		pnum *= 2;
		Bundle data = new Bundle();
		int packetsReturned = 0;
		// Only the first byte of each reply is kept, because that byte carries the number the
		// probe was sent with.
		byte[] buff = new byte[1];

		DatagramPacket pack = new DatagramPacket(buff, buff.length);

		// create arrays for each piece of information being returned

		ArrayList<Long> receivedTimes = new ArrayList<>();
		ArrayList<Byte> receivedPackets = new ArrayList<>();

		// 1000 to convert to milliseconds
		long timeoutMS = 1000 * timeout;
		// This will be the future time. If this is less than the current time,
		// the receive should Stop
		long checkTime = System.currentTimeMillis() + timeoutMS;

		for (int i = 0; i < pnum; i++) {
			try {
				// The deadline is only checked between reads. A read that is still waiting ends on
				// the socket's read timeout or when the socket is closed; either throws an
				// IOException, which stops the loop.
				if (System.currentTimeMillis() < checkTime) {
					s.receive(pack);
					// The receive time is taken with nanoTime right after the read, so it can be
					// compared with the nanoTime send stamps from sendProbes.
					receivedTimes.add(i, System.nanoTime());
					receivedPackets.add(i, buff[0]);
					packetsReturned++;
				} else {
					break;
				}
			} catch (IOException e) {
				break;
			} catch (NullPointerException npe) {
				break;
			}
		}

		long[] tArray = longListToArray(receivedTimes);
		int[] pArray = byteListToIntArray(receivedPackets);

		// Gets the IP of the server that returned the UDP packet to client
		data.putString("SERVER DNS", "");
		data.putString("SERVER IP", "");
		// The packet holds the address of the last reply received. It stays null if nothing
		// arrived, which leaves both names as empty strings.
		if (pack.getAddress() != null) {
			data.putString("SERVER DNS", pack.getAddress().getHostName());
			data.putString("SERVER IP", pack.getAddress().getHostAddress());
		}
		data.putInt("PACKETS RETURNED", packetsReturned);
		data.putLongArray("TIME", tArray);
		data.putIntArray("PACKET NUMBERS", pArray);

		return data;
	}

	/**
	 * Keeps the first occurrence of each packet number with its receive time, preserving arrival
	 * order. For example, 0, 1, 1, 2 become 0, 1, 2 with one duplicate counted. Each contains
	 * check scans the seen list linearly.
	 */
	private Bundle dedupePackets(long[] receivedTimes, int[] receivedPackets) {

		int numberOfDuplicates = 0;
		ArrayList<Integer> seenPackets = new ArrayList<>();
		ArrayList<Integer> packets = new ArrayList<>();
		ArrayList<Long> times = new ArrayList<>();
		int x = 0;
		for (Integer p : receivedPackets) {
			if (seenPackets.contains(p)) {
				// duplicate
				numberOfDuplicates++;

			} else {
				seenPackets.add(p);
				packets.add(p);
				times.add(receivedTimes[x]);
			}
			x++;
		}

		long[] tArray = longListToArray(times);
		int[] pArray = integerListToArray(packets);

		Bundle returnBundle = new Bundle();
		returnBundle.putLongArray("ReceivedTimes", tArray);
		returnBundle.putIntArray("ReceivedPackets", pArray);
		returnBundle.putInt("NumberOfDuplicates", numberOfDuplicates);

		return returnBundle;
	}

	/**
	 * Sends packetNum probes to UDP port 10050. Only the first byte of the buffer is sent, and it
	 * holds the probe's index. The nanoTime just before each send is stored, so sendTimes[i] pairs
	 * with packet number i.
	 */
	private long[] sendProbes(DatagramSocket socket, String serverIPAddr,
			int packetNum, int packetSize, int packetDelay)
			throws InterruptedException {
		long[] sendTimes = new long[packetNum];
		// If the host cannot be resolved or a send fails, sendTimes[0] is zeroed, and
		// runServerResponseTest treats that as a failed send.
		try {
			// Create Buffer
			int port = 10050;
			InetAddress senderAddress;
			DatagramPacket packet;
			byte[] buf;
			senderAddress = InetAddress.getByName(serverIPAddr);
			long tempTime;
			buf = new byte[packetSize];

			byte x = 0;
			for (int i = 0; i < packetNum; i++) {
				buf[0] = x;
				// send packet
				packet = new DatagramPacket(buf, 1, senderAddress, port);
				tempTime = System.nanoTime();

				socket.send(packet);
				sendTimes[i] = tempTime;
				x++;

				// Sleeps packetDelay milliseconds between probes. An interrupt surfaces as an
				// InterruptedException in the caller.
				Thread.sleep(packetDelay);

			}

		} catch (IOException e) {
			// Host could not be resolved or a send failed
			sendTimes[0] = 0;
		}

		return sendTimes;
	}

	/**
	 * Starts the thread that receives the server's responses, if one is not
	 * already running.
	 * 
	 * @param pcount
	 * @param timeout
	 */
	private void startReceiver(int pcount, int timeout) {
		// Checking for null under threadLock prevents a second receiver while one is registered.
		// stopReceiver clears the field so a later test can start a new one.
		synchronized (threadLock) {
			if (receiveThread == null) {
				receiveThread = new Thread(new ReceiveTask(this, pcount, timeout));
				receiveThread.start();
			}
		}
	}

	/**
	 * Builds a failed result in which every measure holds one sentinel: the error code when the
	 * test ran, or the not-performed code when it did not. The packets-sent entry casts that
	 * sentinel to an int.
	 */
	static Bundle failedResultBundle(boolean stopped, boolean testPerformed) {
		Bundle results = new Bundle();
		double defaultValue;
		if (testPerformed) {
			defaultValue = SdkConfig.getDefaultErrorCode();
		} else {
			defaultValue = SdkConfig.getDefaultTestNotPerformedCode();
		}
		results.putBoolean(SdkConfig.getQosTestStoppedAction(), stopped);
		results.putBoolean(SdkConfig.getQosTestPassed(), false);
		results.putDouble(SdkConfig.getQosTestAvgJitt(), defaultValue);
		results.putDouble(SdkConfig.getQosTestMaxJitt(), defaultValue);
		results.putDouble(SdkConfig.getQosTestMinJitt(), defaultValue);
		results.putDouble(SdkConfig.getQosTestAvgLat(), defaultValue);
		results.putDouble(SdkConfig.getQosTestMaxLat(), defaultValue);
		results.putDouble(SdkConfig.getQosTestMinLat(), defaultValue);
		results.putInt(SdkConfig.getQosTestPacketsSent(), (int)defaultValue);
		results.putDouble(SdkConfig.getQosTestPacketsLost(), defaultValue);
		results.putDouble(SdkConfig.getQosTestPacketLostPercent(), defaultValue);
		results.putDouble(SdkConfig.getQosTestPacketsOutOfSeq(), defaultValue);
		results.putDouble(SdkConfig.getQosTestPacketsDiscarded(), defaultValue);
		results.putDouble(SdkConfig.getQosTestPacketsDiscardPercent(),
				defaultValue);
		results.putString(SdkConfig.getQoSTestServerResponseDNS(), "");
		results.putString(SdkConfig.getQoSTestServerResponseIP(), "");

		return results;
	}

	/**
	 * This method will drop any measures that were calculated for the current
	 * test.
	 */
	static void resetMeasures() {
		// Called on failure paths so that QosStatistics does not keep figures from an earlier run.
		QosStatistics.setAverageJitter(SdkConfig.getDefaultErrorCode());
		QosStatistics.setMaximumJitter(SdkConfig.getDefaultErrorCode());
		QosStatistics.setMinimumJitter(SdkConfig.getDefaultErrorCode());
		QosStatistics.setAverageLatency(SdkConfig.getDefaultErrorCode());
		QosStatistics.setMaximumLatency(SdkConfig.getDefaultErrorCode());
		QosStatistics.setMinimumLatency(SdkConfig.getDefaultErrorCode());
		QosStatistics.setPacketsSent(SdkConfig.getDefaultErrorCode());
		QosStatistics.setPacketsLost(SdkConfig.getDefaultErrorCode());
		QosStatistics.setPacketLossPercentage(SdkConfig.getDefaultErrorCode());
		QosStatistics.setPacketsOutOfSequence(SdkConfig.getDefaultErrorCode());
		QosStatistics.setPacketsDiscarded(SdkConfig.getDefaultErrorCode());
		QosStatistics.setDiscardPercent(SdkConfig.getDefaultErrorCode());
	}

	private void stopReceiver() {
		// Clears receiveThread before interrupting, so startReceiver can run again. It then quits
		// the handler's Looper so the receiver's Looper.loop call returns and its thread ends. If
		// the receiver has not yet created its handler, only the interrupt is sent.
		synchronized (stopLock) {
			if (receiveThread != null) {
				Thread temp = receiveThread;
				receiveThread = null;
				temp.interrupt();
				if (handler != null) {
					Looper looper = handler.getLooper();
					looper.quit();
				}
			}
		}
	}

	/**
	 * Unlike failedResultBundle, this writes the passed flag only when the test was performed. In
	 * the not-performed case the flag is absent.
	 */
	static Bundle failedThroughputBundle(boolean stopped, boolean testPerformed) {
		Bundle bundle = new Bundle();
		double defaultValue;
		if (testPerformed) {
			defaultValue = SdkConfig.getDefaultErrorCode();
			bundle.putBoolean(SdkConfig.getQosTestPassed(), false);
		} else {
			defaultValue = SdkConfig.getDefaultTestNotPerformedCode();
		}

		bundle.putString(SdkConfig.getQoSTestDownloadThroughputDNS(), "");
		bundle.putString(SdkConfig.getQoSTestDownloadThroughputIP(), "");

		bundle.putString(SdkConfig.getQoSTestUploadThroughputDNS(), "");
		bundle.putString(SdkConfig.getQoSTestUploadThroughputIP(), "");

		bundle.putBoolean(SdkConfig.getQosTestStoppedAction(), stopped);
		bundle.putDouble(SdkConfig.getQosTestDlTp(), defaultValue);
		bundle.putDouble(SdkConfig.getQosTestUlTp(), defaultValue);
		return bundle;
	}

	static class ReceiveTask implements Runnable {

		/**
		 * These defaults are always replaced by the constructor arguments.
		 */
		private int packetCount = SdkConfig.getServerResponseSampleCount();
		private int timeoutSeconds = SdkConfig.getSmallTimeoutMillis();
		final QosTestRunner owner;

		protected ReceiveTask(QosTestRunner run, int pcount, int timeout) {
      owner = run;
			packetCount = pcount;
			timeoutSeconds = timeout;
		}

		@Override
		public void run() {
			// Prepares a Looper on this thread so a Handler can be created for stopReceiver to
			// quit.
			Looper.prepare();
			owner.handler = new Handler();

			// Blocks until receiveResponses finishes. receivedBundle is assigned before
			// hasResponse is set.
			owner.receivedBundle = owner.receiveResponses(owner.socket, packetCount, timeoutSeconds);
			long[] tempLong = owner.receivedBundle.getLongArray("TIME");

			// A response counts only if at least one reply time was recorded and the first one is
			// non-zero.
			owner.hasResponse = tempLong != null && tempLong.length > 0 && tempLong[0] != 0;
			// Keeps the thread alive after receiving until stopReceiver quits this Looper.
			Looper.loop();
		}
	}

	/**
	 * Copies the bytes in list order as ints. An empty list yields a zero-length array.
	 */
	static private int[] byteListToIntArray(ArrayList<Byte> byteList) {
		int[] ints = new int[byteList.size()];

		if (byteList.size() > 0) {
			Iterator<Byte> end = byteList.iterator();
			int x = 0;
			while (x < ints.length) {
				ints[x] = end.next().intValue();
				x++;
			}
		} else {
			int[] empty = {};
			ints = empty;
		}

		return ints;
	}

	/**
	 * Unboxes the values in list order. An empty list yields a zero-length array.
	 */
	static private long[] longListToArray(ArrayList<Long> longList) {
		long[] longs = new long[longList.size()];

		if (longList.size() > 0) {
			Iterator<Long> end = longList.iterator();
			int x = 0;
			while (x < longs.length) {
				longs[x] = end.next();
				x++;
			}
		} else {
			long[] empty = {};
			longs = empty;
		}

		return longs;
	}

	/**
	 * Unboxes the values in list order. An empty list yields a zero-length array.
	 */
	static private int[] integerListToArray(ArrayList<Integer> intList) {
		int[] ints = new int[intList.size()];

		if (intList.size() > 0) {
			Iterator<Integer> end = intList.iterator();
			int x = 0;
			while (x < ints.length) {
				ints[x] = end.next();
				x++;
			}
		} else {
			int[] empty = {};
			ints = empty;
		}

		return ints;
	}

	/*************************************
	 * Throughput tests
	 */

	/**
	 * Runs the Download/Upload tests to determine throughputs, using the
	 * values provided by the given test container. Returns a failure bundle
	 * if either test fails.
	 */
	Bundle runThroughputTests(Context context, TTQoSDynamicTestContainer config, String[] QoSHosts) {
		synchronized (throughputLock) {
			Bundle results = new Bundle();

			// The configured size number selects TestSizeParams, which supplies the download path
			// appended to QoSHosts[0] and the upload size. QoSHosts[1] is used as the upload URL
			// unchanged.
			TestSizeParams sizeParams = new TestSizeParams(TTQoSTestSize.TestSize.getTestSizeFromInt(Integer.valueOf(config.getThroughputTestSize())));

			String downloadURL = QoSHosts[0] + sizeParams.getServerUrl();
			String uploadURL = QoSHosts[1];
			// The continuous flag is passed to both tests when the configured size maps to
			// CONTINUOUS_TEST.
			boolean continousTest = (TTQoSTestSize.TestSize.getTestSizeFromInt(Integer.valueOf(config.getThroughputTestSize()))== TTQoSTestSize.TestSize.CONTINUOUS_TEST);

			// Run the test
			Bundle downloadResults = ThroughputTester.runDownloadTest(context,
					downloadURL,
					Integer.valueOf(config.getThroughputTestDownloadTimeout()) * 1000,
					continousTest);


			// A null download result skips the upload entirely and yields a failed bundle marked
			// as stopped.
			if (downloadResults == null) {
				results = QosTestRunner.failedThroughputBundle(true, true);

			} else {
				Bundle uploadResults = ThroughputTester.runUploadTest(
						sizeParams.getUploadTestSize(), uploadURL, context,
						Integer.valueOf(config.getThroughputTestUploadTimeout()) * 1000,
						continousTest);

				// A null upload result discards the successful download figures, and QosStatistics
				// is not updated.
				if (uploadResults == null) {
					results = QosTestRunner.failedThroughputBundle(true, true);

				} else {
					// And send these values to the QoS statistics holder.
					QosStatistics.setDownloadThroughput(downloadResults.getDouble(SdkConfig.getQosTestDlTp()));
					QosStatistics.setUploadThroughput(uploadResults.getDouble(SdkConfig.getQosTestUlTp()));

					// Upload values are added after download values, so a key present in both
					// takes the upload value.
					results.putAll(downloadResults);
					results.putAll(uploadResults);

					results.putBoolean(SdkConfig.getQosTestStoppedAction(), false);
					// Passed only when both rates were measured, not error codes.
					results.putBoolean(SdkConfig.getQosTestPassed(), downloadResults.getDouble(SdkConfig.getQosTestDlTp()) > 0
							&& uploadResults.getDouble(SdkConfig.getQosTestUlTp()) > 0);
				}
			}

			return results;
		}
	}

	/**
	 * Runs UDP transit time test to server. Returns the results of the
	 * responses, or a failure bundle if the test failed or an exception
	 * occurred.
	 */
	synchronized Bundle runServerResponseTest(TTQoSDynamicTestContainer config, String serverAddress) {
		Bundle returnData = new Bundle();

		try {
			// socket is a field because the receiver thread reads it, so it must be assigned
			// before startReceiver.
			socket = new DatagramSocket();
			// The 2000 ms read timeout ensures a waiting receive returns regularly instead of
			// blocking indefinitely.
			socket.setSoTimeout(2000);

			// The receiver is started before the first probe goes out, with the socket field
			// already set.
			startReceiver(Integer.valueOf(config.getNumberOfServerResponseTestPackets()),
					Integer.valueOf(config.getServerResponseTestTimeout()));
			long[] sendTimes = sendProbes(socket, serverAddress,
					Integer.valueOf(config.getNumberOfServerResponseTestPackets()),
					Integer.valueOf(config.getServerResponseTestPacketSize()),
					Integer.valueOf(config.getServerResponsePacketDelay()));
			// Makes it so if the test failed it doesn't stall
			if (sendTimes[0] != 0) {

				// The wait deadline uses the same timeout in seconds as the receiver; for example,
				// 5 becomes 5000 ms.
				final long finishTime = System.currentTimeMillis()
						+ Integer.valueOf(config.getServerResponseTestTimeout())
						* 1000;
				// wait(20) releases this object's monitor and rechecks roughly every 20 ms.
				// hasResponse turns true only after the receiver has finished all its reads.
				while (!hasResponse) {
					if (System.currentTimeMillis() < finishTime
							&& !TestConfiguration.isStopRequested()) {
						wait(20);
						continue;
					}
					// Timed out or stopped before a response arrived
					sendTimes[0] = 0;
					// The stopped flag in the result records whether a stop request, rather than
					// the timeout, ended the wait.
					stopReceiver();
					QosTestRunner.resetMeasures();
					return QosTestRunner.failedResultBundle(TestConfiguration.isStopRequested(), true);
				}

				stopReceiver();

				// Cleared so that the next run on this instance waits for its own replies.
				hasResponse = false;

				long[] receivedTimes = receivedBundle.getLongArray("TIME");

				if (receivedTimes != null && receivedTimes[0] != 0) {
					String serverIP = receivedBundle.getString("SERVER IP");
					int[] receivedPackets = receivedBundle
							.getIntArray("PACKET NUMBERS");
					// Replaced with an empty bundle once its values have been taken.
					receivedBundle = new Bundle();

					Bundle data = calculateResponseMeasures(config,
							receivedTimes, sendTimes, receivedPackets);

					if (data == null) {
						QosTestRunner.resetMeasures();
						data = QosTestRunner.failedResultBundle(false, true);
					}

					// The DNS entry holds the address the caller passed in, while the IP entry
					// holds the sender address of the replies.
					data.putString(SdkConfig.getQoSTestServerResponseDNS(), serverAddress);
					data.putString(SdkConfig.getQoSTestServerResponseIP(), serverIP);
					data.putBoolean(SdkConfig.getQosTestStoppedAction(), false);
					// Keeps false from a failure bundle. A computed bundle has no passed key, so
					// it defaults to true.
					data.putBoolean(SdkConfig.getQosTestPassed(), data.getBoolean(SdkConfig.getQosTestPassed(), true));

					returnData = data;
				} else {
					QosTestRunner.resetMeasures();
					returnData = QosTestRunner.failedResultBundle(false, true);
				}
			} else {
				stopReceiver();
				returnData = QosTestRunner.failedResultBundle(false, true);
			}
		} catch (SocketException e) {
			returnData = QosTestRunner.failedResultBundle(false, true);
		} catch (Exception e) {
			returnData = QosTestRunner.failedResultBundle(false, true);
		} finally {

			// Closing the socket here also ends any receive still waiting on it in the receiver
			// thread.
			if (socket != null && !socket.isClosed()) {
				socket.close();
			}
		}
		return returnData;
	}
}
