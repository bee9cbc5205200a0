/*
 * Holds the latest activity-recognition reading from Google Play services as one shared mutable
 * object. updateFromResult takes the most probable activity from a result, stores its confidence
 * and time, and maps its type to this module's own numeric codes. reset clears the fields and
 * drops the shared instance, so the next getInstance builds a fresh one. The fields are public and
 * stay null until the first usable result.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.content.Context;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.Date;

/**
* ユーザーのアクティビティの状態を保持するシングルトンです。
*/
public final class ActivityState {

    /**
     * シングルトンインスタンス
     */
    private static ActivityState instance = null;

    /**
     * アクティビティの種類
     * {@link DetectedActivity}
     */
    public Integer activityType = null;

    /**
     * アクティビティの信頼度
     * {@link DetectedActivity}
     */
    public Integer confidence = null;

    /**
     * アクティビティ取得時刻
     */
    public Date activityDate;

    /**
     * ActivityStateのインスタンスを取得します。
     * @return インスタンス
     */
    public synchronized static ActivityState getInstance() {

        if (null == instance) {
            instance = new ActivityState();
        }

        return instance;
    }


    /**
     * アクティビティ状態を更新します。
     * @param context アプリケーションコンテキスト
     * @param result API結果
     */
    public final void updateFromResult(Context context, ActivityRecognitionResult result) {

        // A null result or a null most-probable activity leaves all three fields as they were.
        if (null != result) {
            DetectedActivity activity = result.getMostProbableActivity();
            if (null != activity) {
                DebugLogger.log(context, "LifeLogResolver:srcactivityConfidence", String.valueOf(activity.getConfidence()));
                DebugLogger.log(context, "LifeLogResolver:srcactivityType", String.valueOf(activity.getType()));
                DebugLogger.log(context, "LifeLogResolver:srcactivityDate", new Date(result.getTime()).toString());
                this.confidence = activity.getConfidence();
                // Play services type constants become local codes; for example STILL stores 1 and
                // WALKING stores 6, while UNKNOWN and any type not listed here store 99.
                switch (activity.getType()) {
                case DetectedActivity.IN_VEHICLE:
                    this.activityType = 4;
                    break;
                case DetectedActivity.ON_BICYCLE:
                    this.activityType = 5;
                    break;
                case DetectedActivity.ON_FOOT:
                    this.activityType = 2;
                    break;
                case DetectedActivity.STILL:
                    this.activityType = 1;
                    break;
                case DetectedActivity.UNKNOWN:
                    this.activityType = 99;
                    break;
                case DetectedActivity.TILTING:
                    this.activityType = 7;
                    break;
                case DetectedActivity.WALKING:
                    this.activityType = 6;
                    break;
                case DetectedActivity.RUNNING:
                    this.activityType = 3;
                    break;
                default:
                    this.activityType = 99;
                    break;
                }
                // The stored time is the result's own timestamp, not the time of this call.
                this.activityDate = new Date(result.getTime());
                DebugLogger.log(context, "LifeLogResolver:activityConfidence", String.valueOf(this.confidence));
                DebugLogger.log(context, "LifeLogResolver:activityType", String.valueOf(this.activityType));
                DebugLogger.log(context, "LifeLogResolver:activityDate", String.valueOf(this.activityDate));
            }

        }
    }

    /**
     * アクティビティ状態をリセットします。
     */
    public final void reset() {

        this.confidence = null;
        this.activityType = null;
        this.activityDate = null;
        // Nulling the instance makes the next getInstance create a new object; a caller still
        // holding this one keeps it, cleared and separate from the new one.
        instance = null;

    }

}
