package jp.co.lorrara.networkconnectivity.lib.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jp.co.lorrara.networkconnectivity.lib.upload.AuthenticationChecker;
import jp.co.lorrara.networkconnectivity.lib.service.JobCallback;
import jp.co.lorrara.networkconnectivity.lib.util.ActionLogWriter;
import jp.co.lorrara.networkconnectivity.lib.util.ActivityState;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;
import jp.co.lorrara.networkconnectivity.lib.util.AlarmTaskHolder;
import jp.co.lorrara.networkconnectivity.lib.util.CommonUtils;
import jp.co.lorrara.networkconnectivity.lib.util.NetworkSnapshot;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceHelper;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;
import jp.co.lorrara.networkconnectivity.lib.util.SignalStrengthResolver;
import jp.co.lorrara.networkconnectivity.lib.util.WakeLockUtil;
import jp.co.lorrara.networkconnectivity.lib.db.ActionLogDao;
import jp.co.lorrara.networkconnectivity.lib.db.DatabaseHelper;
import jp.co.lorrara.networkconnectivity.lib.db.LastKnownLocationDao;
import jp.co.lorrara.networkconnectivity.lib.db.dto.LastKnownLocation;
import jp.co.lorrara.networkconnectivity.lib.db.dto.LastKnownLocationConverter;

/**
 * 設定に応じた時間間隔で、コンテキストに応じた間隔でネットワークの通信品質を測定するクラス。
 */
public abstract class AbstractNetworkTestingProcess {

    Context context;
    private static final Integer[] excludeHours = new Integer[] { 1, 2, 3, 4 };
    private String action;
    private boolean sendStatusEnabled = true;
    SignalStrengthResolver signalStrengthResolver;
    private JobCallback serviceCallback;
    private Object callbackData;

    String logTag = "TestingProcessAbstract";

    public AbstractNetworkTestingProcess(Context ctx, String tagname, boolean status) {
        context = ctx;
        sendStatusEnabled =status;
        logTag = tagname;
    }

