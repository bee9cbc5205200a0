/*
 * Counts activities that are started but not yet stopped, once registered for activity lifecycle
 * callbacks. Starts and destroys are logged under the tag field. When a stop brings the count to
 * zero and PreferenceUtil reports the alarm as started, it asks the NetworkConnectivity singleton
 * to start logging at once. The other callbacks do nothing.
 */
package jp.co.lorrara.networkconnectivity.lib.lifecycle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import jp.co.lorrara.networkconnectivity.lib.NetworkConnectivity;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;

/**
 * Activityの場合
 * フォアグラウンド：onStart
 * バックグラウンド：onStop
 * 開始中のActivity数が0になった時点でロギングを開始する．
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private String tag = "ForegroundLifecycleHandler";
    /**
     * Started minus stopped. For example, A starts (1), B starts (2), A stops (1) and B stops (0),
     * and only that last stop can trigger logging.
     */
    private int activityCount = 0;

    @SuppressWarnings("unused")
    public ForegroundTracker() {

    }

    @Override
    public final void onActivityCreated(Activity activity,
                                        Bundle savedInstanceState) {

    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        LorraraLogger.log(activity.getApplicationContext(), tag, "onActivityDestroyed:activityName:" + activity.getClass().getSimpleName());
    }

    @Override
    public final void onActivityPaused(Activity activity) {

    }

    @Override
    public final void onActivityResumed(Activity activity) {

    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity,
                                                  Bundle outState) {

    }

    @Override
    public final void onActivityStarted(Activity activity) {
        LorraraLogger.log(activity.getApplicationContext(), tag, "activityName:" + activity.getClass().getSimpleName());
        activityCount++;
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        activityCount--;
        // Checked after the decrement, so the trigger fires every time the count reaches zero, not
        // just once. Because && short-circuits, the preference is read only when the count is
        // zero.
        if (activityCount == 0 && PreferenceUtil.isStartAlarm(activity.getApplicationContext())) {
            NetworkConnectivity.getInstance(activity.getApplicationContext()).startLoggingAtOnce();
        }
    }

}
