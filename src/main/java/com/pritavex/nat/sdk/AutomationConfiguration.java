package com.pritavex.nat.sdk;

import java.util.ArrayList;

/**
 * Automation Configuration class is used to change behaviors for the Network Assistant
 */
class AutomationConfiguration
{
	/**
	 * Returns the current ssidFilter for testing
	 * @return ArrayList<String> ssid filter
	 */
	static ArrayList<String> getSSIDTestFilter()
	{
		// Each setting is a preference whose key is the getter's signature text, and its setter
		// writes that same string. Renaming a getter must leave the key unchanged, or stored
		// values are lost. With nothing stored, the AppConstants default is returned.
		return InternalPreferences.getStringListPreference(
							SdkState.getContext(), 
    				      	"TNAT_SDK_AutomationConfiguration.getSSIDTestFilter()", 
    				      	AppConstants.DEFAULT_SSID_TEST_FILTER
    				      	);
		
	}
	
	/**
	 * Returns the current MCCMNCFilter for testing
	 * @return ArrayList<String> MCCMNC filter
	 */
	static ArrayList<String> getMCCMNCTestFilter()
	{
		return InternalPreferences.getStringListPreference(
							   SdkState.getContext(),
						       "TNAT_SDK_AutomationConfiguration.getMCCMNCTestFilter()",
						       AppConstants.DEFAULT_MCCMNC_TEST_FILTER
						       );
	}
	
	/**
	 * Returns the current MCCCountryFilter for testing
	 * @return ArrayList<String> MCCCountry filter
	 */
	static ArrayList<String> getMCCCountryTestFilter()
	{
		return InternalPreferences.getStringListPreference(
							   SdkState.getContext(),
							   "TNAT_SDK_AutomationConfiguration.getMCCCountryTestFilter()",
							   AppConstants.DEFAULT_MCC_COUNTRY_TEST_FILTER
							   );
	}
	