    /**
     * Every exit path ends in reset(), so the job callback fires and the phone-state listener and
     * wake lock are let go whether the run measures or is skipped.
     */
    public final void startProcess(String action, int firstLogType, int secondLogType) {

        LorraraLogger.log(context, logTag,"doTesting Start:"+action);
        this.action = action;

        int logType = firstLogType;
        int secLogType = secondLogType;

        if("ACTION_NOTIFICATION_ALARM_BACKGROUND".equals(action)) {
            GregorianCalendar info = null;
            PreferenceHelper preferenceHelper = new PreferenceHelper(context);
            long log_interval = preferenceHelper.getLong("pref_key_log_runing_time");

            if(log_interval!=0) {

                info = new GregorianCalendar();
                long now_time = info.getTimeInMillis();
                // A background alarm within 15 s of the previous accepted one is treated as a
                // duplicate. Math.abs also rejects a stored time up to 15 s in the future. The
                // timestamp is written only when the run is not skipped, so skipped alarms never
                // extend the window.
                if (Math.abs(now_time-log_interval) < 15000) {
                    reset();
                    LorraraLogger.log(context, logTag,"INTENT_ContinueBackgroundLogs_skipped");
                    return;
                }
            }
            PreferenceHelper preferenceHelper2 = new PreferenceHelper(context);
            preferenceHelper2.putLong("pref_key_log_runing_time",new GregorianCalendar().getTimeInMillis());
        }

        if ( "ACTION_NOTIFICATION_ALARM_FOREGROUND".equals(action) ) {
            GregorianCalendar info = null;
            PreferenceHelper preferenceHelper = new PreferenceHelper(context);
            long fore_log_interval = preferenceHelper.getLong("pref_key_foreground_log_runing_time");

            if(fore_log_interval!=0) {

                info = new GregorianCalendar();
                long fore_now_time = info.getTimeInMillis();
                LorraraLogger.log(context, logTag,"INTENT_ContinueForeLogs_skipped:"+String.valueOf(fore_now_time)+":"+String.valueOf(fore_log_interval));
                // Same duplicate guard for foreground alarms, with a 10 s window and its own
                // preference key.
                if (Math.abs(fore_now_time-fore_log_interval) < 10000) {
                    reset();
                    LorraraLogger.log(context, logTag,"INTENT_ContinueForeLogs_skipped");
                    return;
                }
            }
            PreferenceHelper preferenceHelper2 = new PreferenceHelper(context);
            preferenceHelper2.putLong("pref_key_foreground_log_runing_time",new GregorianCalendar().getTimeInMillis());
        }

        PreferenceHelper preferenceHelper = new PreferenceHelper(context);

        // Defaults to on. HOUR_OF_DAY runs 0–23, so with hours 1–4 listed, any run from 01:00 to
        // 04:59 local time is skipped.
        boolean is_nighttime_on = preferenceHelper.getBoolean("pref_log_exclude_hours_flag", true);

        if (is_nighttime_on) {
            Calendar cal = Calendar.getInstance();
            Integer hour = cal.get(Calendar.HOUR_OF_DAY);  // 時(24時間表記)
            if (Arrays.asList(excludeHours).contains(hour)) {
                reset();
                LorraraLogger.log(context, logTag,"INTENT_skip_Night_PERIOD");
                return;
            }
        }


        if (sendStatusEnabled) {
            WakeLockUtil.acquireWakeLock(context, getNotificationKey(action));
        }
        boolean term_tally_flag = false; // 期限切れ集計フラグ
        long timeLimit = PreferenceManager.getDefaultSharedPreferences(context).getLong("pref_key_switch_expire", 0);
        // A stored value of 0 (never set) or an expired value starts a new day. The expiry is set
        // to the end of the current day, so the authentication check below runs at most once per
        // calendar day. For example, a run at 10:00 stores about 23:59:59 today, and the next
        // check happens on the first run after midnight.
        if (0 == timeLimit || timeLimit < System.currentTimeMillis()) {
            // 当日の終わりを次の期限とする
            Calendar expire = new GregorianCalendar();
            expire.set(Calendar.HOUR_OF_DAY, 23);
            expire.set(Calendar.MINUTE, 59);
            expire.set(Calendar.SECOND, 59);
            expire.set(Calendar.MILLISECOND, 59);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("pref_key_switch_expire",
                    expire.getTimeInMillis())
                    .commit();
            term_tally_flag = true;
        }

        if (term_tally_flag) {
            AuthenticationChecker hasAuthentication =
                    new AuthenticationChecker(context);
            Boolean authentication_flag = hasAuthentication.isBlocked();

            // The blocked result is stored through setLogServerSendOnOff. Later runs on the same
            // day take the else branch and decide from the stored flags without checking again.
            if (authentication_flag) {
                reset();
                LorraraLogger.log(context, logTag,"INTENT_SEREVER_LOGGING_STOP");
                PreferenceUtil.setLogServerSendOnOff(context, true);
                return;
            } else {
                PreferenceUtil.setLogServerSendOnOff(context, false);
            }
        } else {
            Boolean log_server_onoff = new PreferenceHelper(context).getBoolean("pref_key_log_server_send_onoff", false);


            Boolean log_server_update_onoff = new PreferenceHelper(context).getBoolean("pref_key_log_server_update_onoff", false);

            // Either flag being set stops measurement until the daily expiry triggers a new
            // authentication check.
            if(log_server_onoff||log_server_update_onoff) {
                reset();
                LorraraLogger.log(context, logTag, "INTENT_LOGGING_CONTROL:" + "LOG STOP");
                return;
            }else {
                LorraraLogger.log(context, logTag, "INTENT_LOGGING_CONTROL:" + "LOG CONTINUE");
            }
        }

        // Bound before the Wi-Fi check because the connection type is read through this resolver.
        // reset() unbinds it on every later exit.
        signalStrengthResolver = new SignalStrengthResolver(context);
        signalStrengthResolver.bindSignalStrength();

        // Wi-Fiトレースが無効ならWi-Fi接続中は測定しない
        PreferenceHelper preferenceHelper_wtrace = new PreferenceHelper(context);
        Boolean wifitraceFlag = preferenceHelper_wtrace.getBoolean("pref_key_log_wifitrace_log_onoff", true);
        if(!wifitraceFlag) {
            int networkid = signalStrengthResolver.getCdmaNetworkId();
            int connectionType = signalStrengthResolver.getConnectionType(networkid);

            if (ConnectivityManager.TYPE_WIFI == connectionType) {
                reset();
                LorraraLogger.log(context, logTag,"INTENT_WifiTraceLogs_skipped");
                return;
            }
        }

        if (!isTestable(action)) {
            // skip
            reset();
        } else{

            // Stay alarms ignore the log types passed in and take them from the subclass. The
            // array must hold at least two entries.
            if (action.equals("ACTION_NOTIFICATION_LIFELOG_STAY_ALARM")) {
                int[] logTypeCode = getLogTypeCodes();
                logType = logTypeCode[0];
                secLogType = logTypeCode[1];

            }

            if ("ACTION_NOTIFICATION_ALARM_BACKGROUND".equals(action)
                    || "ACTION_NOTIFICATION_ALARM_AT_ONCE".equals(action)
                    || "ACTION_NOTIFICATION_ALARM_FOREGROUND".equals(action)
                    || "ACTION_NOTIFICATION_LIFELOG_STAY_ALARM".equals(action)
                    || "ACTION_NOTIFICATION_ALARM_DOWNLOAD".equals(action)
                    || "ACTION_NOTIFICATION_ALARM_UPLOAD".equals(action)) {

                // Cleared before location and measurement so the activity state written with the
                // log belongs to this run.
                ActivityState.getInstance().reset();

                LorraraLogger.log(context, logTag, String.format("INTENT_EXTRA_LOG_TYPE=%d,INTENT_EXTRA_SECOND_LOG_TYPE=%d", logType, secLogType));
                final int testLogType = logType;
                final int testSecLogType = secLogType;
                CurrentLocationTask locationTask = new CurrentLocationTask(context, new CurrentLocationTask.Listener() {
                    @Override
                    public void onLocationUpdated(AlarmTaskHolder locationLogTaskHolder) {
                        if (locationLogTaskHolder != null) {
                            doNetworkTesting(action, locationLogTaskHolder, testLogType, testSecLogType);
                        }
                    }

                    @Override
                    public void onLocationTimeout() {
                        // タイムアウトした場合
                        LorraraLogger.log(context, logTag, "INTENT_NoGPSINFO");
                        doNetworkTesting(action, null, testLogType, testSecLogType);
                    }
                });
                // In high-precision mode, the best-location wait is tried first and
                // waitForLocation(2, 20) is the fallback. onLocationTimeout is called only when
                // both fail, so the run then continues without a position.
                if (CommonUtils.isHighPrecisionLogEnabled(locationTask.context)){
                    LorraraLogger.log(locationTask.context, "CurrentLocationTask", "INTENT_highPrecious");
                    boolean isGetHighAccuracyLog = locationTask.waitForBestLocation();
                    if (!isGetHighAccuracyLog) {
                        isGetHighAccuracyLog =
                                locationTask.waitForLocation(2, 20);
                    }

                    if (!isGetHighAccuracyLog) {
                        locationTask.listener.onLocationTimeout();
                    }
                    locationTask.reset();
                } else {
                    LorraraLogger.log(locationTask.context, "CurrentLocationTask", "INTENT_nonPrecious");
                    boolean hasLocation =
                            locationTask.waitForLocation(3, 30);

                    if (!hasLocation) {
                        locationTask.listener.onLocationTimeout();
                    }
                    locationTask.reset();
                }

            } else {
                // invalid intent
                reset();
                LorraraLogger.log(context, logTag, "invalid intent action=" + action);
            }
        }
    }

