/*
 * Immutable bundle of a logger's settings that also derives its file locations. Every file lives
 * in a directory named after the reporting name, under the app's files directory.
 */
package com.pritavex.utilities.logger;

import android.content.Context;

import java.io.File;

/**
 * What a logger needs: its context, the deployment key, the reporting name and versions. The log
 * directory is named after the reporting name and holds both the message file and the device
 * information file, so zipping the directory takes both.
 */
public class TULoggerConfig {
    private final Context context;
    private final String deploymentKey;
    private final String sdkReportingName;
    private final String sdkVer;
    private final String dbVer;
    private final String gpsVersion;

    /**
     * Any argument may be null; only the context and the reporting name affect the paths.
     */
    public TULoggerConfig(Context context, String deploymentKey, String sdkReportingName, String sdkVer, String dbVer, String gpsVersion) {
        this.context = context;
        this.deploymentKey = deploymentKey;
        this.sdkReportingName = sdkReportingName;
        this.sdkVer = sdkVer;
        this.dbVer = dbVer;
        this.gpsVersion = gpsVersion;
    }

    public Context getContext() {
        return context;
    }

    public String getDeploymentKey() {
        return deploymentKey;
    }

    public String getSdkReportingName() {
        return sdkReportingName;
    }

    public String getSdkVer() {
        return sdkVer;
    }

    public String getDbVer() {
        return dbVer;
    }

    public String getGPSVersion() {
        return gpsVersion;
    }

    /**
     * Null when the context or the reporting name is missing, which leaves the logger uninitialized.
     */
    public File getMainLogDirectory() {
        // The File is only a path; nothing here creates the directory.
        return (context == null || sdkReportingName == null) ? null : new File(context.getFilesDir(), sdkReportingName);
    }

    public File getMainLogFile() {
        File dir = getMainLogDirectory();
        // With reporting name sdk, the file is files/sdk/sdk.log, next to
        // files/sdk/deviceInfo.json.
        return dir == null ? null : new File(dir, sdkReportingName + ".log");
    }

    public File getMainDeviceInfoFile() {
        File dir = getMainLogDirectory();
        return dir == null ? null : new File(dir, "deviceInfo.json");
    }
}
