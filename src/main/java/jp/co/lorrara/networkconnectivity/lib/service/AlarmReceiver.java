/*
 * Schedules the library's logging alarms and turns each received broadcast into network-testing
 * work. Static helpers build intents aimed at this receiver, each with an action and two int
 * extras, the log type and the second log type, and either broadcast them at once or register them
 * with AlarmManager as one-shot alarms. onReceive dispatches on the action. On Lollipop and above
 * it hands work to NetworkTestingJobScheduleService jobs; below that it re-arms the next alarm
 * itself and starts NetworkTestingJobService. scheduleSpeedTask instead runs a repeating
 * in-process task that calls onReceive directly with a download intent.
 */
package jp.co.lorrara.networkconnectivity.lib.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.location.ActivityRecognitionResult;

import java.util.Calendar;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.co.lorrara.networkconnectivity.lib.util.ActivityState;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;
import jp.co.lorrara.networkconnectivity.lib.util.AlarmTaskHolder;
import jp.co.lorrara.networkconnectivity.lib.util.CommonUtils;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceHelper;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;
import jp.co.lorrara.networkconnectivity.lib.util.SignalStrengthResolver;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Read by AlarmLocationThread; this class never assigns it.
     */
    public static AlarmTaskHolder sharedTask = null;
    /**
     * A non-null future means this instance has a repeating speed task registered; a receiver the
     * system creates for a broadcast is a separate object and sees these fields as null.
     */
    private ScheduledFuture<?> _scheduleServicesFuture = null;
    private ScheduledExecutorService _scheduleExecutor = null;
    /**
     * Set by scheduleSpeedTask and onReceive, and read by the scheduled task and by
     * AlarmLocationThread.
     */
    public Context appContext;
    public SignalStrengthResolver connectionState;

    /**
     * Every alarm here is one-shot, so repetition comes only from onReceive re-arming it. From
     * Android M on, setAndAllowWhileIdle lets the alarm fire while the device is idle in Doze;
     * older versions use plain set.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressWarnings(value = "deprecation")
    private static void setAlarm(AlarmManager alarm, long triggerTime, PendingIntent op) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, op);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarm.set(AlarmManager.RTC_WAKEUP, triggerTime, op);
        } else {
            alarm.set(AlarmManager.RTC_WAKEUP, triggerTime, op);
        }
    }

    //バックグランドログのアラームを開始するメソッド
    public static void startBackgroundLogging(Context context) {
        // バックグランドログの予約開始
        setBackgroundAlarm(context, true);
        setStayAlarm(context, true);
    }

    //一回のみアラームを発動させるメソッド
    public static void startAlarmAtOnce(Context pContext, int pLogType){
        startAlarmAtOnceWithType(pContext, pLogType, 0);
    }
    /**
     * The intent is broadcast immediately, not through AlarmManager, so onReceive runs right away
     * with ACTION_NOTIFICATION_ALARM_AT_ONCE. On Lollipop and above it becomes job 2 only while
     * PreferenceUtil.isStartAlarm is true, while below Lollipop the service is started regardless.
     */
    public static void startAlarmAtOnceWithType(Context pContext, int pLogType, int pSecondLogType){
        Intent alarmIntent = new Intent(pContext, AlarmReceiver.class);

        alarmIntent.setAction("ACTION_NOTIFICATION_ALARM_AT_ONCE");

        //タイプ情報をパッケージングする
        alarmIntent.putExtra("INTENT_EXTRA_LOG_TYPE", pLogType);
        alarmIntent.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", pSecondLogType);

        //Alarm機動ログ出力
        LorraraLogger.log(pContext, "AlarmReceiver", "startAlarmAtOnce start");

        // ブロードキャストの送信
        pContext.sendBroadcast(alarmIntent);
    }

    //ネットワーク速度計測
    public static void startSpeedAlarmAtOnce(Context pContext, String pAlarmType){
        // The caller chooses the action and the log type is fixed at 37. On Lollipop and above,
        // onReceive does nothing for an action it does not match, while below Lollipop any action
        // starts the service.
        Intent alarmIntent = new Intent(pContext, AlarmReceiver.class);

        alarmIntent.setAction(pAlarmType);

        //タイプ情報をパッケージングする
        alarmIntent.putExtra("INTENT_EXTRA_LOG_TYPE", 37);
        alarmIntent.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", 0);

        //Alarm機動ログ出力
        LorraraLogger.log(pContext, "AlarmReceiver", "startAlarmSpeedAtOnce start");

        // ブロードキャストの送信
        pContext.sendBroadcast(alarmIntent);


    }

    /**
     * On Lollipop and above all jobs are cancelled; below it both alarms are cancelled and the
     * service is stopped.
     */
    public static void stopTestingService(Context context) {
        if (CommonUtils.isLollipopOrHigher()) {
            NetworkTestingJobScheduleService.cancelAll(context);
        }else{
            setBackgroundAlarm(context, false);
            setStayAlarm(context, false);
            NetworkTestingJobService.stopConnectivityService(context);
        }
    }

    //速度計測アラームの設定
    private static void setSpeedLoggingAlarm(Context context, boolean start) {
        // Arms a single download alarm three minutes from now with log type 31.
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // スピードログ定期
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("ACTION_NOTIFICATION_ALARM_DOWNLOAD");

        intent.putExtra("INTENT_EXTRA_LOG_TYPE", 31);
        intent.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", 0);

        // A PendingIntent is matched by component and action, not by extras, so the intent rebuilt
        // here finds the one already registered: start replaces its time and FLAG_UPDATE_CURRENT
        // refreshes its extras, and stop can cancel it.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // アラームの開始
        Calendar calendar = Calendar.getInstance();

        //3分後に設定
        calendar.add(Calendar.MINUTE, 3);
        // Computed on the stop path too, where it goes unused.
        long triggerAt = calendar.getTimeInMillis();

        if (start) {
            LorraraLogger.log(context, "AlarmReceiver", "startSpeedLogging start");
            setAlarm(am, triggerAt, sender);
        } else {
            LorraraLogger.log(context, "AlarmReceiver", "startSpeedLogging stop");
            am.cancel(sender);
        }
    }

    //速度計測開始
    public static void startSpeedLogging(Context context) {
        // スピードログの予約開始
        setSpeedLoggingAlarm(context, true);
    }

    //バックグランドログアラートのイベント発行
    private static void setBackgroundAlarm(Context context, boolean start) {

        // The first background alarm fires one minute after this call with log types 12 and 20;
        // the PendingIntent is matched by action as in setSpeedLoggingAlarm.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // BG定期通信
        Intent intent = new Intent(context, AlarmReceiver.class);

        intent.setAction("ACTION_NOTIFICATION_ALARM_BACKGROUND");
        intent.putExtra("INTENT_EXTRA_LOG_TYPE", 12);//タイプ情報をパッケージングする
        intent.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", 20);//タイプ情報をパッケージングする

        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // BG定期実行の間隔
        PreferenceUtil.getLogInterval(context);

        // アラームの開始
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 1);
        long triggerAt = calendar.getTimeInMillis();

        if (start) {
            LorraraLogger.log(context, "AlarmReceiver", "startLogging start");
            setAlarm(am, triggerAt, sender);
        } else {
            LorraraLogger.log(context, "AlarmReceiver", "startLogging stop");
            am.cancel(sender);
        }
    }

    /**
     * The stay log's alarm, one log interval from now. Like the background alarm it is one-shot:
     * onReceive re-arms it while logging is on.
     */
    private static void setStayAlarm(Context context, boolean start) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("ACTION_NOTIFICATION_LIFELOG_STAY_ALARM");
        intent.putExtra("INTENT_EXTRA_LOG_TYPE", 0);
        intent.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", 0);

        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        // The interval is in seconds here, matching the multiplication by 1000 in onReceive; an
        // interval of 300 arms the alarm five minutes from now.
        calendar.add(Calendar.SECOND, PreferenceUtil.getLogInterval(context));
        long triggerAt = calendar.getTimeInMillis();

        if (start) {
            LorraraLogger.log(context, "AlarmReceiver", "startStayLogging start");
            setAlarm(am, triggerAt, sender);
        } else {
            LorraraLogger.log(context, "AlarmReceiver", "startStayLogging stop");
            am.cancel(sender);
        }
    }

    //スピードログアラートのキャンセル
    public static void stopSpeedLogging(Context context) {
        // On Lollipop and above the download jobs are cancelled; below it the three-minute
        // download alarm is cancelled.
        if (CommonUtils.isLollipopOrHigher()){
            NetworkTestingJobScheduleService.cancelJobs(context);
        }else {
            setSpeedLoggingAlarm(context, false);
        }
    }

    public final void scheduleSpeedTask(final Context pContext, boolean pIsRegist) {
        // A new executor is made on every call but is kept in _scheduleExecutor only when a task
        // is actually scheduled.
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

        final int SPEED_LOG_INTERVAL = new PreferenceHelper(pContext).getInt("pref_log_speed_interval_key", 600);

        // The preference is in seconds, so the default of 600 becomes 600000 ms between runs.
        final long intervaltime = SPEED_LOG_INTERVAL * 1000;

        // Stored before scheduling because the Runnable reads appContext on the executor thread.
        appContext = pContext;

        //登録済みでなければ一定間隔での登録を行う
        if (pIsRegist) {
            //すでに登録済みなら何もしない
            if (_scheduleServicesFuture != null) {
                LorraraLogger.log(appContext, "AlarmReceiver", "_scheduleServicesFuture is Not NULL");
                return;
            }
            // スケジュール登録処理本体
            LorraraLogger.log(appContext, "AlarmReceiver", String.format("ScheduleTask Start:%d", intervaltime));
            // With an initial delay of 0 the first run happens at once, then once per interval.
            // Each run calls onReceive directly on the executor thread with log type 35. The
            // catches are needed because an exception escaping a fixed-rate task stops all of its
            // later runs.
            _scheduleServicesFuture = executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        LorraraLogger.log(appContext, "AlarmReceiver", String.format("Run ThreadId:%d", Thread.currentThread().getId()));


                        Intent intent = new Intent(appContext, AlarmReceiver.class);
                        intent.setAction("ACTION_NOTIFICATION_ALARM_DOWNLOAD");

                        //タイプ情報をパッケージングする
                        intent.putExtra("INTENT_EXTRA_LOG_TYPE", 35);
                        intent.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", 0);

                        // 受信処理を直接呼び出す
                        onReceive(appContext, intent);



                    } catch (CancellationException ex) {

                        LorraraLogger.logException(appContext, "AlarmReceiver", "ScheduleTaskCancellationException", ex);

                    } catch (Exception ex) {

                        LorraraLogger.logException(appContext, "AlarmReceiver", "ScheduleTaskException", ex);
                    }
                }
            }, 0, intervaltime, TimeUnit.MILLISECONDS);
            // Kept so that unregistering can shut the executor down.
            _scheduleExecutor = executor;

            //登録解除の場合は登録済みのスケジュールを解除する
        } else {
            //登録済み
            if (_scheduleServicesFuture != null && !_scheduleServicesFuture.isCancelled()) {
                LorraraLogger.log(appContext, "AlarmReceiver", String.format("ScheduleTask Stop:%d", intervaltime));
                // false lets a run already in progress finish, and the executor's thread ends after
                // it. Clearing the field allows a later registration.
                _scheduleServicesFuture.cancel(false);
                _scheduleServicesFuture = null;
                _scheduleExecutor.shutdown();
                // ジョブの停止
                NetworkTestingJobService.stopConnectivityService(pContext);
            } else {
                // Reached when this instance has no active registration, including when none was
                // ever made.
                LorraraLogger.log(appContext, "AlarmReceiver", "_scheduleServicesFuture was Cancelled");

            }
        }
    }

    /**
     * The system needs a public no-argument constructor to create a receiver declared in the
     * manifest.
     */
    public AlarmReceiver() {
    }

    /**
     * 各種アラームのコールバッグにより呼ばれる。引数のIntentからネットワーク情報の取得を開始するServiceを呼び出す。
     * @param context コンテキスト
     * @param intent インテント情報
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent is ignored; missing extras read as 0 through the defaults
        // below.
        if(context != null && intent != null) {
            // アクションの取得
            String action = intent.getAction();
            int logType = intent.getExtras().getInt("INTENT_EXTRA_LOG_TYPE", 0);
            int secondLogType = intent.getExtras().getInt("INTENT_EXTRA_SECOND_LOG_TYPE", 0);
            //起動ログ出力

            LorraraLogger.log(context, "AlarmReceiver", "AlarmManager : onReceive:" + action);

            // The application context is stored and reused to start the service below.
            appContext = context.getApplicationContext();

            // アクションに応じて処理を分岐
            if ("ACTION_NOTIFICATION_LIFELOG_ACTIVITY_ALARM".equals(action)) {
                // Activity recognition results are handled at every API level and start no job or
                // service.
                ActivityState.getInstance().updateFromResult(context,
                        ActivityRecognitionResult.extractResult(intent));
            } else if (CommonUtils.isLollipopOrHigher()) {
                // バックグランドログ
                if ("ACTION_NOTIFICATION_ALARM_BACKGROUND".equals(action) && PreferenceUtil.isStartAlarm(context)) {
                    // イベント
                    NetworkTestingJobScheduleService.scheduleRepeatingJob(context, PreferenceUtil.getLogInterval(context) * 1000, action, logType, secondLogType);
                }

                // 滞在ログ
                if ("ACTION_NOTIFICATION_LIFELOG_STAY_ALARM".equals(action) && PreferenceUtil.isStartAlarm(context)) {
                    // The stay alarm is re-armed before the job is queued, so the chain continues
                    // one interval later; the job uses id 4.
                    setStayAlarm(context, true);
                    NetworkTestingJobScheduleService.scheduleOneTimeJob(context, action, logType, secondLogType, 4);
                }

                //スピード計測以外
                if ("ACTION_NOTIFICATION_ALARM_AT_ONCE".equals(action) && PreferenceUtil.isStartAlarm(context)) {
                    // イベント
                    NetworkTestingJobScheduleService.scheduleOneTimeJob(context, action, logType, secondLogType,2);
                }

                // ネットワークログ(①)
                if ("ACTION_NOTIFICATION_ALARM_DOWNLOAD".equals(action)) {
                    PreferenceUtil.isStartSpeedAlarm(context);
                }

                // ネットワークログ(②)
                // Like the service start below Lollipop, every download becomes a one-time job
                // with id 3, the one cancelJobs stops.
                if ("ACTION_NOTIFICATION_ALARM_DOWNLOAD".equals(action)) {
                    NetworkTestingJobScheduleService.scheduleOneTimeJob(context, action, logType, secondLogType, 3);
                }

            } else {
                // バックグランドログ
                if ("ACTION_NOTIFICATION_ALARM_BACKGROUND".equals(action) && PreferenceUtil.isStartAlarm(context)) {
                    // 次のバックグランドログの予定
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    // Rebuilds the same intent as setBackgroundAlarm so that FLAG_UPDATE_CURRENT
                    // reuses that PendingIntent. The next alarm fires one log interval after now,
                    // for example 300 seconds giving currentTime + 300000 ms.
                    Intent backgroundIntent = new Intent(context, AlarmReceiver.class);

                    backgroundIntent
                            .setAction("ACTION_NOTIFICATION_ALARM_BACKGROUND");

                    //アラームタイプ設定
                    backgroundIntent.putExtra("INTENT_EXTRA_LOG_TYPE", 12);
                    backgroundIntent.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", 20);

                    PendingIntent bgSender = PendingIntent.getBroadcast(context, 0,
                            backgroundIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    //アラーム開始時間から起算し間隔分足しその時刻を開始時間とする
                    Calendar calendar = Calendar.getInstance();
                    long currentTime = calendar.getTimeInMillis();//開始アラームの起動現在時刻の取得

                    //間隔に1000をかけてミリ秒にする
                    long nextTime = PreferenceUtil.getLogInterval(context) * 1000;

                    LorraraLogger.log(context, "AlarmReceiver", "NextRunTime" + CommonUtils.formatTimestamp(currentTime + nextTime));

                    setAlarm(am,
                            currentTime + nextTime,
                            bgSender
                    );

                }

                // staylog
                if ("ACTION_NOTIFICATION_LIFELOG_STAY_ALARM".equals(action) && PreferenceUtil.isStartAlarm(context)) {
                    // Below Lollipop the re-armed alarm is the only step specific to stays; the
                    // service start below does the logging.
                    setStayAlarm(context, true);
                }

                // ネットワークログ①
                if ("ACTION_NOTIFICATION_ALARM_DOWNLOAD".equals(action)) {
                    PreferenceUtil.isStartSpeedAlarm(context);
                }

                // Runs for every action that reaches this branch, even when the preference checks
                // above were false, and passes the action and both log types on to the service.
                Intent startIntent = new Intent(appContext, NetworkTestingJobService.class);
                startIntent.setAction(action);
                startIntent.putExtra("INTENT_EXTRA_LOG_TYPE", logType);
                startIntent.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", secondLogType);
                context.startService(startIntent);
            }
        }
    }
}