    /**
     * Returning false skips measurement after all the daily and network checks have passed.
     */
    protected abstract boolean isTestable(String action);

    protected abstract int[] getLogTypeCodes();

    protected abstract String getNotificationKey(String action);

    /**
     * A null holder means no position was obtained. Nothing is measured and the run only cleans
     * up. Otherwise the finally block always resets.
     */
    public void doNetworkTesting(String action,AlarmTaskHolder locationLogTaskHolder,int logType,int secLogType) {
        if (locationLogTaskHolder == null) {
            ActivityState.getInstance().reset();

            reset();


        } else {

            try {
                int id = Process.myTid();
                LorraraLogger.log(context, logTag,"Priority before change = " + String.valueOf(id) + ":" + Process.getThreadPriority(id));

                LorraraLogger.log(context,logTag,"doNetworkTesting:ISMainThread:"+String.valueOf(CommonUtils.isMainThread()));

                // タスク実行
                LorraraLogger.log(context, logTag, "NetworkTestingTask start");

                NetworkSnapshot networkSnapshot = new NetworkSnapshot(signalStrengthResolver);
                NetworkTestingTask task = new NetworkTestingTask(context, PreferenceUtil.getDownloadUrl(context));
                NetworkTestResult result;
                // Log type 30 writes an empty NetworkTestResult without running the network test. It
                // also returns below, before any log upload or saving of the last position.
                if (logType == 30) {
                    result = new NetworkTestResult();
                } else {
                    result = task.run();
                }

                ActionLogWriter.writeActionLog(context, signalStrengthResolver, locationLogTaskHolder, result, ActivityState.getInstance(), null, logType, networkSnapshot, true);

                // A non-zero second log type causes a second measurement about 10 s after the
                // first, with a fresh snapshot. An interrupt only shortens the wait.
                if (secLogType != 0) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException ex) {

                    }

                    NetworkSnapshot networkSnapshot2 = new NetworkSnapshot(signalStrengthResolver);

                    NetworkTestingTask task2 = new NetworkTestingTask(context, PreferenceUtil.getDownloadUrl(context));

                    NetworkTestResult result2 = task2.run();

                    ActionLogWriter.writeActionLog(context, signalStrengthResolver, locationLogTaskHolder, result2, ActivityState.getInstance(), null, secLogType, networkSnapshot2, false);
                }


                String listenerKey = PreferenceUtil.getListenerKey(context);
                if (!TextUtils.isEmpty(listenerKey)) {
                    LorraraLogger.log(context, logTag, "Listener:" + listenerKey);
                    try {
                        // The listener class name comes from preferences. An unknown class is
                        // logged and the run continues.
                        Intent intent = new Intent(context, Class.forName(listenerKey));
                        intent.setAction("key_on_network_connectivity_listener_action_next");
                        intent.putExtra("key_on_network_connectivity_listener_result", "FINISH");
                        context.sendBroadcast(intent);
                    } catch (ClassNotFoundException e) {
                        LorraraLogger.logException(context, logTag, "Broad send failed", e);
                    }
                }

                if (logType == 30) {
                    return;
                }

                // This action is not in the accepted list in startProcess, so it reaches here only
                // through a direct call. It still stops before upload and position saving.
                if (action.equals("ACTION_NOTIFICATION_ALARM_BYLOCATION")) {
                    return;
                }
                String trygettable = "ActionLog";
                // Stay alarms count unsent rows in their own table.
                if (action.equals("ACTION_NOTIFICATION_LIFELOG_STAY_ALARM")) {
                    trygettable = "StayActionLog";
                }

                int mTabelUnsent = ActionLogDao.getInstance().countUnsend(context, trygettable);
                int mLogUnsend = PreferenceUtil.getLogUnsendLimit(context);

                // 未送信件数をチェックする
                if (mTabelUnsent >= mLogUnsend) {
                    //  指定された未送信ログ件数を超えていた場合
                    LogSendTask logSendTask = new LogSendTask(context, action);

                    logSendTask.sendLogs();

                    LorraraLogger.log(context, logTag, "NetworkTestingTask end");

                } else {
                    //  指定された未送信ログ件数を超えていなかった場合
                    LorraraLogger.log(context, logTag, "LogsNumber small no send");
                }

                if (locationLogTaskHolder != null) {
                    //region save LastKnownLocation
                    LastKnownLocationDao.getInstance();
                    try {
                        // Delete-then-insert keeps only the newest position in the table. A failed
                        // delete is only logged, and the insert still runs.
                        if (DatabaseHelper.getInstance(context).getWritableDatabase()
                                .delete("LastKnowLocation", null, null) == -1L) {
                            LorraraLogger.log(context, "LastKnownLocationDao", "Error. failed to delete Database.");
                        }
                    } catch (Exception e) {
                        LorraraLogger.logException(context, "LastKnownLocationDao", "deleteAll", e);
                    }
                    LastKnownLocationDao.getInstance();
                    LastKnownLocation dto = new LastKnownLocation();
                    dto.latitude = locationLogTaskHolder.latitude;
                    dto.longitude = locationLogTaskHolder.longitude;
                    dto.altitude = locationLogTaskHolder.altitude;
                    dto.bearing = locationLogTaskHolder.bearing;
                    dto.speed = locationLogTaskHolder.speed;
                    dto.accuracy = locationLogTaskHolder.accuracy;
                    dto.provider = locationLogTaskHolder.provider;
                    dto.time = locationLogTaskHolder.time;
                    dto.logInsertedTime = new Date();
                    ContentValues values = new ContentValues();
                    LastKnownLocationConverter.toContentValues(values, dto);
                    try {
                        if (DatabaseHelper.getInstance(context).getWritableDatabase()
                                .insert("LastKnowLocation", null, values) == -1L) {
                            LorraraLogger.log(context, "LastKnownLocationDao", "Error. failed to insert Database.");
                        }
                    } catch (Exception e) {
                        LorraraLogger.logException(context, "LastKnownLocationDao", "save", e);
                    }
                    //endregion

                }


            } catch (Exception e) {
                LorraraLogger.logException(context, logTag, "NetworkTestingTask", e);

            } finally {
                ActivityState.getInstance().reset();
                reset();
            }
        }
    }

    /**
     * Must be called before startProcess for finishJob to fire. Both the callback and its data must
     * be non-null.
     */
    public final void setJobCallback(JobCallback callback, Object callbackData) {
        serviceCallback = callback;
        this.callbackData = callbackData;
    }

    /**
     * Runs on every exit from startProcess, including before the resolver is bound, which the null
     * check covers. Each call invokes finishJob again.
     */
    public final void reset() {
        if (signalStrengthResolver != null) {
            SignalStrengthResolver resolver = signalStrengthResolver;
            LorraraLogger.log(resolver.context, "SignalStrengthResolver", "unbindSignalStrength");
            if (resolver.phoneStateListener != null && resolver.telephonyManager != null) {
                resolver.telephonyManager.listen(resolver.phoneStateListener, PhoneStateListener.LISTEN_NONE);
                resolver.phoneStateListener = null;
            }
        }
        if (sendStatusEnabled) {
            // Uses the same key and the same sendStatusEnabled condition as the acquire in
            // startProcess.
            WakeLockUtil.releaseWakeLock(context, getNotificationKey(action));

        }
        if (serviceCallback != null && callbackData != null) {
            serviceCallback.finishJob(callbackData);
        }
    }
}
