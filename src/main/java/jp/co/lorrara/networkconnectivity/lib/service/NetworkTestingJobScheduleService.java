/*
 * Runs network-testing, lifelog and speed-log work as JobScheduler jobs. The static schedule
 * methods store an action string and two log-type integers in the job extras; onStartJob reads
 * them back, picks a message code and posts the JobParameters to a handler on a background
 * HandlerThread built in onCreate. The handler starts a NetworkTestingProcess, LifeLogProcess or
 * SpeedLogProcess for that code and gives it this service as the JobCallback, with the same
 * JobParameters that finishJob needs to end the job. onStartJob sets callback, so it must run
 * before the handler reads it; onDestroy drops queued messages and quits the looper.
 */
package jp.co.lorrara.networkconnectivity.lib.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.text.TextUtils;

import jp.co.lorrara.networkconnectivity.lib.task.LifeLogProcess;
import jp.co.lorrara.networkconnectivity.lib.task.NetworkTestingProcess;
import jp.co.lorrara.networkconnectivity.lib.task.SpeedLogProcess;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;
import jp.co.lorrara.networkconnectivity.lib.util.CommonUtils;
import jp.co.lorrara.networkconnectivity.lib.util.ModuleExceptionHandler;
import jp.co.lorrara.networkconnectivity.lib.util.MultiRunChecker;

/**
 * サービス
 */

