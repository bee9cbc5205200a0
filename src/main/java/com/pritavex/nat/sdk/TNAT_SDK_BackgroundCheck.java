/*
 * Counts the app's started activities to tell foreground from background and switches the SDK's
 * passive mode to match. Each start turns passive mode off and asks AutomatedCollection to resume.
 * When the count falls to 0, the app is marked as having been in the background and passive mode
 * goes on. start registers the callbacks only once, using SdkState's app-started flag.
 */
package com.pritavex.nat.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;

/**
 * Follows the app's activities. When the last started one stops, the app is in the background;
 * when one starts again after that, the SDK resumes.
 */
class TNAT_SDK_BackgroundCheck implements Application.ActivityLifecycleCallbacks {

    private static volatile boolean wasInBackground = false;
    /**
     * Only changed from lifecycle callbacks, which Android delivers on the main thread.
     */
    private int startedActivities = 0;

    static void setWasInBackground(boolean inBackground) {
        wasInBackground = inBackground;
    }

    static boolean wasInBackground() {
        return wasInBackground;
    }

    static void registerLifecycleCallbacks(Application application, TNAT_SDK_BackgroundCheck check) {
        if (application != null) {
            application.registerActivityLifecycleCallbacks(check);
            // Set only when registration happened, so a null application leaves the flag as it
            // was.
            SdkState.setAppStarted(true);
        }
    }

    static void unregisterLifecycleCallbacks(Application application, TNAT_SDK_BackgroundCheck check) {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(check);
            SdkState.setAppStarted(false);
        }
    }

    /**
     * Starts following the activities unless it already does.
     */
    static void start(Application application, TNAT_SDK_BackgroundCheck check) {
        if (!SdkState.isAppStarted()) {
            // Registering twice would run each callback twice and resume the SDK twice per
            // activity start.
            registerLifecycleCallbacks(application, check);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // With A and B started the count is 2. A stopping gives 1 and keeps the foreground; B
        // stopping gives 0 and marks the background.
        startedActivities++;
        SdkState.setPassiveEnabled(false);
        try {
            // Resumes on every activity start, not only after the background. A failure is logged
            // and the count is kept.
            AutomatedCollection.resumeOnForeground(activity.getApplicationContext(), TUConfiguration.getDeploymentKey(activity));
        } catch (TUException e) {
            NatLogger.e("TNAT_SDK_BackgroundCheck", "Resuming on foreground failed", e);
        }
    }

    /**
     * An activity that started before the check was registered counts when it stops.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        // A stop with the count already at 0 leaves it at 0 and still marks the background.
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities == 0) {
            setWasInBackground(true);
            SdkState.setPassiveEnabled(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
