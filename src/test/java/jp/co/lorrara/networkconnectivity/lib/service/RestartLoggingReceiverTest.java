/*
 * Robolectric test of how logging resumes after a reboot and after an app update, driven by
 * broadcasting ACTION_BOOT_COMPLETED and ACTION_MY_PACKAGE_REPLACED to the app. Logging is started
 * and the background alarm fired first, so job 1 exists. The alarms are then cancelled by hand to
 * mimic what a reboot clears, and the test checks which alarms each broadcast leaves scheduled.
 */
package jp.co.lorrara.networkconnectivity.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashSet;
import java.util.Set;

import jp.co.lorrara.networkconnectivity.lib.LibraryTestSupport;
import jp.co.lorrara.networkconnectivity.lib.NetworkConnectivity;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
public class RestartLoggingReceiverTest {

    /** Since Lollipop the periodic job itself survives a boot; an update re-arms the alarms. */
    @Test
    public void bootAndPackageReplacedRestartTheLogging() throws Exception {
        Application app = LibraryTestSupport.freshApp();
        NetworkConnectivity.getInstance(app).startLogging(null, null);
        PreferenceUtil.setStartSpeedAlarm(app, true);
        LibraryTestSupport.fireAlarm(app, "ACTION_NOTIFICATION_ALARM_BACKGROUND");
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job 1 is persisted, so boot needs no re-arming for it.
        assertTrue(shadowOf(jobs).getPendingJob(1).isPersisted());

        // A nonzero traffic counter makes the reset on boot visible.
        PreferenceUtil.setTrafficMobileDown(app, 1234L);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation); // a reboot clears the alarms
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The default of -1 tells a stored 0 apart from a missing key.
        assertEquals(0L, PreferenceManager.getDefaultSharedPreferences(app).getLong("pref_key_traffic_mobiledown", -1));
        // Boot alone re-arms no alarms.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> armed = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            armed.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        // Compared as a set, so arming order doesn't matter and repeated actions collapse: exactly
        // these three actions must be scheduled.
        assertEquals(Set.of("ACTION_NOTIFICATION_ALARM_BACKGROUND", "ACTION_NOTIFICATION_LIFELOG_STAY_ALARM",
                "ACTION_NOTIFICATION_ALARM_DOWNLOAD"), armed);
    }
}
