/*
 * Runs the same network-testing, lifelog and speed-log work as a started Service rather than a
 * job. onStartCommand maps the intent action, and for downloads and uploads the log-type extra, to
 * a message code and queues it on a handler bound to a background HandlerThread made in onCreate;
 * the handler starts one NetworkTestingProcess, LifeLogProcess or SpeedLogProcess per message.
 * Apart from the lifelog stay alarm, work is queued only when MultiRunChecker allows it. A nested
 * screen-off receiver counts screen-off events in preferences and can start one immediate logging
 * run through NetworkConnectivity.
 */
package jp.co.lorrara.networkconnectivity.lib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.google.android.gms.location.ActivityRecognitionResult;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.co.lorrara.networkconnectivity.lib.NetworkConnectivity;
import jp.co.lorrara.networkconnectivity.lib.task.LifeLogProcess;
import jp.co.lorrara.networkconnectivity.lib.task.NetworkTestingProcess;
import jp.co.lorrara.networkconnectivity.lib.task.SpeedLogProcess;
import jp.co.lorrara.networkconnectivity.lib.util.ActivityState;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;
import jp.co.lorrara.networkconnectivity.lib.util.CommonUtils;
import jp.co.lorrara.networkconnectivity.lib.util.ModuleExceptionHandler;
import jp.co.lorrara.networkconnectivity.lib.util.MultiRunChecker;

/**
 * サービス
 */
public class NetworkTestingJobService extends Service {

    /**
     * Static, so one receiver reference is shared by every instance; onDestroy unregisters it from
     * this service when non-null, and unregisterReceiver throws if it was not registered with this
     * context.
     */
    static BroadcastReceiver screenReceiver = null;
    private Looper looper;

    /**
     * On screen-off, fires at most five immediate logging runs per day, with the day starting at
     * 05:00, each more than two hours after the previous one, and none from 01:00 to 04:59. The
     * count and the time of the last fired run live in preferences. Example: with nothing stored,
     * prevMsec is 0, so the 24-hour check resets count to 0, the gap exceeds two hours, count
     * becomes 1, the time is saved and startLoggingAtOnce runs.
     */
    public static class ScreenReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                SharedPreferences pref = CommonUtils.getPreferences(context);
                Calendar todayEndCalendar = new GregorianCalendar();
                // Today's boundary at 04:59:59.059; crossing it since the last fired run starts a
                // new count. Example: last run at 23:00 yesterday, screen off at 06:00 today:
                // prevMsec is before the boundary and curMsec after it, so count resets to 0 and,
                // with a seven-hour gap, a run fires.
                todayEndCalendar.set(Calendar.HOUR_OF_DAY, 4);
                todayEndCalendar.set(Calendar.MINUTE, 59);
                todayEndCalendar.set(Calendar.SECOND, 59);
                todayEndCalendar.set(Calendar.MILLISECOND, 59);
                long todayEndMillis = todayEndCalendar.getTimeInMillis();

                // prevMsec is the time of the last fired run, not the last screen-off, because it
                // is written only when a run fires.
                long prevMsec 	= pref.getLong("pref_key_screen_time", 0);
                long curMsec 	= System.currentTimeMillis();
                int count 		= pref.getInt("pref_key_screen_cnt", 0);
                int TRIGER_COUNT = 5;
                boolean flagOffreceiver = false;

                Integer currentTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Hours 1 to 4 are skipped entirely: nothing is counted or saved, flagOffreceiver
                // stays false and only the no-run log entry is written.
                if (currentTime <= 0 || currentTime > 4) {

                    //check new day.
                    if (prevMsec <= todayEndMillis && curMsec > todayEndMillis) {
                        count = 0;
                    }
                    // A gap of more than 24 hours also resets the count, which covers a stale or
                    // missing stored time.
                    if (Math.abs(curMsec - prevMsec) > 24*60*60*1000) {
                        count = 0;
                    }

                    if (count < TRIGER_COUNT) {
                        // Within the daily limit, a run fires only if more than two hours have
                        // passed since the last one; a clock set back makes the gap negative, so
                        // nothing fires.
                        if ((curMsec - prevMsec) > (2*60*60*1000))
                        {
                            //do once logging
                            count++;
                            flagOffreceiver = true;
                        }
                    }
                    // count is always written back, even unchanged, so a reset is kept even when
                    // no run fires; commit writes synchronously on the calling thread.
                    SharedPreferences.Editor editor = CommonUtils.getPreferences(context).edit();
                    editor.putInt("pref_key_screen_cnt", count);
                    if(flagOffreceiver) {
                        editor.putLong("pref_key_screen_time", curMsec);
                    }
                    editor.commit();
                }