	/**
	 * Returns the current locationFilter for testing
	 * @return ArrayList<Double[]> location filter
	 */
	static ArrayList<Double[]> getLocationFilter()
	{
		return InternalPreferences.getDoubleListPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.getLocationFilter()", 
				AppConstants.DEFAULT_LOCATION_FILTER
				);
	}
	/**
	 * Gets minimum frequency  for passive tests
	 * @return minimum frequency
	 */
	static long getMinPassiveTestDelta()
	{
		// Stored as a long with an AppConstants default; setMinPassiveTestDelta writes it without
		// range checks.
		return InternalPreferences.getLongPreferenceWithDefault
				(
						SdkState.getContext(),
						"TNAT_SDK_AutomationConfiguration.getMinPassiveTestDelta()",
						AppConstants.DEFAULT_MIN_PASSIVE_TEST_DELTA
				);
	}
	/**
	 * Gets minimum frequency  for Response tests
	 * @return minimum frequency
	 */
	static long getMinResponseTestDelta()
	{
		// Written only by setMinResponseTestDelta, with no range check.
		return InternalPreferences.getLongPreferenceWithDefault
			(
					SdkState.getContext(),
					"TNAT_SDK_AutomationConfiguration.getMinResponseTestDelta()",
					AppConstants.DEFAULT_MIN_RESPONSE_TEST_DELTA
			);
	}
	/**
	 * Gets minimum frequency  for Throughput tests
	 * @return minimum frequency
	 */
	static long getMinThroughputTestDelta()
	{
		// Written only by setMinThroughputTestDelta, with no range check.
		return InternalPreferences.getLongPreferenceWithDefault
		(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.getMinThroughputTestDelta()", 
				AppConstants.DEFAULT_MIN_THROUGHPUT_TEST_DELTA
		);
	}
	
	/**
	 * Returns default passive frequency when passive 
	 * mode is enabled
	 * @return the default passive frequency
	 */
	static int getDefaultPassiveFrequency()
	{
		// A fixed value, not read from preferences, so no setter can change it.
		return 120;
	}
	
	/**
	 * Returns default response frequency 
	 * @return the default response frequency
	 */
	static int getDefaultResponseFrequency()
	{
		// A fixed value, not read from preferences.
		return 30;
	}
	
	/**
	 * Gets the current Listening State of throughput.
	 * @return boolean
	 */
	static boolean isPeriodicThroughputTestEnabled()
	{
		// Defaults to on when nothing is stored.
		return InternalPreferences.getBooleanPreferenceWithDefault
			   (
					   SdkState.getContext(),
					   "TNAT_SDK_AutomationConfiguration.isPeriodicThroughputTestEnabled()",
					   true
			   );
	}
	
	/**
	 * Gets the current Listening State of quality of service
	 * @return boolean
	 */
	static boolean isQoSTestOnConnectivityChangeEnabled()
	{
		return InternalPreferences.getBooleanPreferenceWithDefault
				(
						SdkState.getContext(), 
						"TNAT_SDK_AutomationConfiguration.isQoSTestOnConnectivityChangeEnabled()",
						true
				);
	}
	
	/**
	 * Gets the current Listening State of server response over cellular
	 * @return boolean
	 */
	static boolean isServerResponseTestOverCellularEnabled()
	{
		return InternalPreferences.getBooleanPreferenceWithDefault
				(
						SdkState.getContext(), 
						"TNAT_SDK_AutomationConfiguration.isServerResponseTestOverCellularEnabled()",
						true
				);
	}
	
	/**
	 * Gets the current Listening State of server response over wifi
	 * @return boolean
	 */
	static boolean isServerResponseTestOverWifiEnabled()
	{
		// Defaults to off, unlike the cellular setting just above, which defaults to on.
		return InternalPreferences.getBooleanPreferenceWithDefault
				(
						SdkState.getContext(), 
						"TNAT_SDK_AutomationConfiguration.isServerResponseTestOverWifiEnabled()",
						false
				);
	}
	
	/**
	 * Gets the current Listening State of passive server response.
	 * @return boolean
	 */
	static boolean isPeriodicServerResponseTestEnabled()
	{
		return InternalPreferences.getBooleanPreferenceWithDefault
				(
						SdkState.getContext(), 
						"TNAT_SDK_AutomationConfiguration.isPeriodicServerResponseTestEnabled()",
						true
				);
	}
	
	/**
	 * Gets the current Listening State of passive mode.
	 * @return boolean
	 */
	static boolean isPassiveModeEnabled()
	{
		return InternalPreferences.getBooleanPreferenceWithDefault
				(
						SdkState.getContext(), 
						"TNAT_SDK_AutomationConfiguration.isPassiveModeEnabled()",
						AppConstants.DEFAULT_PASSIVE_MODE_ENABLED
				); 
	}
	
	/**
	 * Gets current frequency in seconds for server response test on
	 * passive mode
	 * @return int
	 */
	static int getServerResponseTestFrequency()
	{
		// Defaults to 60 seconds when nothing is stored; setServerResponseTestFrequency overrides
		// it.
		return InternalPreferences.getIntPreferenceWithDefault(
					SdkState.getContext(), 
					"TNAT_SDK_AutomationConfiguration.getServerResponseTestFrequency()",
					60
				);
	}
	
	/**
	 * Gets the current frequency in seconds for throughput test
	 * on passive mode.
	 * @return int frequency
	 */
	static int getPeriodicThroughputFrequency()
	{
		// Defaults to 300 seconds, which is 5 minutes.
		return InternalPreferences.getIntPreferenceWithDefault
				(
						SdkState.getContext(), 
						"TNAT_SDK_AutomationConfiguration.getPeriodicThroughputFrequency()",
						300
				);
	}
	
	/**
	 * Gets throughput flag for cellular connection.
	 * @return boolean
	 */
	static boolean isThroughputOverCellularEnabled()
	{
		// Both throughput network settings default to off, so no throughput test runs on either
		// network until one is enabled.
		return InternalPreferences.getBooleanPreferenceWithDefault(
						SdkState.getContext(), 
						"TNAT_SDK_AutomationConfiguration.isThroughputOverCellularEnabled()",
						false
				);
	}
	
	/**
	 * Gets throughput flag for a wifi connection.
	 * @return boolean
	 */
	static boolean isThroughputOverWifiEnabled()
	{
		return InternalPreferences.getBooleanPreferenceWithDefault(
						SdkState.getContext(), 
						"TNAT_SDK_AutomationConfiguration.isThroughputOverWifiEnabled()",
						false
				);
	}
	
	/**
	 * Determines whether the listener collects wifi scans.
	 * @return boolean.
	 */
	static boolean isCollectingWifiScans()
	{
		// Defaults to off, so Wi-Fi scans are not collected unless enableCollectingWifiScans(true)
		// is called.
		return InternalPreferences.getBooleanPreferenceWithDefault(
						SdkState.getContext(), 
						"TNAT_SDK_AutomationConfiguration.isCollectingWifiScans()",
						false
				);
	}
	
	/**
	 * Determines whether we are currently collecting app usage data.
	 * @return boolean
	 */
	static boolean isCollectingAppDataUsage()
	{
		return InternalPreferences.getBooleanPreferenceWithDefault(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isCollectingAppDataUsage()",
				AppConstants.DEFAULT_COLLECTING_APP_DATA_USAGE
		);
	}
	
	/**
	 * Gets the current frequency in minutes for periodic export timer
	 * @return int frequency
	 */
	static int getPeriodicExportTimerFrequency()
	{
		// Defaults to 1440 minutes, which is 24 hours.
		return InternalPreferences.getIntPreferenceWithDefault
				(
						SdkState.getContext(), 
						"TNAT_SDK_AutomationConfiguration.getPeriodicExportTimerFrequency()",
						1440
				);
		
	}
	
	/**
	 * Gets minimum frequency for periodic export timer
	 * @return minimum frequency
	 */
	static int getMinPeriodicExportFrequency()
	{
		// A fixed minimum of 0, not stored.
		return 0;
	}
	
	/**
	 * Returns a value that indicates if periodic exports are enabled
	 * @return boolean - true if periodic export is enabled
	 */
	static boolean isPeriodicExportEnabled()
	{
		return InternalPreferences.getBooleanPreferenceWithDefault
				(
						SdkState.getContext(), 
						"TNAT_SDK_AutomationConfiguration.isPeriodicExportEnabled()",
						true
				);
	}
	
	/**
	 * Gets maximum number of applications to be tracked for data usage statistics
	 * @return int number of applications
	 */
	static int getNumberOfApplicationsToTrack()
	{
		// A count of apps, with an AppConstants default. setNumberOfApplicationsToTrack stores any
		// int, including zero or negative.
		return InternalPreferences.getIntPreferenceWithDefault
				(
						SdkState.getContext(), 
						"TNAT_SDK_AutomationConfiguration.getNumberOfApplicationsToTrack()",
						AppConstants.DEFAULT_NUMBER_OF_APPS_TO_TRACK
				);
	}
	
	 /** Indicates if system apps should be included in the data usage tracking. */
	static boolean includeSystemApps()
	{
		return InternalPreferences.getBooleanPreferenceWithDefault
				(
						SdkState.getContext(), 
						"TNAT_SDK_AutomationConfiguration.includeSystemApps()",
						AppConstants.DEFAULT_INCLUDE_SYSTEM_APPS
				);
	}
	   
	   /** Indicates which system apps should be included in the data usage tracking */
	static ArrayList<String> getListofSystemAppsToInclude()
	{
		return InternalPreferences.getStringListPreference
				(
						SdkState.getContext(), 
						"TNAT_SDK_AutomationConfiguration.getListofSystemAppsToInclude()",
						AppConstants.DEFAULT_SYSTEM_APPS_TO_INCLUDE
				);
	}
	
	/**
	 * Gets the current Listening State of dynamic configuration.
	 * @return boolean
	 */
	static boolean isDynamicConfigurationEnabled()
	{
		return InternalPreferences.getBooleanPreferenceWithDefault(
										SdkState.getContext(), 
										"TNAT_SDK_AutomationConfiguration.isDynamicConfigurationEnabled()",
										AppConstants.DEFAULT_DYNAMIC_CONFIGURATION_ENABLED
									);
		
	}
	
	
	/**
	 * Returns a value that indicates if exporting should happen on cellular connections
	 * @return boolean
	 */
	static boolean isExportingOnCellular()
	{
		return InternalPreferences.getBooleanPreferenceWithDefault
				(
						SdkState.getContext(), 
						"TNAT_SDK_AutomationConfiguration.isExportingOnCellular()",
						AppConstants.DEFAULT_EXPORTING_ON_CELLULAR
				);
	}
	
	static void setSSIDTestFilter(ArrayList<String> ssidList)
	{
		// Writes the key read by getSSIDTestFilter; the two strings must stay identical.
		InternalPreferences.setStringListPreference
		(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.getSSIDTestFilter()",
				ssidList
		);
	}
	
	static void setMCCMNCTestFilter(ArrayList<String> mccmncFilter)
	{
		InternalPreferences.setStringListPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.getMCCMNCTestFilter()", 
				mccmncFilter
		);
	}
	
	static void setMCCCountryTestFilter(ArrayList<String> mccCountryFilter)
	{
		InternalPreferences.setStringListPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.getMCCCountryTestFilter()", 
				mccCountryFilter
		); 
	}
	
	/**
	 * Each entry is a Double array; the stored form is whatever setDoubleListPreference writes for
	 * that key.
	 */
	static void setLocationFilter(ArrayList<Double[]> locationFilter)
	{
		InternalPreferences.setDoubleListPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.getLocationFilter()",
				locationFilter
		);
	}
	
	static void setServerResponseTestFrequency(int frequency)
	{
		InternalPreferences.setIntPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.getServerResponseTestFrequency()",
				frequency
		);
	}
	
	/**
	 * Acts only when the value differs from the stored one. Enabling applies the configuration
	 * first and stores the flag afterwards, so code inside setConfiguration still reads the flag
	 * as false. Disabling only stores the flag and leaves the applied configuration as it is.
	 */
	static void setDynamicConfigurationEnabled(boolean value)
	{
		if(isDynamicConfigurationEnabled() != value)
		{
			if(value)
			{
				ConfigurationContainer.setConfiguration(
						SdkState.getContext(), 
						true,
						false,
						false
				);
				storeDynamicConfigurationEnabled(value);
			}
			else
			{
				storeDynamicConfigurationEnabled(value);
			}
		}
	}
	
	static void setPeriodicExportEnabled(boolean enabled)
	{
		InternalPreferences.setBooleanPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isPeriodicExportEnabled()",
				enabled
		);
	}
	
	static void enablePeriodicServerResponseTest(boolean value)
	{
		InternalPreferences.setBooleanPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isPeriodicServerResponseTestEnabled()",
				value
		);
	}
	
	static void enablePeriodicThroughputTest(boolean value)
	{
		InternalPreferences.setBooleanPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isPeriodicThroughputTestEnabled()",
				value 
		);
	}
	
	static void enableQoSTestOnConnectivityChange(boolean value)
	{
		InternalPreferences.setBooleanPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isQoSTestOnConnectivityChangeEnabled()",
				value
		);
	}
	
	static void enableServerResponseTestOverCellular(boolean value)
	{
		InternalPreferences.setBooleanPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isServerResponseTestOverCellularEnabled()",
				value
		);
	}
	
	static void enableServerResponseTestOverWifi(boolean value)
	{
		InternalPreferences.setBooleanPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isServerResponseTestOverWifiEnabled()",
				value
		);
	}
	
	static void enableThroughputTestOverCellular(boolean value)
	{
		InternalPreferences.setBooleanPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isThroughputOverCellularEnabled()",
				value
		);
	}
	
	static void enableThroughputTestOverWifi(boolean value)
	{
		InternalPreferences.setBooleanPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isThroughputOverWifiEnabled()",
				value
		);
	}
	
	/**
	 * Takes a boxed Boolean. The key pairs with isExportingLogsWithData, which falls back to the
	 * AppConstants default.
	 */
	static void setExportingLogsWithData(Boolean isExportOnDataEnabled)
	{
		InternalPreferences.setBooleanPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isExportingLogsWithData()",
				isExportOnDataEnabled
		);
		
	}
	
	static boolean isExportingLogsWithData()
	{
		return InternalPreferences.getBooleanPreferenceWithDefault(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isExportingLogsWithData()",
				AppConstants.DEFAULT_EXPORTING_LOGS_WITH_DATA
		);
		
	}
	
	/**
	 * The key pairs with isExportingOnWifi; the default comes from AppConstants.
	 */
	static void setExportingOnWifi(Boolean value)
	{
		InternalPreferences.setBooleanPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isExportingOnWifi()",
				value
		);
	}
	
	static boolean isExportingOnWifi()
	{
		return InternalPreferences.getBooleanPreferenceWithDefault(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isExportingOnWifi()",
				AppConstants.DEFAULT_EXPORTING_ON_WIFI
		);
	}
	
	static void setPassiveModeEnabled(boolean enabled)
	{
		InternalPreferences.setBooleanPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isPassiveModeEnabled()",
				enabled
		);
	}
	
	static void setExportingOnCellular(boolean value)
	{
		InternalPreferences.setBooleanPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isExportingOnCellular()",
				value
		);
	}
	
	/**
	 * Sets the flag read by isCollectingWifiScans.
	 */
	static void enableCollectingWifiScans(boolean enabled)
	{
		InternalPreferences.setBooleanPreference
		(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isCollectingWifiScans()", 
				enabled
		);
	}
	
	/**
	 * Sets whether app data usage is collected.
	 * @param enabled true to collect app data usage
	 */
	static void enableCollectingAppDataUsage(boolean enabled)
	{	
		InternalPreferences.setBooleanPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isCollectingAppDataUsage()",
				enabled
		);
	}
	
	static void setMinPassiveTestDelta(long delta)
	{
		InternalPreferences.setLongPreference
		(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.getMinPassiveTestDelta()",
				delta
		);
	}
	
	static void setMinResponseTestDelta(long delta)
	{
		InternalPreferences.setLongPreference
		(
				SdkState.getContext(),
				"TNAT_SDK_AutomationConfiguration.getMinResponseTestDelta()",
				delta
		);
	}
	
	static void setMinThroughputTestDelta(long delta)
	{
		InternalPreferences.setLongPreference
		(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.getMinThroughputTestDelta()",
				delta
		);
	}
	
	/**
	 * Stores whether dynamic configuration is enabled.
	 * @param enableConfig boolean
	 */
	private static void storeDynamicConfigurationEnabled(boolean enableConfig)
	{
		// Sets the flag without applying any configuration; setDynamicConfigurationEnabled
		// controls the order around it.
		InternalPreferences.setBooleanPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isDynamicConfigurationEnabled()",
				enableConfig
		);
	}
	
	static void setPeriodicThroughputFrequency(int frequency)
	{
		// Stored as given, in the seconds that getPeriodicThroughputFrequency describes.
		InternalPreferences.setIntPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.getPeriodicThroughputFrequency()",
				frequency
		);
	}
	
	static void setPeriodicExportTimerFrequency(int frequency)
	{
		// Stored as given, in minutes. getMinPeriodicExportFrequency reports 0 as the minimum.
		InternalPreferences.setIntPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.getPeriodicExportTimerFrequency()",
				frequency
		);
	}
	
	static void setNumberOfApplicationsToTrack(int maxApps)
	{
		InternalPreferences.setIntPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.getNumberOfApplicationsToTrack()",
				maxApps
		);
	}
	
	static void setIncludeSystemApps(boolean includeSystemApps)
	{
		InternalPreferences.setBooleanPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.includeSystemApps()",
				includeSystemApps
		);
	}
	
	static void setSystemAppsToInclude(ArrayList<String>systemAppsToInclude)
	{
		InternalPreferences.setStringListPreference(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.getListofSystemAppsToInclude()",
				systemAppsToInclude
		);
	}
	
	static void setQoSTestOnLocationChange(boolean value)
	{
		// Writes the flag read by isQoSTestOnLocationChange; its default comes from AppConstants.
		InternalPreferences.setBooleanPreference(
				SdkState.getContext(),
				"TNAT_SDK_AutomationConfiguration.isQoSTestOnLocationChange()",
				value
		);
	}
	
	static boolean isQoSTestOnLocationChange()
	{
		return InternalPreferences.getBooleanPreferenceWithDefault(
				SdkState.getContext(), 
				"TNAT_SDK_AutomationConfiguration.isQoSTestOnLocationChange()",
				AppConstants.DEFAULT_QOS_TEST_ON_LOCATION_CHANGE
		);
	}
	
}
