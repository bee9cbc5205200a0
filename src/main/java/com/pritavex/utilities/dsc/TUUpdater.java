/*
 * Read-only view of the settings the utilities take from the dynamic configuration.
 * TUUpdaterFactory hands out an implementation; TUDeviceInfo asks it for the device id refresh
 * interval in minutes, and UpdateManager for the configuration URL.
 */
package com.pritavex.utilities.dsc;

/**
 * The latest server URLs, flags and limits of the utilities, from the stored configuration or
 * the built-in defaults.
 */
public interface TUUpdater {
    boolean getLatestCheckIPFlag();

    String getLatestCheckIPUrl();

    String getLatestConnectionChangeReportingUrl();

    String getLatestDSCUrl();

    String getLatestDeploymentCheckUrl();

    long getLatestDeviceIDRefreshInterval();

    boolean getLatestEnablePopulator();

    String getLatestExportLogServerUrl();

    boolean getLatestIdReporting();

    String getLatestLogDefaultLoggingUrl();

    boolean getLatestOnConnectionChangeReporting();

    boolean getLatestOnConnectionChangeReportingForCellular();

    String getLatestPopulatorUrl();

    String getLatestRegistrationUrl();

    int getMaxDailyErrors();

    long getMobileMonthlyQuota();
}