/**
 * For JOB
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkTestingJobScheduleService extends JobService implements JobCallback {

    /**
     * Rebuilt on every schedule call and used only to point the JobInfo at this service; being
     * static, it is shared by both schedule methods.
     */
    private static ComponentName serviceComponent = null;

    /**
     * Handler message codes, one per kind of work. onStartJob chooses one from the job's action
     * and log type, the handler switches on it, and onDestroy removes each from the queue.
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
     * Looper of the HandlerThread started in onCreate; running the processes on it keeps their
     * work off the main thread, and onDestroy quits it.
     */
    private Looper looper;
    private NetworkTestingJobScheduleHandler handler;

    /**
     * Null until the first onStartJob, which always assigns it before posting any message, so the
     * handler finds it set.
     */
    JobCallback callback = null;

    /**
     * Wraps the code and the JobParameters in a pooled Message and queues it on the background
     * handler. obj carries the parameters so the handler can pass them on to the process or to
     * finishJob. handler is created in onCreate, so this only works after it.
     */
    private void postJob(int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * For JOB
     * 全てのアラームを停止させます。
     *
     * @param context コンテキスト
     */
    public static void cancelAll(Context context) {
        // JobScheduler.cancelAll removes every job this app has scheduled, periodic and one-time
        // alike, whatever its id.
        LorraraLogger.log(context, "NetworkTestingJobService", "cancelAll");

        JobScheduler tm =
                (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        tm.cancelAll();
    }

    /**
     * Schedules the periodic job under the fixed id 1, so a later call replaces the earlier
     * periodic job instead of adding another. The extras are what onStartJob reads to choose the
     * message.
     */
    public static void scheduleRepeatingJob(Context context, long interval, String actionType, int logType, int secondLogType) {

        JobScheduler jobScheduler =
                (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        serviceComponent = new ComponentName(context, NetworkTestingJobScheduleService.class);

        JobInfo.Builder builder = new JobInfo.Builder(1, serviceComponent);

        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("ACTION_TYPE_KEY", actionType);
        bundle.putInt("INTENT_EXTRA_LOG_TYPE", logType);

        bundle.putInt("INTENT_EXTRA_SECOND_LOG_TYPE", secondLogType);

        builder.setExtras(bundle);

        // interval is in milliseconds; JobScheduler may hold periodic jobs to a minimum period of
        // its own, so the real spacing can be longer.
        builder.setPeriodic(interval);
        LorraraLogger.log(context, "NetworkTestingJobService", "JobSchedule Setting:" + String.valueOf(interval));

        // No network or charging requirement, so the period alone decides when the job becomes
        // eligible.
        int networkType = JobInfo.NETWORK_TYPE_NONE;

        // Persisting keeps the job across reboots; JobScheduler requires the
        // RECEIVE_BOOT_COMPLETED permission for this and rejects the job without it.
        builder.setPersisted(true);
        builder.setRequiredNetworkType(networkType);
        builder.setRequiresCharging(false);

        jobScheduler.schedule(builder.build());
    }

    /**
     * Schedules a single run under the caller's jobId. Reusing an id replaces the pending job with
     * that id, so jobId 1 would replace the periodic job, and cancelJobs reaches this job only
     * when jobId is 3. The job is not persisted, so a pending run is dropped on reboot.
     */
    public static void scheduleOneTimeJob(Context context, String actionType, int logType, int secondLogType, int jobId) {
        JobScheduler jobScheduler =
                (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        serviceComponent = new ComponentName(context, NetworkTestingJobScheduleService.class);

        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceComponent);
        // The 5000 ms override deadline makes the job run within about five seconds even if its
        // constraints are not met; the 2000 ms linear backoff applies only when the job asks to be
        // rescheduled.
        builder.setBackoffCriteria(2000, JobInfo.BACKOFF_POLICY_LINEAR);
        builder.setOverrideDeadline(5000);

        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("ACTION_TYPE_KEY", actionType);
        bundle.putInt("INTENT_EXTRA_LOG_TYPE", logType);
        bundle.putInt("INTENT_EXTRA_SECOND_LOG_TYPE", secondLogType);

        builder.setExtras(bundle);

        int networkType = JobInfo.NETWORK_TYPE_NONE;

        builder.setRequiredNetworkType(networkType);
        builder.setRequiresCharging(false);

        jobScheduler.schedule(builder.build());
        LorraraLogger.log(context, "NetworkTestingJobService", "JobSchedule OneTime Setting:");
    }

    /**
     * For JOB
     * ID 3 のジョブを停止させます。
     *
     * @param context コンテキスト
     */
    public static void cancelJobs(Context context) {
        // Cancels only the job with id 3; the periodic job with id 1 and one-time jobs under other
        // ids stay scheduled.
        LorraraLogger.log(context, "NetworkTestingJobService", "cancelJobs");

        JobScheduler tm =
                (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        tm.cancel(3);
    }

    /**
     * JobCallback entry that ends a job. obj must be the JobParameters posted by onStartJob; false
     * tells JobScheduler not to reschedule it. A null obj is ignored, and any other type throws
     * ClassCastException.
     */
    @Override
    public final void finishJob(Object obj) {
        if (obj != null) {
            LorraraLogger.log(getApplicationContext(), "NetworkTestingJobService", "jobFinished");
            JobParameters jobParameters = (JobParameters) obj;
            jobFinished(jobParameters, false);
        }
    }

    /**
     * Builds the worker thread before any job can be posted. The uncaught-exception handler is set
     * before start so it also covers exceptions thrown by processes running on the thread.
     */
    @Override
    public void onCreate() {
        LorraraLogger.log(getApplicationContext(), "NetworkTestingJobService", "onCreate");
        super.onCreate();
        HandlerThread thread = new HandlerThread("NetworkTestingJobService", 5);
        thread.setUncaughtExceptionHandler(new ModuleExceptionHandler(getApplicationContext()));
        thread.start();

        // getLooper waits until the started thread has prepared its looper, so handler is usable
        // as soon as onCreate returns.
        looper = thread.getLooper();
        handler = new NetworkTestingJobScheduleHandler(looper);
    }

    /**
     * Drops messages that are still queued and ends the handler thread. A process that has already
     * started is not interrupted.
     */
    @Override
    public void onDestroy() {
        LorraraLogger.log(getApplicationContext(), "NetworkTestingJobService", "onDestroy");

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
        // Quitting discards anything still queued and ends the thread once the current
        // handleMessage returns; messages sent afterwards are dropped.
        looper.quit();

        super.onDestroy();
    }

    /**
     * JobScheduler drives this service through onStartJob; a plain startService call does no work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    /**
     * サービスハンドラ
     */
    final class NetworkTestingJobScheduleHandler extends Handler {

        /**
         * Runs on the background looper and turns each message code into one process run, passing
         * on the callback and the job's parameters.
         */
        public NetworkTestingJobScheduleHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            LorraraLogger.log(getApplicationContext(), "NetworkTestingJobService", "ServiceHandler:ISMainThread:"+String.valueOf(CommonUtils.isMainThread()));
            // When MultiRunChecker refuses, the job is ended at once through the callback without
            // starting any process, so JobScheduler is not left waiting on it.
            if (!MultiRunChecker.isMultiRunAllowed(getApplicationContext())) {
                callback.finishJob(msg.obj);
                return;
            }

            switch (msg.what) {

                // 通信ログ
                case MSG_ALARMONCE_START: {
                    // (byte) 0 and the two trailing integers are fixed per case and passed
                    // unchanged; an at-once job starts a foreground run with 19 and 16, a
                    // background job a background run with 12 and 20.
                    NetworkTestingProcess process = new NetworkTestingProcess(getApplicationContext(), (byte) 0);
                    process.setJobCallback(callback, msg.obj);
                    process.startProcess("ACTION_NOTIFICATION_ALARM_FOREGROUND", 19, 16);

                    break;
                }
                case MSG_ALARM_START: {
                    NetworkTestingProcess process = new NetworkTestingProcess(getApplicationContext(), (byte) 0);
                    process.setJobCallback(callback, msg.obj);
                    process.startProcess("ACTION_NOTIFICATION_ALARM_BACKGROUND", 12, 20);
                    break;
                }


                // Lifelog
                case MSG_LIFELOG_ALARM_START: {
                    // Only writes a log entry; no process is started for this code.
                    LorraraLogger.log(getApplicationContext(), "NetworkTestingJobService", "LifeLog  Update");
                    break;
                }
                case MSG_REGULAR_ALARM_START: {
                    LifeLogProcess process = new LifeLogProcess(getApplicationContext(), (byte) 0);
                    process.setJobCallback(callback, msg.obj);
                    process.startProcess("ACTION_NOTIFICATION_LIFELOG_STAY_ALARM", 0, 0);
                    break;
                }

                // Speedlog
                case MSG_NORMAL_DOWNLOAD_START: {

                    // The speed-log cases differ only in action and log type: downloads pass 31,
                    // 37, 33 and 35 and uploads 32, 38, 34 and 36 for normal, first, second and
                    // extra, the same values onStartJob tested to pick the case.
                    SpeedLogProcess downloadProcess = new SpeedLogProcess(getApplicationContext());
                    downloadProcess.setJobCallback(callback, msg.obj);
                    downloadProcess.startProcess("ACTION_NOTIFICATION_ALARM_DOWNLOAD", 31, 0);
                    break;
                }
                case MSG_NORMAL_UPLOAD_START: {
                    SpeedLogProcess uploadProcess = new SpeedLogProcess(getApplicationContext());
                    uploadProcess.setJobCallback(callback, msg.obj);
                    uploadProcess.startProcess("ACTION_NOTIFICATION_ALARM_UPLOAD", 32, 0);
                    break;
                }

                // First
                case MSG_FIRST_DOWNLOAD_START: {
                    SpeedLogProcess downloadProcess = new SpeedLogProcess(getApplicationContext());
                    downloadProcess.setJobCallback(callback, msg.obj);
                    downloadProcess.startProcess("ACTION_NOTIFICATION_ALARM_DOWNLOAD", 37, 0);
                    break;
                }

                // First
                case MSG_FIRST_UPLOAD_START: {
                    SpeedLogProcess uploadProcess = new SpeedLogProcess(getApplicationContext());
                    uploadProcess.setJobCallback(callback, msg.obj);
                    uploadProcess.startProcess("ACTION_NOTIFICATION_ALARM_UPLOAD", 38, 0);
                    break;
                }

                // Second
                case MSG_SECOND_DOWNLOAD_START: {
                    SpeedLogProcess downloadProcess = new SpeedLogProcess(getApplicationContext());
                    downloadProcess.setJobCallback(callback, msg.obj);
                    downloadProcess.startProcess("ACTION_NOTIFICATION_ALARM_DOWNLOAD", 33, 0);
                    break;
                }

                // Second
                case MSG_SECOND_UPLOAD_START: {
                    SpeedLogProcess uploadProcess = new SpeedLogProcess(getApplicationContext());
                    uploadProcess.setJobCallback(callback, msg.obj);
                    uploadProcess.startProcess("ACTION_NOTIFICATION_ALARM_UPLOAD", 34, 0);
                    break;
                }

                // Extra
                case MSG_EXTRA_DOWNLOAD_START: {
                    SpeedLogProcess downloadProcess = new SpeedLogProcess(getApplicationContext());
                    downloadProcess.setJobCallback(callback, msg.obj);
                    downloadProcess.startProcess("ACTION_NOTIFICATION_ALARM_DOWNLOAD", 35, 0);
                    break;
                }

                // Extra
                case MSG_EXTRA_UPLOAD_START: {
                    SpeedLogProcess uploadProcess = new SpeedLogProcess(getApplicationContext());
                    uploadProcess.setJobCallback(callback, msg.obj);
                    uploadProcess.startProcess("ACTION_NOTIFICATION_ALARM_UPLOAD", 36, 0);
                    break;
                }


                // Any other code goes to Handler's default handleMessage, which does nothing.
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Stores this service as the callback, then maps the action extra to a message code. Downloads
     * and uploads are split further by INTENT_EXTRA_LOG_TYPE: a download with log type 33 posts
     * MSG_SECOND_DOWNLOAD_START, and any value but 37, 33 or 35, including a missing one read as
     * 0, falls to the normal download. Returning true tells JobScheduler the work continues on
     * another thread and the job stays active until jobFinished is called.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        callback = this;

        LorraraLogger.log(getApplicationContext(), "NetworkTestingJobService", "onStartJob:ISMainThread:"+String.valueOf(CommonUtils.isMainThread()));
        PersistableBundle bundle = jobParameters.getExtras();
        String action = bundle.getString("ACTION_TYPE_KEY");
        // With an empty or missing action no message is posted.
        if (!TextUtils.isEmpty(action)) {
            LorraraLogger.log(getApplicationContext(), "NetworkTestingJobService", "onStartJob:" + action);

            if ("ACTION_NOTIFICATION_LIFELOG_STAY_ALARM".equals(action)) {
                postJob(MSG_REGULAR_ALARM_START, jobParameters);
            }
            else {
                // These checks are separate ifs, but the action strings all differ, so at most one
                // posts a message.
                if ("ACTION_NOTIFICATION_ALARM_BACKGROUND".equals(action)) {
                    postJob(MSG_ALARM_START, jobParameters);
                }

                if ("ACTION_NOTIFICATION_ALARM_AT_ONCE".equals(action)) {
                    postJob(MSG_ALARMONCE_START, jobParameters);
                }

                if ("ACTION_NOTIFICATION_ALARM_DOWNLOAD".equals(action)) {
                    int logType = jobParameters.getExtras().getInt("INTENT_EXTRA_LOG_TYPE", 0);
                    if (logType == 37) {
                        postJob(MSG_FIRST_DOWNLOAD_START, jobParameters);
                    }
                    else if (logType == 33) {
                        postJob(MSG_SECOND_DOWNLOAD_START, jobParameters);
                    }
                    else if (logType == 35) {
                        postJob(MSG_EXTRA_DOWNLOAD_START, jobParameters);
                    }
                    else {
                        postJob(MSG_NORMAL_DOWNLOAD_START, jobParameters);
                    }
                }

                if ("ACTION_NOTIFICATION_ALARM_UPLOAD".equals(action)) {
                    int uploadlogType = jobParameters.getExtras().getInt("INTENT_EXTRA_LOG_TYPE", 0);
                    if (uploadlogType == 38) {
                        postJob(MSG_FIRST_UPLOAD_START, jobParameters);
                    }
                    else if (uploadlogType == 34) {
                        postJob(MSG_SECOND_UPLOAD_START, jobParameters);
                    }
                    else if (uploadlogType == 36) {
                        postJob(MSG_EXTRA_UPLOAD_START, jobParameters);
                    }
                    else {
                        postJob(MSG_NORMAL_UPLOAD_START, jobParameters);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Called when the system stops the job early; the job is marked finished and false asks
     * JobScheduler not to retry it. A process already running on the handler thread keeps going.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        LorraraLogger.log(getApplicationContext(), "NetworkTestingJobService", "onStopJob");
        jobFinished(jobParameters, false);
        return false;
    }
}