                // startLoggingAtOnce runs only after the preferences are committed.
                if(flagOffreceiver) {
                    LorraraLogger.log(context, "NetworkTestingJobService", "SCREEN OFF OnceLogging");
                    NetworkConnectivity networkConnectivity = NetworkConnectivity.getInstance(context);
                    networkConnectivity.startLoggingAtOnce();
                }
                else {
                    LorraraLogger.log(context, "NetworkTestingJobService", "SCREEN ON Measurement");
                }
            }
        }
    }

    /**
     * 全てのアラームを停止させます。
     *
     * @param ctx コンテキスト
     */
    public static void stopConnectivityService(Context ctx) {
        // Stops this service through stopService; if it is running, onDestroy then drops queued
        // messages, unregisters the screen receiver and quits the worker thread.
        LorraraLogger.log(ctx, "NetworkTestingJobService", "stopNetworkConnectivityService");

        Intent i = new Intent(ctx, NetworkTestingJobService.class);
        ctx.stopService(i);
    }

    /**
     * Returns null, so the service cannot be bound and runs only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LorraraLogger.log(getApplicationContext(), "NetworkTestingJobService", "onBind");
        return null;
    }

    /**
     * Creates the worker thread and handler; the system always calls onCreate before
     * onStartCommand, which queues on handler without a null check.
     */
    @Override
    public void onCreate() {

        LorraraLogger.log(getApplicationContext(), "NetworkTestingJobService", "onCreate");
        super.onCreate();
        HandlerThread thread = new HandlerThread("NetworkTestingJobService", Process.THREAD_PRIORITY_DEFAULT);
        thread.setUncaughtExceptionHandler(new ModuleExceptionHandler(getApplicationContext()));
        thread.start();

        looper = thread.getLooper();
        handler = new NetworkTestingJobServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        LorraraLogger.log(getApplicationContext(), "NetworkTestingJobService", "onDestroy");

        if (screenReceiver != null) {
			this.unregisterReceiver(screenReceiver);
		}

        // Removing by code drops only messages still waiting; a process already started on the
        // thread is not interrupted. quit then discards anything left, and messages sent
        // afterwards are dropped.
        handler.removeMessages(MSG_ALARM_START);
        handler.removeMessages(MSG_ALARMONCE_START);
        handler.removeMessages(MSG_ALARMONCE_START);
        handler.removeMessages(MSG_ALARM_START);

        handler.removeMessages(MSG_LIFELOG_ALARM_START);
        handler.removeMessages(MSG_REGULAR_ALARM_START);
        handler.removeMessages(5000);
        handler.removeMessages(MSG_NORMAL_DOWNLOAD_START);
        handler.removeMessages(MSG_NORMAL_UPLOAD_START);

        handler.removeMessages(MSG_FIRST_DOWNLOAD_START);
        handler.removeMessages(MSG_FIRST_UPLOAD_START);
        handler.removeMessages(MSG_SECOND_DOWNLOAD_START);
        handler.removeMessages(MSG_SECOND_UPLOAD_START);

        handler.removeMessages(MSG_EXTRA_DOWNLOAD_START);
        handler.removeMessages(MSG_EXTRA_UPLOAD_START);
        looper.quit();

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent queues nothing.
        if (intent != null) {
            String action = intent.getAction();
            LorraraLogger.log(getApplicationContext(), "NetworkTestingJobService", "onStartCommand action:" + action);

            // Lifelog
            if ("ACTION_NOTIFICATION_LIFELOG_STAY_ALARM".equals(action)) {
                handler.sendEmptyMessage(MSG_REGULAR_ALARM_START);
            }
            // Speedlog
            else {
                if (MultiRunChecker.isMultiRunAllowed(getApplicationContext())) {
                    if ("ACTION_NOTIFICATION_ALARM_BACKGROUND".equals(action)) {
                        handler.sendEmptyMessage(MSG_ALARM_START);
                    }
                    if ("ACTION_NOTIFICATION_ALARM_AT_ONCE".equals(action)) {
                        handler.sendEmptyMessage(MSG_ALARMONCE_START);
                    }
                    if ("ACTION_NOTIFICATION_ALARM_DOWNLOAD".equals(action)) {
                        // getExtras must be non-null for the download and upload actions; a
                        // missing log type reads as 0 and selects the normal run. Example: log
                        // type 35 queues MSG_EXTRA_DOWNLOAD_START.
                        int logType = intent.getExtras().getInt("INTENT_EXTRA_LOG_TYPE", 0);
                        if (logType == 37) {
                            handler.sendEmptyMessage(MSG_FIRST_DOWNLOAD_START);
                        }
                        else if (logType == 33) {
                            handler.sendEmptyMessage(MSG_SECOND_DOWNLOAD_START);
                        }
                        else if (logType == 35) {
                            handler.sendEmptyMessage(MSG_EXTRA_DOWNLOAD_START);
                        }
                        else {
                            handler.sendEmptyMessage(MSG_NORMAL_DOWNLOAD_START);
                        }
                    }
                    if ("ACTION_NOTIFICATION_ALARM_UPLOAD".equals(action)) {
                        int logType = intent.getExtras().getInt("INTENT_EXTRA_LOG_TYPE", 0);
                        if (logType == 38) {
                            handler.sendEmptyMessage(MSG_FIRST_UPLOAD_START);
                        }
                        else if (logType == 34) {
                            handler.sendEmptyMessage(MSG_SECOND_UPLOAD_START);
                        }
                        else if (logType == 36) {
                            handler.sendEmptyMessage(MSG_EXTRA_UPLOAD_START);
                        }
                        else {
                            handler.sendEmptyMessage(MSG_NORMAL_UPLOAD_START);
                        }
                    }

                    // Lifelog Sample Collection.
                    if ("ACTION_NOTIFICATION_LIFELOG_ACTIVITY_ALARM".equals(action)) {
                        handler.sendEmptyMessage(MSG_LIFELOG_ALARM_START);
                        Bundle bundle = intent.getExtras();
                        ActivityState activityState = ActivityState.getInstance();
                        activityState.updateFromResult(getApplicationContext(), (ActivityRecognitionResult) bundle.get("ACTION_NOTIFICATION_LIFELOG_ACTIVITY_ALARM"));
                    }
                }
            }
        }

        // If the process is killed, the service is not recreated until another start intent
        // arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * サービスハンドラ
     */
    final class NetworkTestingJobServiceHandler extends Handler {

        public NetworkTestingJobServiceHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Starts one process per message with no job callback and no MultiRunChecker check, since
         * onStartCommand already filters every action except the lifelog stay alarm.
         */
        @Override
        public final void handleMessage(Message msg)
        {
            switch (msg.what) {

                // 通信ログ
                case MSG_ALARMONCE_START: {
                    // The foreground run passes 19 and 16 and the background run 12 and 20,
                    // unchanged, to startProcess.
                    NetworkTestingProcess process = new NetworkTestingProcess(getApplicationContext());
                    process.startProcess("ACTION_NOTIFICATION_ALARM_FOREGROUND", 19, 16);
                    break;
                }
                case MSG_ALARM_START: {
                    NetworkTestingProcess process = new NetworkTestingProcess(getApplicationContext());
                    process.startProcess("ACTION_NOTIFICATION_ALARM_BACKGROUND", 12, 20);
                    break;
                }


                // Lifelog
                case MSG_LIFELOG_ALARM_START: {
                    // Only logs; the activity result was already passed to ActivityState in
                    // onStartCommand.
                    LorraraLogger.log(getApplicationContext(), "NetworkTestingJobService", "LifeLog  Update");
                    break;
                }

                case MSG_REGULAR_ALARM_START: {
                    LifeLogProcess process = new LifeLogProcess(getApplicationContext());
                    process.startProcess("ACTION_NOTIFICATION_LIFELOG_STAY_ALARM", 0, 0);
                    break;
                }

                // Speedlog
                case MSG_NORMAL_DOWNLOAD_START: {
                    // The boolean passed to SpeedLogProcess is true for normal, first and second
                    // runs and false only for the two extra runs; log types go 31, 37, 33, 35 for
                    // downloads and 32, 38, 34, 36 for uploads.
                    SpeedLogProcess downloadProcess = new SpeedLogProcess(getApplicationContext(), true);
                    downloadProcess.startProcess("ACTION_NOTIFICATION_ALARM_DOWNLOAD", 31, 0);
                    break;
                }

                case MSG_NORMAL_UPLOAD_START: {
                    SpeedLogProcess uploadProcess = new SpeedLogProcess(getApplicationContext(), true);
                    uploadProcess.startProcess("ACTION_NOTIFICATION_ALARM_UPLOAD", 32, 0);
                    break;
                }


                case MSG_FIRST_DOWNLOAD_START: {
                    SpeedLogProcess downloadProcess = new SpeedLogProcess(getApplicationContext(), true);
                    downloadProcess.startProcess("ACTION_NOTIFICATION_ALARM_DOWNLOAD", 37, 0);
                    break;
                }

                case MSG_FIRST_UPLOAD_START: {
                    SpeedLogProcess uploadProcess = new SpeedLogProcess(getApplicationContext(), true);
                    uploadProcess.startProcess("ACTION_NOTIFICATION_ALARM_UPLOAD", 38, 0);
                    break;
                }

                case MSG_SECOND_DOWNLOAD_START: {
                    SpeedLogProcess downloadProcess = new SpeedLogProcess(getApplicationContext(), true);
                    downloadProcess.startProcess("ACTION_NOTIFICATION_ALARM_DOWNLOAD", 33, 0);
                    break;
                }

                case MSG_SECOND_UPLOAD_START: {
                    SpeedLogProcess uploadProcess = new SpeedLogProcess(getApplicationContext(), true);
                    uploadProcess.startProcess("ACTION_NOTIFICATION_ALARM_UPLOAD", 34, 0);
                    break;
                }

                case MSG_EXTRA_DOWNLOAD_START: {
                    SpeedLogProcess downloadProcess = new SpeedLogProcess(getApplicationContext(), false);
                    downloadProcess.startProcess("ACTION_NOTIFICATION_ALARM_DOWNLOAD", 35, 0);
                    break;
                }

                case MSG_EXTRA_UPLOAD_START: {
                    SpeedLogProcess uploadProcess = new SpeedLogProcess(getApplicationContext(), false);
                    uploadProcess.startProcess("ACTION_NOTIFICATION_ALARM_UPLOAD", 36, 0);
                    break;
                }

                // Unknown codes go to Handler's default handleMessage, which does nothing.
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }


    /**
     * Message codes with the same values as in NetworkTestingJobScheduleService; onStartCommand
     * queues each of them and onDestroy removes each.
     */
    private final static int MSG_ALARMONCE_START = 1000;
    private final static int MSG_ALARM_START = 2000;
    private final static int MSG_LIFELOG_ALARM_START = 3000;
    private final static int MSG_REGULAR_ALARM_START = 4000;
    private final static int MSG_NORMAL_DOWNLOAD_START = 6000;
    private final static int MSG_NORMAL_UPLOAD_START = 7000;

    private final static int MSG_FIRST_DOWNLOAD_START = 8000;
    private final static int MSG_FIRST_UPLOAD_START = 9000;

    private final static int MSG_SECOND_DOWNLOAD_START = 10000;
    private final static int MSG_SECOND_UPLOAD_START = 11000;

    private final static int MSG_EXTRA_DOWNLOAD_START = 12000;
    private final static int MSG_EXTRA_UPLOAD_START = 13000;

    /**
     * Created in onCreate and used by onStartCommand and onDestroy.
     */
    private NetworkTestingJobServiceHandler handler;
}
