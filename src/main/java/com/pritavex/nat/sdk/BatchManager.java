/*
 * Schedules repeated checks of a deployment key with growing waits. queueConfiguration reads the
 * stored count, saves the count plus one, and posts a token check to the main thread after the
 * wait chosen by the old count; resetBatch sets the count back to 0. For example, counts 0, 1 and
 * 2 wait 60000, 300000 and 900000 ms, and any count from 3 up keeps waiting 900000 ms.
 */
package com.pritavex.nat.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pritavex.utilities.DeploymentSettings;
import com.pritavex.utilities.TURegistration;

/**
 * Checks a deployment key that was not accepted again, a limited number of times: the n-th
 * check waits the n-th limit. The count is kept across restarts until it is reset.
 */
class BatchManager {

    private static final String batchCountKey = "TNAT_SDK_BatchManager.getBatchCount()";
    /**
     * Milliseconds before each further check.
     */
    private static final long[] batchLimits = {60000L, 300000L, 900000L};

    static int getBatchCount(Context context) {
        return InternalPreferences.getIntPreferenceWithDefault(context, batchCountKey, 0);
    }

    static long[] getBatchLimits() {
        return batchLimits;
    }

    /**
     * Counts a further check and has the key checked again after the wait.
     */
    static void queueConfiguration(final DeploymentSettings settings) {
        final Application application = settings.getApplication();
        int count = getBatchCount(application);
        // The count is saved before the check is posted, so a second call made before the first
        // check runs already waits the next limit.
        InternalPreferences.setIntPreference(application, batchCountKey, count + 1);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TURegistration.isTokenValidNonBlocking(application, settings.getDeploymentKey(), false, true, true);
            }
        }, batchLimits[Math.min(count, batchLimits.length - 1)]);
    }

    static void resetBatch(Context context) {
        InternalPreferences.setIntPreference(context, batchCountKey, 0);
    }
}
