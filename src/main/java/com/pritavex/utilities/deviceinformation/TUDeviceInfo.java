/*
 * Supplies device identity. getDeviceId keeps a random id and its creation time in the
 * configuration preferences and asks the updater how long the id lives; the other methods read
 * fixed Build fields.
 */
package com.pritavex.utilities.deviceinformation;

import android.content.Context;
import android.os.Build;

import com.pritavex.utilities.Encryption;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.dsc.TUUpdaterFactory;

import java.security.SecureRandom;

/**
 * Identifies the device: a random id kept in the configuration preferences and renewed once it is
 * older than the configured refresh interval (minutes), and the build's make, model and versions.
 */
public final class TUDeviceInfo {

    private TUDeviceInfo() {
    }

    public static synchronized String getDeviceId(Context context) {
        String id = TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceDeviceID);
        String created = TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceDeviceIDCreationDate);
        long now = System.currentTimeMillis();
        // The interval is in minutes, so 1440 gives 86,400,000 ms, one day. An interval of 0 or
        // less makes every call create a new id.
        long refreshMillis = TUUpdaterFactory.getATuUpdater(context).getLatestDeviceIDRefreshInterval() * 60 * 1000;
        // A missing id or creation time makes a new id. A stored time that is not a number throws
        // from parseLong to the caller.
        if (id == null || created == null || now - Long.parseLong(created) >= refreshMillis) {
            id = Encryption.generateRandomHex(128, new SecureRandom());
            TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceDeviceID, id);
            TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceDeviceIDCreationDate, String.valueOf(now));
        }
        return id;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceOperatingSystem() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getBuildNumber() {
        return Build.DISPLAY;
    }
}
