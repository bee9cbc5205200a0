/*
 * Runs a speed measurement for the download or upload alarm action and writes its outcome to the
 * action log from listener callbacks. doNetworkTesting snapshots the network and starts a
 * SpeedMeasurer. Its listener's onMeasureResult copies the result into a MeasuredData, and
 * onResultFixed writes the log. After a download, onResultFixed schedules the upload step;
 * otherwise it sends stored logs once the unsent count reaches the limit. reset ends the run from
 * the callback's finally block, when no measurement starts, or on an exception.
 */
package jp.co.lorrara.networkconnectivity.lib.task;

import android.content.Context;
import android.content.Intent;

import jp.co.lorrara.networkconnectivity.lib.db.ActionLogDao;
import jp.co.lorrara.networkconnectivity.lib.service.NetworkTestingJobScheduleService;
import jp.co.lorrara.networkconnectivity.lib.service.NetworkTestingJobService;
import jp.co.lorrara.networkconnectivity.lib.speed.MeasureResult;
import jp.co.lorrara.networkconnectivity.lib.speed.MeasuredData;
import jp.co.lorrara.networkconnectivity.lib.speed.SpeedMeasurer;
import jp.co.lorrara.networkconnectivity.lib.speed.listener.SpeedTestListener;
import jp.co.lorrara.networkconnectivity.lib.util.ActionLogWriter;
import jp.co.lorrara.networkconnectivity.lib.util.ActivityState;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;
import jp.co.lorrara.networkconnectivity.lib.util.AlarmTaskHolder;
import jp.co.lorrara.networkconnectivity.lib.util.CommonUtils;
import jp.co.lorrara.networkconnectivity.lib.util.NetworkSnapshot;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;

public final class SpeedLogProcess extends AbstractNetworkTestingProcess {

	String processName = "SpeedLogProcess";

	public SpeedLogProcess(Context context) {
		super(context, "SpeedLogProcess", false);
	}

	public SpeedLogProcess(Context context, boolean sendStatusEnabled) {
		super(context, "SpeedLogProcess", sendStatusEnabled);
	}

	@Override
	public final void doNetworkTesting(final String action, final AlarmTaskHolder holder, final int logType, final int secondLogType) {
		try {
			LorraraLogger.log(context, processName ,"SpeedTestTask start");

			final NetworkSnapshot networkSnapshot = new NetworkSnapshot(signalStrengthResolver);
			// Holds the snapshot's connectionType, which is passed as the first argument to
			// measure.
			int userTerminalCount = networkSnapshot.connectionType;
			// Created with no arguments and not filled here; it is only handed to writeActionLog.
			final NetworkTestResult testResult = new NetworkTestResult();

			SpeedMeasurer aSpeedMeasurer = new SpeedMeasurer(context, new SpeedTestListener() {
				// Null until onMeasureResult runs; if onResultFixed fires first, writeActionLog
				// receives null.
				private MeasuredData measured = null;
				@Override
				public void onResultFixed() {
					LorraraLogger.log(context, processName, "INTENT_EXTRA_result_fixed");

					try {
						ActionLogWriter.writeActionLog(context, signalStrengthResolver, holder, testResult,
								ActivityState.getInstance(), measured, logType, networkSnapshot, false);
						// A download result chains the upload measurement with logType + 1 and
						// second log type 0; an upload result skips this and goes to the send
						// check instead.
						if ("ACTION_NOTIFICATION_ALARM_DOWNLOAD".equals(action)) {
							// 次のタスクを予約する
							if (CommonUtils.isLollipopOrHigher()) {
								// Lollipop and later queue a job through the scheduling service;
								// older versions start NetworkTestingJobService directly with the
								// same action and extras.
								NetworkTestingJobScheduleService.scheduleOneTimeJob(context, "ACTION_NOTIFICATION_ALARM_UPLOAD", logType + 1, 0, 5);
							} else {
								Intent nextIntent = new Intent(context, NetworkTestingJobService.class);
								nextIntent.setAction("ACTION_NOTIFICATION_ALARM_UPLOAD");
								nextIntent.putExtra("INTENT_EXTRA_LOG_TYPE", logType + 1);
								nextIntent.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", 0);
								context.startService(nextIntent);
							}
						} else {
							// Logs are sent only when unsent ActionLog rows reach the stored
							// limit: with a limit of 10, 10 unsent rows trigger a send and 9 do
							// not.
							if (ActionLogDao.getInstance().countUnsend(context, "ActionLog") >= PreferenceUtil.getLogUnsendLimit(context)) {
								LogSendTask logSendTask = new LogSendTask(context, action);
								logSendTask.sendLogs();

								LorraraLogger.log(context, processName, "SpeedTestTask end");
							}
						}


					} finally {

						// 計測を終了
						ActivityState.getInstance().reset();
						// Runs in finally, so the process ends even if logging or scheduling
						// throws; the shared ActivityState is cleared before it.
						reset();
					}
				}

				@Override
				public void onMeasureResult(MeasureResult result) {

					LorraraLogger.log(context, processName, "INTENT_EXTRA_Measure_result");

					measured = new MeasuredData();
					measured.startTime = result.startTime;
					measured.endTime = result.endTime;
					measured.speed = result.speed;
					measured.dataSize = result.dataSize;
					measured.networkType = result.networkType;
					measured.serverName = result.serverName;
					measured.pingTime = result.pingTime;

					// 開始・終了時刻がそろっていれば経過時間を算出する
					if (result.startTime != null && result.endTime != null) {
						// This also writes into the incoming result: a start of 1000 ms and an end
						// of 4500 ms give 3500. If either time is null, the result's own
						// elapsedMillis is kept.
						result.elapsedMillis = result.endTime.getTime() - result.startTime.getTime();
					}
					measured.elapsedMillis = result.elapsedMillis;
					measured.errorMessage = result.errorMessage;
					measured.statusCode = result.statusCode;
					measured.connectionType = result.connectionType;

					// A runSeconds of zero or less is not copied, which leaves MeasuredData's
					// default value in place.
					if (result.runSeconds > 0) {
						measured.runSeconds = result.runSeconds;
					}
					measured.signalLevel = result.signalLevel;
					measured.carrierName = result.carrierName;

					LorraraLogger.log(context, processName, "RunSeconds()"+result.runSeconds);
					LorraraLogger.log(context, processName, "ExecSeconds()"+result.execSeconds);
				}
			}) ;
			// A run that starts no measurement (another action, or no parameters stored) gets no
			// callback, so it ends here.
			boolean measuring = false;
			// Download uses mode 0 and upload mode 1. The returned flag decides whether reset runs
			// now or is left to onResultFixed.
			if ("ACTION_NOTIFICATION_ALARM_DOWNLOAD".equals(action)) {
				measuring = aSpeedMeasurer.measure(userTerminalCount, 0);
			}
			if ("ACTION_NOTIFICATION_ALARM_UPLOAD".equals(action)) {
				measuring = aSpeedMeasurer.measure(userTerminalCount, 1);
			}
			if (!measuring) {
				reset();
			}
		} catch (Exception e) {
			// Stops testing on any exception so the process is not left running.
			LorraraLogger.logException(context, processName, "SpeedTestTask", e);
			reset();
		}
	}

	@Override
	public final boolean isTestable(String action) {
		// Both speed actions are testable; startProcess refuses any other.
		return true;
	}

	@Override
	public final int[] getLogTypeCodes() {
		return new int[] { 0, 0 };
	}

	@Override
	public final String getNotificationKey(String action) {
		// For the upload action the key is
		// "jp.lorrara.wakelock.SpeedLogProcessACTION_NOTIFICATION_ALARM_UPLOAD".
		return "jp.lorrara.wakelock." + processName + action;
	}

}
