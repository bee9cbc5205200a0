/*
 * Loads the SDK's remote configuration from an UpdateManager and spreads it over the static
 * settings holders that the rest of the SDK reads. Control runs from setConfiguration or
 * refreshConfiguration into loadConfiguration, which can force a refresh and compare signatures,
 * then fetches the "nat" and "meta" JSON sections. The "nat" section's "default" object passes
 * through applyDefaultConfiguration into applyConfigurationValues, and its "dynamic" array becomes
 * a map of TTQoSDynamicTestContainer lists built by buildContainerMap and createTestContainer. The
 * "meta" section's updateFrequency drives the UpdateManager's automatic refresh, whose state lives
 * in the static automaticRefreshEnabled and automaticRefreshTime fields. A load that runs to its
 * end sends a local broadcast saying whether configuration was applied, and instances are
 * snapshots that copy the holders' current values when constructed.
 */
package com.pritavex.nat.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.qos.sdk.TTQoSDynamicTestContainer;
import com.pritavex.qos.sdk.TTQoSTestSize;
import com.pritavex.utilities.DatabaseUtilityFunctions;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.dsc.UpdateManager;
import com.pritavex.utilities.dsc.UpdateManagerFactory;
import com.pritavex.utilities.networkcontrol.NetworkQueueController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static members do the loading and applying; an instance only holds a copy of the settings
 * taken by its constructor, so it does not change when a later configuration is applied.
 */
class ConfigurationContainer
{

	/**
	 * Log tag passed to every NatLogger call in this class.
	 */
	private static final String TAG = "TNAT_SDK_ConfigurationContainer";

	/*Package*/static boolean configurationSet = false;
	/*Package*/static long automaticRefreshTime = AppConstants.DEFAULT_AUTOMATIC_REFRESH_TIME;
	/*Package*/static boolean automaticRefreshEnabled = AppConstants.DEFAULT_AUTOMATIC_REFRESH_ENABLED;

	/*Package*/static TTQoSTestSize.TestSize throughputTestSize = AppConstants.defaultTestSize();
	/**
	 * Counts how often each hash key has been handed out by generateUniqueKey; buildContainerMap
	 * clears it before each build, so suffix numbering restarts for every new dynamic
	 * configuration.
	 */
	private static Map<String, Integer> keyCounts = new HashMap<>();

	/*Package*/boolean passiveModeEnabled = AppConstants.DEFAULT_PASSIVE_MODE_ENABLED;

	boolean periodicServerResponseTestEnabled = true;
	boolean throughputTestOverWifiEnabled = false;
	boolean serverResponseTestOverWifiEnabled = false;
	/**
	 * The literal defaults on these fields (60, 300, 1440, the file size limits, 30, 20 and the
	 * location deltas of 1) match the fallbacks hard-coded in applyConfigurationValues, so a
	 * change to one should be mirrored in the other.
	 */
	int serverResponseTestFrequency = 60;
	boolean periodicThroughputTestEnabled = true;
	int periodicThroughputTestFrequency = 300;
	protected boolean qosTestOnConnectivityChange = true;
	protected boolean qosTestOnLocationChange = AppConstants.DEFAULT_QOS_TEST_ON_LOCATION_CHANGE;
	boolean serverResponseTestOverCellular = true;
	boolean throughputTestOverCellular = false;
	boolean periodicExportEnabled = true;
	int exportFrequency = 1440;
	/**
	 * Filled by the constructor from exportFrequency through randomizeExportFrequency; stays 0
	 * when exportFrequency is 0.
	 */
	int randomizedExportFrequency = 0;
	boolean exportingOnCellular = AppConstants.DEFAULT_EXPORT_ON_CELLULAR;
	boolean exportingOnWifi = AppConstants.DEFAULT_EXPORT_ON_WIFI;
	/**
	 * Same value that applyConfigurationValues stores when no softFileSizeLimitation is
	 * configured; the constructor overwrites it from TNAT_SDK_SystemConfiguration.
	 */
	long softFileSizeLimitation = 5242880;
	/**
	 * Same value that applyConfigurationValues stores when no hardFileSizeLimitation is
	 * configured; the constructor overwrites it from TNAT_SDK_SystemConfiguration.
	 */
	long hardFileSizeLimitation = 8388608;
	int locationUpdateDistance = 30;
	protected int locationUpdateTime = 20;
	TNAT_SDK.TTNATLocationRequestType locationRequestType = AppConstants.DEFAULT_LOCATION_REQUEST_TYPE;
	int locationServerResponseTestDelta = 1;
	int locationThroughputTestDelta = 1;

	boolean dynamicConfigurationEnabled = AppConstants.DEFAULT_DYNAMIC_CONFIGURATION_ENABLED;
	boolean collectingWifiScans = false;
	boolean collectingAppDataUsage = AppConstants.DEFAULT_COLLECT_APP_DATA_USAGE;
	boolean exportErrorLogsWithData = AppConstants.DEFAULT_EXPORT_ERROR_LOGS_WITH_DATA;

	/**
	 * These initializers point at the AppConstants default lists themselves; the constructor
	 * replaces each with whatever list AutomationConfiguration currently holds.
	 */
	ArrayList<String> ssidTestFilter = AppConstants.DEFAULT_SSID_TEST_FILTER;
	ArrayList<String> mccmncTestFilter = AppConstants.DEFAULT_MCCMNC_TEST_FILTER;
	ArrayList<String> mccCountryTestFilter = AppConstants.DEFAULT_MCC_TEST_FILTER;

	ArrayList<Double[]> locationFilter = AppConstants.DEFAULT_LOCATION_FILTER;

	long minPassiveTestDelta = AppConstants.DEFAULT_MIN_PASSIVE_TEST_DELTA;
	long minResponseTestDelta = AppConstants.DEFAULT_MIN_RESPONSE_TEST_DELTA;
	long minThroughputTestDelta = AppConstants.DEFAULT_MIN_THROUGHPUT_TEST_DELTA;

	int numberOfApplicationsToTrack = AppConstants.DEFAULT_NUMBER_OF_APPS_TO_TRACK;
	boolean includeSystemApps = AppConstants.DEFAULT_INCLUDE_SYSTEM_APPS;
	ArrayList<String> systemAppsToInclude = AppConstants.DEFAULT_SYSTEM_APPS_TO_INCLUDE;
	TTQoSDynamicTestContainer dynamicTestContainer = null;

	/**
	 * Reads every setting from AutomationConfiguration, LocationConfiguration and
	 * TNAT_SDK_SystemConfiguration, so the snapshot reflects the last applyConfigurationValues
	 * run, or the holders' own defaults if none has run yet.
	 */
	protected ConfigurationContainer()
	{
		collectingAppDataUsage = AutomationConfiguration.isCollectingAppDataUsage();
		numberOfApplicationsToTrack = AutomationConfiguration.getNumberOfApplicationsToTrack();
		includeSystemApps = AutomationConfiguration.includeSystemApps();
		systemAppsToInclude = AutomationConfiguration.getListofSystemAppsToInclude();
		collectingWifiScans = AutomationConfiguration.isCollectingWifiScans();
		dynamicConfigurationEnabled = AutomationConfiguration.isDynamicConfigurationEnabled();
		periodicExportEnabled = AutomationConfiguration.isPeriodicExportEnabled();
		exportFrequency = AutomationConfiguration.getPeriodicExportTimerFrequency();
		// Randomized once per instance; with exportFrequency 1440 this yields a value from 720 to
		// 2159, never 1440 itself.
		randomizedExportFrequency = ConfigurationContainer.randomizeExportFrequency(exportFrequency);
		exportingOnCellular = AutomationConfiguration.isExportingOnCellular();
		exportingOnWifi = AutomationConfiguration.isExportingOnWifi();
		periodicThroughputTestEnabled = AutomationConfiguration.isPeriodicThroughputTestEnabled();
		periodicThroughputTestFrequency = AutomationConfiguration.getPeriodicThroughputFrequency();
		periodicServerResponseTestEnabled = AutomationConfiguration.isPeriodicServerResponseTestEnabled();
		serverResponseTestFrequency = AutomationConfiguration.getServerResponseTestFrequency();
		serverResponseTestOverCellular = AutomationConfiguration.isServerResponseTestOverCellularEnabled();
		throughputTestOverCellular = AutomationConfiguration.isThroughputOverCellularEnabled();
		throughputTestOverWifiEnabled = AutomationConfiguration.isThroughputOverWifiEnabled();
		serverResponseTestOverWifiEnabled = AutomationConfiguration.isServerResponseTestOverWifiEnabled();
		exportErrorLogsWithData = AutomationConfiguration.isExportingLogsWithData();
		ssidTestFilter =  AutomationConfiguration.getSSIDTestFilter();
		mccmncTestFilter = AutomationConfiguration.getMCCMNCTestFilter();
		mccCountryTestFilter = AutomationConfiguration.getMCCCountryTestFilter();
		locationFilter = AutomationConfiguration.getLocationFilter();
		qosTestOnConnectivityChange = AutomationConfiguration.isQoSTestOnConnectivityChangeEnabled();
		qosTestOnLocationChange = AutomationConfiguration.isQoSTestOnLocationChange();
		passiveModeEnabled = AutomationConfiguration.isPassiveModeEnabled();
		minPassiveTestDelta = AutomationConfiguration.getMinPassiveTestDelta();
		minResponseTestDelta = AutomationConfiguration.getMinResponseTestDelta();
		minThroughputTestDelta = AutomationConfiguration.getMinThroughputTestDelta();
		locationUpdateDistance = LocationConfiguration.getLocationUpdateDistance();
		locationUpdateTime = LocationConfiguration.getLocationUpdateTime();
		locationRequestType = LocationConfiguration.getLocationType();
		locationServerResponseTestDelta = LocationConfiguration.getLocationServerResponseTestDelta();
		locationThroughputTestDelta = LocationConfiguration.getLocationThroughputTestDelta();
		softFileSizeLimitation = TNAT_SDK_SystemConfiguration.getSoftFileSizeLimitation();
		hardFileSizeLimitation = TNAT_SDK_SystemConfiguration.getHardFileSizeLimitation();
		try
		{
			// Pushes the size limits just read into the database helper so storage limits follow
			// the loaded configuration.
			DatabaseUtilityFunctions.setSoftFileSizeLimitation(softFileSizeLimitation);
			DatabaseUtilityFunctions.setHardFileSizeLimitation(hardFileSizeLimitation);
		}
		catch (TUException e)
		{
			// A TUException is printed and swallowed, so construction still succeeds and the
			// fields keep the values read above.
			e.printStackTrace();

		}

	}

	/**
	 * Builds one dynamic test container from an element of the "dynamic" array, reading filters
	 * from its "conditions" object and test settings from its "config" object, and taking any
	 * missing key from defaultContainer. Any exception, including malformed JSON, makes it return
	 * null; buildContainerMap's catch then ends its loop, so later elements are not added.
	 */
	private static TTQoSDynamicTestContainer createTestContainer(JSONObject jsonObject, String key, TTQoSDynamicTestContainer defaultContainer)
	{
		TTQoSDynamicTestContainer dynamicTestContainer = null;
		try
		{
			// parseJsonToMap turns each top-level value into a string, so "conditions" and
			// "config" arrive as JSON text and are parsed again below.
			Map<String, String> configurationMap = parseJsonToMap(jsonObject);
			JSONArray mccMncTestFilter;
			JSONArray mccTestFilter;
			JSONArray ssidTestFilter;
			JSONArray locationFilter;
			String throughputTestSize;
			String throughputTestDownloadTimeout;
			String throughputTestUploadTimeout;
			String downloadThroughputURL;
			String uploadThroughputURL;
			String qosServerResponseTestUrl;
			String minThroughputTestDelta;
			String tutMonthlyQuota;
			String serverResponseTestPacketSize;
			String numberOfServerResponseTestPackets;
			String serverResponseTestTimeout;
			String serverResponsePacketDelay;

			// Starts as an empty object so that put() can wrap an array from "config"; it is
			// replaced by the default's object when no array is given.
			JSONObject qtServers = new JSONObject();
			JSONArray qtServersArray = null;

			// Without a "conditions" object, all six filter and quota values come from
			// defaultContainer.
			String value = configurationMap.get("conditions");
			if (value != null)
			{
				JSONObject jsonConditionsObject = new JSONObject(value);
				mccMncTestFilter = jsonConditionsObject.has("mccmncTestFilter") ? jsonConditionsObject.getJSONArray("mccmncTestFilter") : defaultContainer.getMccmncTestFilter();
				mccTestFilter = jsonConditionsObject.has("mccTestFilter") ? jsonConditionsObject.getJSONArray("mccTestFilter") : defaultContainer.getMccCountryTestFilter();
				ssidTestFilter = jsonConditionsObject.has("ssidTestFilter") ? jsonConditionsObject.getJSONArray("ssidTestFilter") : defaultContainer.getSsidTestFilter();
				locationFilter = jsonConditionsObject.has("locationFilter") ? jsonConditionsObject.getJSONArray("locationFilter") : defaultContainer.getLocationFilter();
				minThroughputTestDelta = jsonConditionsObject.has("minThroughputTestDelta") ? jsonConditionsObject.getString("minThroughputTestDelta") : defaultContainer.getMinThroughputTestDelta();
				// The quota is passed on as a string; a missing key converts the default
				// container's numeric quota with String.valueOf.
				tutMonthlyQuota = jsonConditionsObject.has("tutMonthlyQuota") ? jsonConditionsObject.getString("tutMonthlyQuota") : String.valueOf(defaultContainer.getMonthlyQuota());
			}
			else
			{
				mccMncTestFilter = defaultContainer.getMccmncTestFilter();
				mccTestFilter = defaultContainer.getMccCountryTestFilter();
				ssidTestFilter = defaultContainer.getSsidTestFilter();
				locationFilter = defaultContainer.getLocationFilter();
				minThroughputTestDelta = defaultContainer.getMinThroughputTestDelta();
				tutMonthlyQuota = String.valueOf(defaultContainer.getMonthlyQuota());
			}

			// Without a "config" object, every throughput and server-response setting comes from
			// defaultContainer.
			value = configurationMap.get("config");
			if (value != null)
			{
				JSONObject jsonConfigObject = new JSONObject(value);
				throughputTestSize = jsonConfigObject.has("throughputTestSize") ? jsonConfigObject.getString("throughputTestSize") : defaultContainer.getThroughputTestSize();
				throughputTestDownloadTimeout = jsonConfigObject.has("throughputTestDownloadTimeout") ? jsonConfigObject.getString("throughputTestDownloadTimeout") : defaultContainer.getThroughputTestDownloadTimeout();
				throughputTestUploadTimeout = jsonConfigObject.has("throughputTestUploadTimeout") ? jsonConfigObject.getString("throughputTestUploadTimeout") : defaultContainer.getThroughputTestUploadTimeout();


				if (jsonConfigObject.has("qtServers"))
				{
					qtServersArray = jsonConfigObject.getJSONArray("qtServers");
				}
				// JSONObject.put returns the same object, so an array [a,b] becomes
				// {"qtServers":[a,b]}, the shape applyConfigurationValues also stores; a missing
				// array falls back to the default's whole qtServers object.
				qtServers = (qtServersArray != null) ? qtServers.put("qtServers", qtServersArray) : defaultContainer.getQtServers();
				downloadThroughputURL = jsonConfigObject.has("downloadThroughputURL") ? jsonConfigObject.getString("downloadThroughputURL") : defaultContainer.getDownloadThroughputURL();
				uploadThroughputURL = jsonConfigObject.has("uploadThroughputURL") ? jsonConfigObject.getString("uploadThroughputURL") : defaultContainer.getUploadThroughputURL();
				qosServerResponseTestUrl = jsonConfigObject.has("qosServerResponseTestUrl") ? jsonConfigObject.getString("qosServerResponseTestUrl") : defaultContainer.getQosServerResponseTestUrl();
				serverResponseTestPacketSize = jsonConfigObject.has("serverResponseTestPacketSize") ? jsonConfigObject.getString("serverResponseTestPacketSize") : defaultContainer.getServerResponseTestPacketSize();
				numberOfServerResponseTestPackets = jsonConfigObject.has("numberOfServerResponseTestPackets") ? jsonConfigObject.getString("numberOfServerResponseTestPackets") : defaultContainer.getNumberOfServerResponseTestPackets();
				serverResponseTestTimeout = jsonConfigObject.has("serverResponseTestTimeout") ? jsonConfigObject.getString("serverResponseTestTimeout") : defaultContainer.getServerResponseTestTimeout();
				// Note the JSON key is "serverResponseTestPacketDelay" while the default getter
				// and local variable use the shorter name.
				serverResponsePacketDelay = jsonConfigObject.has("serverResponseTestPacketDelay") ? jsonConfigObject.getString("serverResponseTestPacketDelay") : defaultContainer.getServerResponsePacketDelay();
			}
			else
			{
				throughputTestSize = defaultContainer.getThroughputTestSize();
				throughputTestDownloadTimeout = defaultContainer.getThroughputTestDownloadTimeout();
				throughputTestUploadTimeout = defaultContainer.getThroughputTestUploadTimeout();
				qtServers = defaultContainer.getQtServers();
				downloadThroughputURL = defaultContainer.getDownloadThroughputURL();
				uploadThroughputURL = defaultContainer.getUploadThroughputURL();
				qosServerResponseTestUrl = defaultContainer.getQosServerResponseTestUrl();
				serverResponseTestPacketSize = defaultContainer.getServerResponseTestPacketSize();
				numberOfServerResponseTestPackets = defaultContainer.getNumberOfServerResponseTestPackets();
				serverResponseTestTimeout = defaultContainer.getServerResponseTestTimeout();
				serverResponsePacketDelay = defaultContainer.getServerResponsePacketDelay();
			}


			// The key from generateUniqueKey is passed in, so containers built from identical JSON
			// still receive distinct keys.
			dynamicTestContainer = new TTQoSDynamicTestContainer(mccMncTestFilter, mccTestFilter, ssidTestFilter,
					locationFilter, throughputTestSize, throughputTestDownloadTimeout, throughputTestUploadTimeout,
					minThroughputTestDelta, tutMonthlyQuota, key, qtServers, downloadThroughputURL, uploadThroughputURL,
					qosServerResponseTestUrl, serverResponseTestPacketSize, numberOfServerResponseTestPackets,
					serverResponseTestTimeout,serverResponsePacketDelay);
		}
		catch (Exception e)
		{
			// Return a null container
		}
		return dynamicTestContainer;
	}

	/**
	 * Returns the UpdateManager cached in SdkState, creating and caching one on first use so every
	 * caller shares the same instance. With forceUpdate it also asks the manager to refresh its
	 * configuration, passing isBackground through.
	 */
	static UpdateManager getUpdateManager(Context context, boolean forceUpdate, boolean isBackground)
	{
		UpdateManager tuUpdateManager = SdkState.getUpdateManager();
		if (tuUpdateManager == null)
		{
			tuUpdateManager = UpdateManagerFactory.getAnUpdateManager(context);
			SdkState.setUpdateManager(tuUpdateManager);
		}

		if (forceUpdate)
		{
			tuUpdateManager.refreshConfiguration(isBackground);
		}
		return tuUpdateManager;
	}

	/**
	 * Converts a JSON array into a list of strings with optString; a null array gives an empty
	 * list, and an exception keeps the entries read before it.
	 */
	static ArrayList<String> parseStringList(JSONArray jsonArray)
	{
		ArrayList<String> jsonArrayList = new ArrayList<>();
		if (jsonArray != null)
		{
			try
			{
				for (int i = 0; i < jsonArray.length(); i++)
				{
					String testFilterVal = jsonArray.optString(i);
					jsonArrayList.add(testFilterVal);
				}
			}
			catch (Exception e)
			{
				// Keep the entries parsed so far
				NatLogger.logError(TAG, " Exception getting Network Test Filter: ", e);
			}
		}
		return jsonArrayList;
	}

	/**
	 * Fetches one configuration section (such as "meta" or "nat") as JSON text and flattens its
	 * top-level keys with parseJsonToMap. Returns null when the text is null, empty or not a JSON
	 * object, so callers must check for null before using the map.
	 */
	static Map<String, String> getConfigurationMap(UpdateManager tuUpdateManager, String type)
	{
		Map<String, String> configurationValueMap = null;
		try
		{
			String jsonString = tuUpdateManager.getConfigurationJSON(type);
			if (jsonString != null)
			{

				if (!jsonString.equals(""))
				{
					JSONObject jsonObject = new JSONObject(jsonString);
					configurationValueMap = parseJsonToMap(jsonObject);
				}
			}
		}
		catch (JSONException e)
		{
			NatLogger.logError(TAG, "get configuration for deployment  error   ", e);
		}
		return configurationValueMap;
	}

	/**
	 * Build a container map using the default case as the root
	 *
	 * @param configuration    - Full configuration
	 * @param defaultQosConfig - The default QosConfig used for missing parameters
	 * @return The container map
	 */
	static Map<String, List<TTQoSDynamicTestContainer>> buildContainerMap(String configuration, TTQoSDynamicTestContainer defaultQosConfig)
	{
		// The default container is placed first under its own throughput test size, so the map is
		// never empty and the default stays ahead of dynamic entries of the same size.
		Map<String, List<TTQoSDynamicTestContainer>> copy = new HashMap<>();
		List<TTQoSDynamicTestContainer> configOptions = new ArrayList<>();
		configOptions.add(defaultQosConfig);
		copy.put(defaultQosConfig.getThroughputTestSize(), configOptions);
		// A null, empty or default dynamic configuration leaves only the default entry in the map.
		if (configuration == null || configuration.equals("") || configuration.equals(AppConstants.getDefaultDynamicConfiguration()))
		{
			return copy;
		}
		try
		{
			JSONArray jsonArray = new JSONArray(configuration);
			if (jsonArray.length() == 0)
			{
				return copy;
			}
			// Cleared only after the early returns, so each parsed configuration numbers its
			// duplicate hashes from scratch.
			keyCounts.clear();

			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// Entries are grouped by throughput test size: with a default of size "2" and
				// elements of sizes "2", "2" and "3", the result is {"2":[default,a,b], "3":[c]}.
				TTQoSDynamicTestContainer value = createTestContainer(jsonObject, generateUniqueKey(jsonObject.toString().hashCode()), defaultQosConfig);
				if (copy.keySet().contains(value.getThroughputTestSize()))
				{
					// The existing list is copied before appending, so a list obtained from an
					// earlier get() is not changed by later elements.
					List<TTQoSDynamicTestContainer> oldConfigOptions = new ArrayList<>(copy.get(value.getThroughputTestSize()));
					oldConfigOptions.add(value);
					copy.put(value.getThroughputTestSize(), oldConfigOptions);
				}
				else
				{
					List<TTQoSDynamicTestContainer> newConfigOptions = new ArrayList<>();
					newConfigOptions.add(value);
					copy.put(value.getThroughputTestSize(), newConfigOptions);
				}
			}
		}
		catch (Exception e)
		{
			// Parsing stops at the first failure; the map returned keeps the default and every
			// element added before it.
			NatLogger.logError(TAG, "Error in parsing configuration" + configuration, e);
		}
		return copy;
	}

	/**
	 * Flattens the top-level keys of a JSON object into strings via getString, so nested objects
	 * and arrays come back as their JSON text. A JSONException from getString propagates to the
	 * caller.
	 */
	static Map<String, String> parseJsonToMap(JSONObject jsonObject) throws JSONException
	{
		Map<String, String> valueMap = new HashMap<>();
		for (Iterator<?> iterator = jsonObject.keys(); iterator.hasNext(); )
		{
			String key = (String) iterator.next();
			valueMap.put(key, jsonObject.getString(key));
		}
		return valueMap;
	}

	/**
	 * Applies the "nat" section before the "meta" section, so settings are in place before the
	 * refresh schedule is changed; a null map skips its step.
	 */
	private static void applyConfigurations(UpdateManager tuUpdateManager, Map<String, String> metaDataConfigurationMap, Map<String, String> natConfigurationMap, boolean updateOverwriteFrequency)
	{
		if (natConfigurationMap != null)
		{
			ConfigurationContainer.applyDefaultConfiguration(natConfigurationMap);
		}

		if (metaDataConfigurationMap != null)
		{
			applyUpdateFrequency(metaDataConfigurationMap, tuUpdateManager, updateOverwriteFrequency);
		}
	}

	/**
	 * Sets the automatic refresh schedule from the "updateFrequency" meta value. "0" stops refresh
	 * and zeroes automaticRefreshTime; a positive value enables it and stores the value, for
	 * example "3600" stores 3600. A missing or empty value stops refresh but leaves
	 * automaticRefreshTime unchanged, and an unparsable value is logged and also stops refresh.
	 */
	private static void applyUpdateFrequency(Map<String, String> goConfiguration, UpdateManager tuUpdateManager, boolean updateOverwriteFrequency)
	{
		try
		{
			String updateFrequencyStr = goConfiguration.get("updateFrequency");

			if ((updateFrequencyStr != null) && (!updateFrequencyStr.equals("")))
			{
				long updateFrequency = Long.parseLong(updateFrequencyStr);
				if (updateFrequency == 0)
				{
					tuUpdateManager.stopAutomaticRefresh();
					automaticRefreshEnabled = false;
					automaticRefreshTime = 0;
				}
				else
				{
					automaticRefreshEnabled = true;
					automaticRefreshTime = updateFrequency;
					ConfigurationContainer.setRefreshTimeValue(updateFrequency);

					// The live UpdateManager is rescheduled only when the SDK is running and the
					// caller asked to overwrite the frequency; otherwise the new value sits in the
					// static fields until restartAutomaticRefresh or a later call uses it.
					if (TNAT_SDK.isRunning())
					{
						if (updateOverwriteFrequency)
						{
							// Stopped first so the new delay and period are in place before
							// startAutomaticRefresh runs; the first refresh waits the seconds
							// AutomatedCollection reports as remaining.
							tuUpdateManager.stopAutomaticRefresh();
							tuUpdateManager.setAutomaticRefreshTimeDelay(AutomatedCollection.remainingRefreshSeconds(SdkState.getContext()));
							tuUpdateManager.setAutomaticRefreshTime(updateFrequency);
							tuUpdateManager.startAutomaticRefresh();
						}
					}
				}
			}
			else
			{
				tuUpdateManager.stopAutomaticRefresh();
				automaticRefreshEnabled = false;
			}

		}
		catch (Exception e)
		{
			NatLogger.logError(TAG, "Parse out meta data  error", e);
			tuUpdateManager.stopAutomaticRefresh();
			automaticRefreshEnabled = false;
		}
	}

	/**
	 * A foreground call that overrides the signature queues a SignatureVerificationTask under
	 * "DOWNLOAD_NEW_DSC" and returns true without waiting for it. Any other call loads
	 * synchronously and returns loadConfiguration's result; that path passes false for
	 * sendConfigBroadcastOnly, so a positive update frequency may reschedule the running refresh.
	 */
	static boolean setConfiguration(Context context, boolean overrideSignature, boolean updateConfig, boolean isBackground)
	{
		if (overrideSignature && !isBackground)
		{
			SignatureVerificationTask svt = new SignatureVerificationTask(context, true, updateConfig);
			NetworkQueueController.enqueueIfAllowed(svt, "DOWNLOAD_NEW_DSC");
			return true;
		}
		else
		{
			return loadConfiguration(context, overrideSignature, updateConfig, false);
		}
	}

	/**
	 * Validates and stores each setting in the static holders, using a built-in default wherever a
	 * value is null, then builds the default QoS container and the dynamic container map. The
	 * steps run in a fixed order and stop at the first exception (for example a
	 * NumberFormatException from "abc"), which is logged and makes the method return false;
	 * settings stored before the failure stay in effect.
	 */
	static boolean applyConfigurationValues(String periodicServerResponseTestEnabledStr, String periodicThroughputTestEnabledStr,
											String qosTestOnConnectivityChangeEnabledStr, String throughputTestOverCellularEnabledStr, String serverResponseTestOverCellularEnabledStr,
											String collectingWifiScansEnabledStr, String periodicExportFrequencyStr, String exportingOnCellularEnabledStr,
											String exportingOnWiFiEnabledStr, String collectingAppDataUsageStr, String locationUpdateDistanceStr, String locationUpdateTimeStr,
											String locationRequestTypeStr, String locationServerResponseTestDeltaStr, String locationThroughputTestDeltaStr,
											String serverResponseTestFrequencyStr, String throughputTestFrequencyStr, String softFileSizeLimitationStr,
											String hardFileSizeLimitationStr, String serverResponseTestNumberOfPacketsStr, String serverResponseTestPacketSizeStr,
											String serverResponseTestTimeoutStr, String throughputTestDownloadTimeoutStr, String throughputTestSizeStr,
											String throughputTestUploadTimeoutStr, String qosServerResponseTestUrlStr, String downloadThroughputTestUrlStr,
											String uploadThroughputTestUrlStr, JSONArray qosTestQTServersStr, String passiveModeEnabledStr, String qosTestOnLocationChangeEnabledStr,
											String exportErrorLogsWithDataStr, JSONArray testFilterSSIDStr, JSONArray testFilterMCCMNCStr, JSONArray testFilterMCCStr,
											JSONArray locationFilterStr, String minPassiveTestDeltaStr, String minResponseTestDeltaStr, String minThroughputTestDeltaStr,
											String numberOfAppsToTrackStr, String includeSystemAppsStr, JSONArray systemAppsStr, String throughputTestOverWifiEnabledStr, String serverResponseTestOverWifiEnabledStr
												,String serverResponseTestDelayStr, String fullDynamicConfigStr)
	{
		try
		{
			// Set before any parsing, so it stays true even when a later step fails and the method
			// returns false.
			configurationSet = true;

			// Shared empty list used when a system apps array is present but empty or starts with
			// null.
			ArrayList<String> emptyList = new ArrayList<>();

			if (passiveModeEnabledStr != null)
			{
				// Boolean.parseBoolean yields true only for "true" in any letter case; "yes" or
				// "1" give false.
				AutomationConfiguration.setPassiveModeEnabled(Boolean.parseBoolean(passiveModeEnabledStr));
			}
			else
			{
				AutomationConfiguration.setPassiveModeEnabled(AppConstants.DEFAULT_PASSIVE_MODE_ENABLED);
			}

			if (qosTestOnLocationChangeEnabledStr != null)
			{
				AutomationConfiguration.setQoSTestOnLocationChange(Boolean.parseBoolean(qosTestOnLocationChangeEnabledStr));
			}
			else
			{
				AutomationConfiguration.setQoSTestOnLocationChange(AppConstants.DEFAULT_QOS_TEST_ON_LOCATION_CHANGE);
			}

			if (periodicServerResponseTestEnabledStr != null)
			{
				AutomationConfiguration.enablePeriodicServerResponseTest(Boolean.parseBoolean(periodicServerResponseTestEnabledStr));
			}
			else
			{
				AutomationConfiguration.enablePeriodicServerResponseTest(true);
			}

			if (periodicThroughputTestEnabledStr != null)
			{
				AutomationConfiguration.enablePeriodicThroughputTest(Boolean.parseBoolean(periodicThroughputTestEnabledStr));
			}
			else
			{
				AutomationConfiguration.enablePeriodicThroughputTest(true);
			}

			if (qosTestOnConnectivityChangeEnabledStr != null)
			{
				AutomationConfiguration.enableQoSTestOnConnectivityChange(Boolean.parseBoolean(qosTestOnConnectivityChangeEnabledStr));
			}
			else
			{
				AutomationConfiguration.enableQoSTestOnConnectivityChange(true);
			}

			if (throughputTestOverCellularEnabledStr != null)
			{
				AutomationConfiguration.enableThroughputTestOverCellular(Boolean.parseBoolean(throughputTestOverCellularEnabledStr));
			}
			else
			{
				AutomationConfiguration.enableThroughputTestOverCellular(false);
			}

			if (serverResponseTestOverCellularEnabledStr != null)
			{
				AutomationConfiguration.enableServerResponseTestOverCellular(Boolean.parseBoolean(serverResponseTestOverCellularEnabledStr));
			}
			else
			{
				AutomationConfiguration.enableServerResponseTestOverCellular(true);
			}

			if(throughputTestOverWifiEnabledStr != null)
			{
				AutomationConfiguration.enableThroughputTestOverWifi(Boolean.parseBoolean(throughputTestOverWifiEnabledStr));
			}
			else
			{
				AutomationConfiguration.enableThroughputTestOverWifi(false);
			}

			if(serverResponseTestOverWifiEnabledStr != null)
			{
				AutomationConfiguration.enableServerResponseTestOverWifi(Boolean.parseBoolean(serverResponseTestOverWifiEnabledStr));
			}
			else
			{
				AutomationConfiguration.enableServerResponseTestOverWifi(false);
			}

			if (exportErrorLogsWithDataStr != null)
			{
				AutomationConfiguration.setExportingLogsWithData(Boolean.parseBoolean(exportErrorLogsWithDataStr));
			}
			else
			{
				AutomationConfiguration.setExportingLogsWithData(AppConstants.DEFAULT_EXPORT_ERROR_LOGS_WITH_DATA);
			}

			if (collectingWifiScansEnabledStr != null)
			{
				AutomationConfiguration.enableCollectingWifiScans(Boolean.parseBoolean(collectingWifiScansEnabledStr));
			}
			else
			{
				AutomationConfiguration.enableCollectingWifiScans(false);
			}

			if (periodicExportFrequencyStr != null)
			{
				// Compared as text, so only exactly "0" disables export; the frequency is then
				// stored as parsed, so "0" also stores a frequency of 0.
				if (periodicExportFrequencyStr.equals("0"))
				{
					AutomationConfiguration.setPeriodicExportEnabled(false);
				}
				else
				{
					AutomationConfiguration.setPeriodicExportEnabled(true);
				}
				AutomationConfiguration.setPeriodicExportTimerFrequency(Integer.parseInt(periodicExportFrequencyStr));
			}
			else
			{
				// A missing frequency restores 1440 but leaves the export enabled flag as it was.
				AutomationConfiguration.setPeriodicExportTimerFrequency(1440);
			}

			if (exportingOnCellularEnabledStr != null)
			{
				AutomationConfiguration.setExportingOnCellular(Boolean.parseBoolean(exportingOnCellularEnabledStr));
			}
			else
			{
				AutomationConfiguration.setExportingOnCellular(AppConstants.DEFAULT_EXPORT_ON_CELLULAR);
			}

			if (exportingOnWiFiEnabledStr != null)
			{
				AutomationConfiguration.setExportingOnWifi(Boolean.parseBoolean(exportingOnWiFiEnabledStr));
			}
			else
			{
				AutomationConfiguration.setExportingOnWifi(AppConstants.DEFAULT_EXPORT_ON_WIFI);
			}

			if (collectingAppDataUsageStr != null)
			{
				AutomationConfiguration.enableCollectingAppDataUsage(Boolean.parseBoolean(collectingAppDataUsageStr));
			}
			else
			{
				AutomationConfiguration.enableCollectingAppDataUsage(AppConstants.DEFAULT_COLLECT_APP_DATA_USAGE);
			}

			if (numberOfAppsToTrackStr != null)
			{
				AutomationConfiguration.setNumberOfApplicationsToTrack(Integer.parseInt(numberOfAppsToTrackStr));
			}
			else
			{
				AutomationConfiguration.setNumberOfApplicationsToTrack(AppConstants.DEFAULT_NUMBER_OF_APPS_TO_TRACK);
			}

			if (includeSystemAppsStr != null)
			{
				AutomationConfiguration.setIncludeSystemApps(Boolean.parseBoolean(includeSystemAppsStr));
			}
			else
			{
				AutomationConfiguration.setIncludeSystemApps(AppConstants.DEFAULT_INCLUDE_SYSTEM_APPS);
			}

			if (systemAppsStr != null)
			{
				ArrayList<String> testFilterSystemAppsInt = emptyList;

				// isNull(0) is also true for an empty array, so an empty array or one whose first
				// entry is null clears the list; only a null argument restores the default apps.
				// applyDefaultConfiguration passes an empty array when the key is missing, so
				// through that path a missing key clears the list.
				if (!systemAppsStr.isNull(0) && systemAppsStr.length() != 0)
				{
					testFilterSystemAppsInt = ConfigurationContainer.parseStringList(systemAppsStr);
				}
				AutomationConfiguration.setSystemAppsToInclude(testFilterSystemAppsInt);
			}
			else
			{
				AutomationConfiguration.setSystemAppsToInclude(AppConstants.DEFAULT_SYSTEM_APPS_TO_INCLUDE);
			}

			ArrayList<String> testFilterSSIDInt;
			if (testFilterSSIDStr != null)
			{
				// Unlike the system apps list, an empty array or a null first entry falls back to
				// the default filter here.
				if (!testFilterSSIDStr.isNull(0) && testFilterSSIDStr.length() != 0)
				{
					testFilterSSIDInt = ConfigurationContainer.parseStringList(testFilterSSIDStr);
				}
				else
				{
					testFilterSSIDInt = AppConstants.DEFAULT_SSID_TEST_FILTER;
				}
			}
			else
			{
				testFilterSSIDInt = AppConstants.DEFAULT_SSID_TEST_FILTER;
			}
			AutomationConfiguration.setSSIDTestFilter(testFilterSSIDInt);

			ArrayList<String> testFilterMCCMNCInt;
			if (testFilterMCCMNCStr != null)
			{
				if (!testFilterMCCMNCStr.isNull(0) && testFilterMCCMNCStr.length() != 0)
				{
					testFilterMCCMNCInt = ConfigurationContainer.parseStringList(testFilterMCCMNCStr);
				}
				else
				{
					testFilterMCCMNCInt = AppConstants.DEFAULT_MCCMNC_TEST_FILTER;
				}
			}
			else
			{
				testFilterMCCMNCInt = AppConstants.DEFAULT_MCCMNC_TEST_FILTER;
			}
			AutomationConfiguration.setMCCMNCTestFilter(testFilterMCCMNCInt);

			ArrayList<String> testFilterMCCInt;
			if (testFilterMCCStr != null)
			{
				if (!testFilterMCCStr.isNull(0) && testFilterMCCStr.length() != 0)
				{
					testFilterMCCInt = ConfigurationContainer.parseStringList(testFilterMCCStr);
				}
				else
				{
					testFilterMCCInt = AppConstants.DEFAULT_MCC_TEST_FILTER;
				}
			}
			else
			{
				testFilterMCCInt = AppConstants.DEFAULT_MCC_TEST_FILTER;
			}
			AutomationConfiguration.setMCCCountryTestFilter(testFilterMCCInt);

			ArrayList<Double[]> testFilterLocationInt;
			if (locationFilterStr != null)
			{
				if (!locationFilterStr.isNull(0) && locationFilterStr.length() != 0)
				{
					// Entries that are not four numbers are dropped by parseLocationFilters, so a
					// non-empty array can still yield an empty filter list.
					testFilterLocationInt = ConfigurationContainer.parseLocationFilters(locationFilterStr);
				}
				else
				{
					testFilterLocationInt = AppConstants.DEFAULT_LOCATION_FILTER;
				}
			}
			else
			{
				testFilterLocationInt = AppConstants.DEFAULT_LOCATION_FILTER;
			}
			AutomationConfiguration.setLocationFilter(testFilterLocationInt);

			if (minPassiveTestDeltaStr != null)
			{
				AutomationConfiguration.setMinPassiveTestDelta(Long.parseLong(minPassiveTestDeltaStr));
			}
			else
			{
				AutomationConfiguration.setMinPassiveTestDelta(AppConstants.DEFAULT_MIN_PASSIVE_TEST_DELTA);
			}

			if (minResponseTestDeltaStr != null)
			{
				AutomationConfiguration.setMinResponseTestDelta(Long.parseLong(minResponseTestDeltaStr));
			}
			else
			{
				AutomationConfiguration.setMinResponseTestDelta(AppConstants.DEFAULT_MIN_RESPONSE_TEST_DELTA);
			}

			// Kept in a local as well because the default container below needs the same value.
			long minThroughputTestDelta;
			if (minThroughputTestDeltaStr != null)
			{
				minThroughputTestDelta = Long.parseLong(minThroughputTestDeltaStr);
			}
			else
			{
				minThroughputTestDelta = AppConstants.DEFAULT_MIN_THROUGHPUT_TEST_DELTA;
			}
			AutomationConfiguration.setMinThroughputTestDelta(minThroughputTestDelta);


			if (throughputTestFrequencyStr != null)
			{
				AutomationConfiguration.setPeriodicThroughputFrequency(Integer.parseInt(throughputTestFrequencyStr));
			}
			else
			{
				AutomationConfiguration.setPeriodicThroughputFrequency(300);
			}

			if (serverResponseTestFrequencyStr != null)
			{
				AutomationConfiguration.setServerResponseTestFrequency(Integer.parseInt(serverResponseTestFrequencyStr));
			}
			else
			{
				AutomationConfiguration.setServerResponseTestFrequency(60);
			}

			if (locationUpdateDistanceStr != null)
			{
				LocationConfiguration.setLocationUpdateDistance(Integer.parseInt(locationUpdateDistanceStr));
			}
			else
			{
				LocationConfiguration.setLocationUpdateDistance(30);
			}

			if (locationUpdateTimeStr != null)
			{
				LocationConfiguration.setLocationUpdateTime(Integer.parseInt(locationUpdateTimeStr));
			}
			else
			{
				LocationConfiguration.setLocationUpdateTime(20);
			}

			if (locationRequestTypeStr != null)
			{
				// The configured type is 1-based: "1" selects values()[0]; "0" or a number above
				// the enum's size throws ArrayIndexOutOfBoundsException, which ends the method
				// with false.
				LocationConfiguration.setLocationType(TNAT_SDK.TTNATLocationRequestType.values()[Integer.parseInt(locationRequestTypeStr) - 1]);
			}
			else
			{
				LocationConfiguration.setLocationType(AppConstants.DEFAULT_LOCATION_REQUEST_TYPE);
			}

			if (locationServerResponseTestDeltaStr != null)
			{
				LocationConfiguration.setLocationServerResponseTestDelta(Integer.parseInt(locationServerResponseTestDeltaStr));
			}
			else
			{
				LocationConfiguration.setLocationServerResponseTestDelta(1);
			}

			if (locationThroughputTestDeltaStr != null)
			{
				LocationConfiguration.setLocationThroughputTestDelta(Integer.parseInt(locationThroughputTestDeltaStr));
			}
			else
			{
				LocationConfiguration.setLocationThroughputTestDelta(1);
			}

			if (softFileSizeLimitationStr != null)
			{
				// Parsed with Integer.parseInt, so a limit above Integer.MAX_VALUE throws
				// NumberFormatException and ends the method with false.
				TNAT_SDK_SystemConfiguration.setSoftFileSizeLimitation(Integer.parseInt(softFileSizeLimitationStr));

			}
			else
			{
				TNAT_SDK_SystemConfiguration.setSoftFileSizeLimitation(5242880);
			}

			if (hardFileSizeLimitationStr != null)
			{
				TNAT_SDK_SystemConfiguration.setHardFileSizeLimitation(Integer.parseInt(hardFileSizeLimitationStr));

			}
			else
			{
				TNAT_SDK_SystemConfiguration.setHardFileSizeLimitation(8388608);
			}

			// This value and the ones parsed after it are kept in locals because the default
			// container is built from them further down.
			int serverResponseNumberOfPackets;
			if (serverResponseTestNumberOfPacketsStr != null)
			{
				serverResponseNumberOfPackets = Integer.parseInt(serverResponseTestNumberOfPacketsStr);

			}
			else
			{
				serverResponseNumberOfPackets = AppConstants.DEFAULT_NUMBER_OF_SERVER_RESPONSE_PACKETS;
			}
			TNAT_SDK_QOS_Configuration.setNumberOfServerResponseTestPackets(serverResponseNumberOfPackets);

			int serverResponsePacketSize;
			if (serverResponseTestPacketSizeStr != null)
			{
				serverResponsePacketSize = Integer.parseInt(serverResponseTestPacketSizeStr);
			}
			else
			{
				serverResponsePacketSize = AppConstants.DEFAULT_SERVER_RESPONSE_PACKET_SIZE;
			}
			TNAT_SDK_QOS_Configuration.setServerResponseTestPacketSize(serverResponsePacketSize);

			int serverResponseTimeOut;
			if (serverResponseTestTimeoutStr != null)
			{
				serverResponseTimeOut = Integer.parseInt(serverResponseTestTimeoutStr);
			}
			else
			{
				serverResponseTimeOut = AppConstants.DEFAULT_SERVER_RESPONSE_TIMEOUT;
			}
			TNAT_SDK_QOS_Configuration.setServerResponseTestTimeOut(serverResponseTimeOut);

			int packetDelay;
			if (serverResponseTestDelayStr != null)
			{
				packetDelay = Integer.parseInt(serverResponseTestDelayStr);
			}
			else
			{
				packetDelay = AppConstants.DEFAULT_SERVER_RESPONSE_PACKET_DELAY;
			}
			TNAT_SDK_QOS_Configuration.setServerResponseTestPacketDelay(packetDelay);

			int downloadThroughputTimeoutValue;
			if (throughputTestDownloadTimeoutStr != null)
			{
				downloadThroughputTimeoutValue = Integer.parseInt(throughputTestDownloadTimeoutStr);
			}
			else
			{
				downloadThroughputTimeoutValue = AppConstants.DEFAULT_DOWNLOAD_TIMEOUT;
			}
			TNAT_SDK_QOS_Configuration.setThroughputTestDownloadTimeOut(downloadThroughputTimeoutValue);


			int uploadThroughputTimeoutValue;
			if (throughputTestUploadTimeoutStr != null)
			{
				uploadThroughputTimeoutValue = Integer.parseInt(throughputTestUploadTimeoutStr);
			}
			else
			{
				uploadThroughputTimeoutValue = AppConstants.DEFAULT_UPLOAD_TIMEOUT;
			}
			TNAT_SDK_QOS_Configuration.setThroughputTestUploadTimeOut(uploadThroughputTimeoutValue);



			TTQoSTestSize.TestSize testSize;
			if (throughputTestSizeStr != null)
			{
				// The number is mapped through TestSize.getTestSizeFromInt; the container map
				// later groups by this size's number value.
				testSize = TTQoSTestSize.TestSize.getTestSizeFromInt(Integer.parseInt(throughputTestSizeStr));
			}
			else
			{
				testSize = AppConstants.DEFAULT_THROUGHPUT_TEST_SIZE;
			}
			TNAT_SDK_QOS_Configuration.setThroughputTestSize(testSize);

			String throughputTestUrl;
			if (downloadThroughputTestUrlStr != null)
			{
				throughputTestUrl = downloadThroughputTestUrlStr;
			}
			else
			{
				throughputTestUrl = AppConstants.getDefaultDownloadUrl();
			}

			// The URLs and servers go to preferences under "DownloadURL", "UploadURL",
			// "ServerResponseURL" and "QTServers", the keys getCurrentContainer reads back.
			TUConfiguration.setValueFromPreferenceKey(SdkState.getContext(), "DownloadURL", throughputTestUrl);

			String uploadUrl;
			if (uploadThroughputTestUrlStr != null)
			{
				uploadUrl = uploadThroughputTestUrlStr;
			}
			else
			{
				uploadUrl = AppConstants.getDefaultUploadUrl();
			}

			TUConfiguration.setValueFromPreferenceKey(SdkState.getContext(), "UploadURL", uploadUrl);

			String qosServerResponseTestUrl;
			if (qosServerResponseTestUrlStr != null)
			{
				qosServerResponseTestUrl = qosServerResponseTestUrlStr;

			}
			else
			{
				qosServerResponseTestUrl = AppConstants.getDefaultServerResponseUrl();
			}

			TUConfiguration.setValueFromPreferenceKey(SdkState.getContext(), "ServerResponseURL", qosServerResponseTestUrl);

			JSONObject qtServers;

			if (qosTestQTServersStr != null)
			{
				// Wraps the array as {"qtServers":[...]}, the shape createTestContainer also
				// produces; with no array an empty object is stored.
				qtServers = new JSONObject().put("qtServers", qosTestQTServersStr);
			}
			else
			{
				qtServers = new JSONObject();
			}
			TUConfiguration.setValueFromPreferenceKey(SdkState.getContext(), "QTServers", qtServers.toString());
			// Describes the settings just applied, with quota "0" and key "default"; it is the
			// root of the container map and supplies the fallback for every key missing from a
			// dynamic element.
			TTQoSDynamicTestContainer defaultConfiguration = new TTQoSDynamicTestContainer(new JSONArray(testFilterMCCMNCInt), new JSONArray(testFilterMCCInt), new JSONArray(testFilterSSIDInt),
					new JSONArray(testFilterLocationInt), String.valueOf(testSize.getNumberValue()), String.valueOf(downloadThroughputTimeoutValue), String.valueOf(uploadThroughputTimeoutValue),
					String.valueOf(minThroughputTestDelta), "0", "default", qtServers, throughputTestUrl, uploadUrl, qosServerResponseTestUrl, String.valueOf(serverResponsePacketSize),
					String.valueOf(serverResponseNumberOfPackets), String.valueOf(serverResponseTimeOut), String.valueOf(packetDelay));

			if (fullDynamicConfigStr != null && fullDynamicConfigStr.length() != 0)
			{
				// The stored value defaults to "", so the first non-empty dynamic configuration
				// always counts as changed and clears the QoS test preferences.
				String previousFullDynamicConfig = TNAT_SDK_QoSTEST_Preference.getFullDynamicConfig(SdkState.getContext(), "");
				if (!previousFullDynamicConfig.equals(fullDynamicConfigStr))
				{
					TNAT_SDK_QoSTEST_Preference.clearPreferences(SdkState.getContext());
				}
				// Stored after the comparison so the next load compares against this
				// configuration.
				TNAT_SDK_QoSTEST_Preference.setFullDynamicConfig(SdkState.getContext(), fullDynamicConfigStr);
				SdkState.setQosTestMap(buildContainerMap(fullDynamicConfigStr, defaultConfiguration));
			}
			else
			{
				// Without a dynamic configuration, preferences are cleared and the map holds only
				// the default container.
				TNAT_SDK_QoSTEST_Preference.clearPreferences(SdkState.getContext());
				SdkState.setQosTestMap(buildContainerMap("", defaultConfiguration));
			}

			return true;
		}
		catch (Exception e)
		{
			NatLogger.logError(TAG, "Input configuration  error   ", e);
			return false;
		}
	}

	/**
	 * Pushes the static refresh state to the shared UpdateManager: when enabled it stops, sets
	 * automaticRefreshTime and starts again so the new period applies; when disabled it zeroes the
	 * time and stops.
	 */
	static void restartAutomaticRefresh()
	{
		UpdateManager tuUpdateManager = ConfigurationContainer.getUpdateManager(SdkState.getContext(), false, false);
		if (ConfigurationContainer.automaticRefreshEnabled)
		{
			tuUpdateManager.stopAutomaticRefresh();
			tuUpdateManager.setAutomaticRefreshTime(ConfigurationContainer.automaticRefreshTime);
			tuUpdateManager.startAutomaticRefresh();

		}
		else
		{
			tuUpdateManager.setAutomaticRefreshTime(0);
			tuUpdateManager.stopAutomaticRefresh();
		}
	}

	static void stopConfigurationRefresh()
	{
		// Uses the cached UpdateManager without forcing a refresh, so only the schedule stops.
		UpdateManager tuUpdateManager = ConfigurationContainer.getUpdateManager(SdkState.getContext(), false, false);
		tuUpdateManager.stopAutomaticRefresh();
	}

	static void restartCollectionLifecycle()
	{
		try
		{
			// The stopped flag is cleared before starting so the lifecycle does not see the SDK as
			// stopped; any exception is logged and not rethrown.
			AutomatedCollection.setSdkStopped(false);
			AutomatedCollection.startCollectionLifecycle(false);
		}
		catch (Exception e)
		{
			NatLogger.logError(TAG, "Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Rebuilds a container from the values currently held by the settings classes and preferences,
	 * in the same shape as the default container made in applyConfigurationValues. Stored JSON
	 * that fails to parse gives an empty qtServers object, and a URL preference that is null falls
	 * back to the AppConstants default; an empty stored URL is kept as it is.
	 */
	static TTQoSDynamicTestContainer getCurrentContainer()
	{
		JSONObject qtServers = new JSONObject();
		String qtServersString = TUConfiguration.getValueFromPreferenceKey(SdkState.getContext(), "QTServers");
		if ((qtServersString != null) && (!qtServersString.equals("")))
		{
			try {
				qtServers = new JSONObject(qtServersString);
			} catch (JSONException e) {
				qtServers = new JSONObject();
			}
		}

		String downloadUrl = TUConfiguration.getValueFromPreferenceKey(SdkState.getContext(), "DownloadURL");

		if (downloadUrl == null)
		{
			downloadUrl = AppConstants.getDefaultDownloadUrl();
		}

		String uploadUrl = TUConfiguration.getValueFromPreferenceKey(SdkState.getContext(), "UploadURL");

		if (uploadUrl == null)
		{
			uploadUrl = AppConstants.getDefaultUploadUrl();
		}

		String serverResponseUrl = TUConfiguration.getValueFromPreferenceKey(SdkState.getContext(), "ServerResponseURL");

		if (serverResponseUrl == null)
		{
			serverResponseUrl = AppConstants.getDefaultServerResponseUrl();
		}

		return new TTQoSDynamicTestContainer(new JSONArray(AutomationConfiguration.getMCCMNCTestFilter()),
				new JSONArray(AutomationConfiguration.getMCCCountryTestFilter()),
				new JSONArray(AutomationConfiguration.getSSIDTestFilter()),
				new JSONArray(AutomationConfiguration.getLocationFilter()),
				String.valueOf(TNAT_SDK_QOS_Configuration.getThroughputTestSize().getNumberValue()),
				String.valueOf(TNAT_SDK_QOS_Configuration.getThroughputTestDownloadTimeOut()),
				String.valueOf(TNAT_SDK_QOS_Configuration.getThroughputTestUploadTimeOut()),
				String.valueOf(AutomationConfiguration.getMinThroughputTestDelta()),
				"0", "default", qtServers, downloadUrl, uploadUrl, serverResponseUrl,
				String.valueOf(TNAT_SDK_QOS_Configuration.getServerResponseTestPacketSize()),
				String.valueOf(TNAT_SDK_QOS_Configuration.getNumberOfServerResponseTestPackets()),
				String.valueOf(TNAT_SDK_QOS_Configuration.getServerResponseTestTimeOut()),String.valueOf(TNAT_SDK_QOS_Configuration.getServerResponseTestPacketDelay()));

	}

	static long getAutomaticRefreshTime()
	{
		return ConfigurationContainer.automaticRefreshTime;
	}

	/**
	 * Reads location filters as arrays of exactly four numbers; for [[1,2,3,4],[5,6]] the result
	 * holds one entry, because other lengths are skipped. A non-array or non-numeric entry throws
	 * JSONException, which is logged, and the entries read before it are kept.
	 */
	static ArrayList<Double[]> parseLocationFilters(JSONArray jsonArray)
	{
		ArrayList<Double[]> jsonArrayList = new ArrayList<>();
		if (jsonArray != null)
		{
			try
			{
				for (int i = 0; i < jsonArray.length(); i++)
				{

					JSONArray locationArray = jsonArray.getJSONArray(i);
					if (locationArray.length() == 4)
					{
						jsonArrayList.add(new Double[]
								{locationArray.getDouble(0),
										locationArray.getDouble(1),
										locationArray.getDouble(2),
										locationArray.getDouble(3),
								});
					}
				}
			}
			catch (JSONException e)
			{
				NatLogger.logError(TAG, " JSONException getting Location Filter: ", e);
			}
		}

		return jsonArrayList;
	}

	/**
	 * With override, forces an UpdateManager refresh and applies configuration only when a new
	 * signature arrived: previous "A" and new "A", or a new null, fail; previous null and new "B"
	 * succeed. Without override it applies what the manager already holds. Both outcomes are
	 * broadcast.
	 */
	private static boolean loadConfiguration(Context context, boolean override, boolean updateOverwriteFrequency, boolean sendConfigBroadcastOnly)
	{
		UpdateManager tuUpdateManager;
		boolean success = true;
		if (override)
		{
			// Read before the forced refresh so the signature after it can be compared.
			String lastSignature = getSignature();
			// updateOverwriteFrequency is passed as getUpdateManager's isBackground argument for
			// the forced refresh.
			tuUpdateManager = getUpdateManager(context, true, updateOverwriteFrequency);
			String signature = getSignature();

			// Nothing to apply unless a new signature came with the refresh
			if((lastSignature != null))
			{
				if((signature == null) || (lastSignature.equals(signature)))
				{
					success = false;
				}

			}
			else
			{
				if(signature == null)
				{
					success = false;
				}
			}
		}
		else
		{
			tuUpdateManager = getUpdateManager(context, false, updateOverwriteFrequency);
		}

		if(!success)
    	{
    		// Failure is broadcast and nothing is applied, leaving the current settings and
    		// refresh schedule untouched.
    		sendConfigurationBroadcast(success);
    		return false;
    	}
    	
		Map<String, String> metaConfigurationMap = getConfigurationMap(tuUpdateManager, "meta");
		Map<String, String> natConfigurationMap = getConfigurationMap(tuUpdateManager, "nat");

		// The overwrite flag is the inverse of sendConfigBroadcastOnly, so background refreshes
		// from refreshConfiguration store a new frequency without rescheduling the running
		// refresh.
		ConfigurationContainer.applyConfigurations(tuUpdateManager, metaConfigurationMap, natConfigurationMap, !sendConfigBroadcastOnly);
		// success is still true here, so the broadcast carries true whatever applyConfigurations
		// did with the fetched maps.
		sendConfigurationBroadcast(success);
		return true;
	}

	/**
	 * Reads the "default" object from the "nat" section, gathers each setting under its JSON key
	 * (for example "enablePassiveTest" for passive mode and "enableApplicationDataUsage" for app
	 * data usage), and hands them to applyConfigurationValues along with the "dynamic" text.
	 * Returns false when there is no "default" entry or a checked exception occurs; runtime
	 * exceptions are logged and rethrown.
	 */
	static boolean applyDefaultConfiguration(Map<String, String> natConfigurationMap)
	{
		String configurationString = "";
		try
		{

			configurationString = natConfigurationMap.get("default");
			if (configurationString == null)
			{
				return false;
			}

			JSONObject jsonObject = new JSONObject(configurationString);
			// Used for scalar values; arrays are read from jsonObject itself below because the map
			// holds them only as text.
			Map<String, String> configurationMap = ConfigurationContainer.parseJsonToMap(jsonObject);

			String periodicServerResponseTestEnabledStr = configurationMap.get("enablePeriodicServerResponseTest");
			String periodicThroughputTestEnabledStr = configurationMap.get("enablePeriodicThroughputTest");
			String qosTestOnConnectivityChangeStr = configurationMap.get("enableQoSTestOnConnectivityChange");
			String qosTestOnLocationChangeStr = configurationMap.get("enableQoSTestOnLocationChange");
			String throughputTestOverCellularEnabledStr = configurationMap.get("enableThroughputTestOverCellular");
			String serverResponseTestOverCellularEnabledStr = configurationMap.get("enableServerResponseTestOverCellular");
			String throughputTestOverWifiEnabledStr = configurationMap.get("enableThroughputTestOverWifi");
			String serverResponseTestOverWifiEnabledStr = configurationMap.get("enableServerResponseTestOverWifi");
			String passiveModeEnabledStr = configurationMap.get("enablePassiveTest");
			String collectingWifiScansEnabledStr = configurationMap.get("enableCollectingWifiScans");
			String exportingOnCellularEnabledStr = configurationMap.get("exportOnCellular");
			String exportingOnWiFiEnabledStr = configurationMap.get("exportOnWiFi");
			String periodicExportFrequencyStr = configurationMap.get("exportFrequency");
			String exportErrorLogsWithDataStr = configurationMap.get("exportErrorLogsWithData");

			// An empty array stands in for a missing key, which applyConfigurationValues turns
			// into the default filter.
			JSONArray testFilterSSID = new JSONArray();
			if (jsonObject.has("ssidTestFilter"))
			{
				testFilterSSID = jsonObject.getJSONArray("ssidTestFilter");
			}

			JSONArray testFilterMCCMNC = new JSONArray();
			if (jsonObject.has("mccmncTestFilter"))
			{
				testFilterMCCMNC = jsonObject.getJSONArray("mccmncTestFilter");
			}

			JSONArray testFilterMCC = new JSONArray();
			if (jsonObject.has("mccTestFilter"))
			{
				testFilterMCC = jsonObject.getJSONArray("mccTestFilter");
			}

			JSONArray filterLocation = new JSONArray();
			if (jsonObject.has("locationFilter"))
			{
				filterLocation = jsonObject.getJSONArray("locationFilter");
			}

			String locationUpdateDistanceStr = configurationMap.get("locationUpdateDistance");
			String locationUpdateTimeStr = configurationMap.get("locationUpdateTime");
			String locationRequestTypeStr = configurationMap.get("locationRequestType");
			String locationServerResponseTestDeltaStr = configurationMap.get("locationServerResponseTestDelta");
			String locationThroughputTestDeltaStr = configurationMap.get("locationThroughputTestDelta");
			String minPassiveTestDeltaStr = configurationMap.get("minPassiveTestDelta");
			String minResponseTestDeltaStr = configurationMap.get("minResponseTestDelta");
			String minThroughputTestDeltaStr = configurationMap.get("minThroughputTestDelta");
			String serverResponseTestFrequencyStr = configurationMap.get("periodicServerResponseTestFrequency");
			String throughputTestFrequencyStr = configurationMap.get("periodicThroughputTestFrequency");
			String softFileSizeLimitationStr = configurationMap.get("softFileSizeLimitation");
			String hardFileSizeLimitationStr = configurationMap.get("hardFileSizeLimitation");
			String collectingAppDataUsageStr = configurationMap.get("enableApplicationDataUsage");
			String numberOfApplicationsToTrack = configurationMap.get("numberOfApplicationsToTrack");
			String includeSystemAppsStr = configurationMap.get("includeSystemApps");
			JSONArray systemApps = new JSONArray();
			if (jsonObject.has("systemAppsToInclude"))
			{
				systemApps = jsonObject.getJSONArray("systemAppsToInclude");
			}

			// These stay null unless a "qos" object is present, and a null makes
			// applyConfigurationValues use its default for that setting.
			JSONArray qosTestQTServers = null;
			String qosServerResponseTestNumberOfPackets = null;
			String qosServerResponseTestPacketSize = null;
			String qosServerResponseTestTimeOut = null;
			String qosServerResponseTestPacketDelay = null;
			String qosServerThroughputTestDownloadTimeout = null;
			String qosThroughputTestSize = null;
			String qosServerThroughputTestUploadTimeout = null;
			String qosServerResponseTestUrl = null;
			String downloadThroughputTestUrl = null;
			String uploadThroughputTestUrl = null;

			String qosJsonString;
			qosJsonString = configurationMap.get("qos");
			if (qosJsonString != null)
			{
				JSONObject qosObject = new JSONObject(qosJsonString);
				Map<String, String> qosMap = ConfigurationContainer.parseJsonToMap(qosObject);

				qosServerResponseTestNumberOfPackets = qosMap.get("numberOfServerResponseTestPackets");
				qosServerResponseTestPacketSize = qosMap.get("serverResponseTestPacketSize");
				qosServerResponseTestTimeOut = qosMap.get("serverResponseTestTimeout");
				qosServerThroughputTestDownloadTimeout = qosMap.get("throughputTestDownloadTimeout");
				qosThroughputTestSize = qosMap.get("throughputTestSize");
				qosServerThroughputTestUploadTimeout = qosMap.get("throughputTestUploadTimeout");
				qosServerResponseTestUrl = qosMap.get("qosServerResponseTestUrl");
				downloadThroughputTestUrl = qosMap.get("downloadThroughputTestUrl");
				uploadThroughputTestUrl = qosMap.get("uploadThroughputTestUrl");
				qosServerResponseTestPacketDelay = qosMap.get("serverResponseTestPacketDelay");

				if (qosObject.has("qtServers"))
				{
					qosTestQTServers = qosObject.getJSONArray("qtServers");
				}
			}

			String fullDynamicConfig;
			// Passed on as raw JSON text; null or empty makes applyConfigurationValues clear the
			// QoS preferences and keep only the default container.
			fullDynamicConfig = natConfigurationMap.get("dynamic");

			return applyConfigurationValues(periodicServerResponseTestEnabledStr, periodicThroughputTestEnabledStr,
					qosTestOnConnectivityChangeStr, throughputTestOverCellularEnabledStr, serverResponseTestOverCellularEnabledStr,
					collectingWifiScansEnabledStr, periodicExportFrequencyStr, exportingOnCellularEnabledStr,
					exportingOnWiFiEnabledStr, collectingAppDataUsageStr, locationUpdateDistanceStr, locationUpdateTimeStr,
					locationRequestTypeStr, locationServerResponseTestDeltaStr, locationThroughputTestDeltaStr,
					serverResponseTestFrequencyStr, throughputTestFrequencyStr, softFileSizeLimitationStr, hardFileSizeLimitationStr,
					qosServerResponseTestNumberOfPackets, qosServerResponseTestPacketSize, qosServerResponseTestTimeOut,
					qosServerThroughputTestDownloadTimeout, qosThroughputTestSize, qosServerThroughputTestUploadTimeout,
					qosServerResponseTestUrl, downloadThroughputTestUrl, uploadThroughputTestUrl, qosTestQTServers,
					passiveModeEnabledStr, qosTestOnLocationChangeStr, exportErrorLogsWithDataStr, testFilterSSID,
					testFilterMCCMNC, testFilterMCC, filterLocation, minPassiveTestDeltaStr, minResponseTestDeltaStr,
					minThroughputTestDeltaStr, numberOfApplicationsToTrack, includeSystemAppsStr, systemApps,
					throughputTestOverWifiEnabledStr, serverResponseTestOverWifiEnabledStr, qosServerResponseTestPacketDelay,
					fullDynamicConfig);
		}
		catch (RuntimeException e)
		{
			// Logged with the raw "default" text and rethrown so the caller sees the runtime
			// failure.
			NatLogger.logError(TAG, "Error in parsing configuration:" + configurationString, e);
			throw e;
		}
		catch (Exception e)
		{
			// Checked failures, such as malformed JSON in "default" or "qos", are logged and
			// reported as false.
			NatLogger.logError(TAG, "Error in parsing configuration" + configurationString, e);
			return false;
		}
	}

	static String getSignature()
	{
		// Asks UpdateManagerFactory for a manager instead of using the one cached in SdkState.
		UpdateManager tuUpdateManager = UpdateManagerFactory.getAnUpdateManager(SdkState.getContext());
		return tuUpdateManager.getLastValidSignature();
	}


	/**
	 * Generates a unique key for the TTQoSDynamicTestContainer
	 * using the hash code of the JSONObject used in its creation
	 *
	 * @param jsonHash Hash code of object to make hash for
	 * @return A uniquely generated key
	 */
	protected static String generateUniqueKey(int jsonHash)
	{
		// Counts repeated hashes: hash 42 gives "42" the first time, "42_1" the second and "42_2"
		// the third, because the first use stores a count of 0.
		String key = String.valueOf(jsonHash);
		if (keyCounts.keySet().contains(key))
		{
			int keyCount = keyCounts.get(key) + 1;
			keyCounts.put(key, keyCount);
			key += "_" + keyCount;
		}
		else
		{
			keyCounts.put(key, 0);
		}
		return key;
	}

	/**
	 * Spreads the export frequency over half to one and a half times its value and never returns
	 * the input itself. For 1440 the bounds are 720 and 2160, nextInt(1440) gives 720 to 2159, and
	 * a draw of 1440 becomes 1441; for 1 the draw is always 1 and becomes 2. Zero is returned
	 * unchanged, and a negative input makes the bound passed to nextInt negative, which throws
	 * IllegalArgumentException.
	 */
	static int randomizeExportFrequency(int exportFrequency)
	{
		if (exportFrequency != 0)
		{
			int lowerBound = (int) Math.round(exportFrequency - (exportFrequency * 0.5));
			int upperBound = (int) Math.round(exportFrequency + (exportFrequency * 0.5));
			if (upperBound == lowerBound)
			{
				upperBound++;
			}
			Random random = new Random();
			int randomExportFrequency = lowerBound + random.nextInt(upperBound - lowerBound);
			exportFrequency = (randomExportFrequency == exportFrequency) ? (randomExportFrequency + 1) : randomExportFrequency;
		}
		return exportFrequency;
	}

	static void refreshConfiguration(Context context, boolean isBackground)
	{
		// isBackground is passed as sendConfigBroadcastOnly, so a background refresh applies
		// settings without rescheduling the running automatic refresh.
		ConfigurationContainer.loadConfiguration(context, false, false, isBackground);
		// A background refresh while collection is running stops here; otherwise the collection
		// lifecycle is restarted with the new settings.
		if (isBackground && !AutomatedCollection.sdkStopped)
		{
			return;
		}
		ConfigurationContainer.restartCollectionLifecycle();
	}

	private static void setRefreshTimeValue(long updateFrequency)
	{
		// Writes the same static field that getAutomaticRefreshTime and restartAutomaticRefresh
		// read.
		ConfigurationContainer.automaticRefreshTime = updateFrequency;
	}

	static void sendConfigurationBroadcast(boolean hasConfiguration)
	{
		// Sent through LocalBroadcastManager with the SdkState context, so it reaches only
		// receivers registered in this app; the boolean extra carries the load result.
		Intent messageIntent = new Intent();
		messageIntent.setAction(AppConstants.getConfigurationBroadcastAction());
		messageIntent.putExtra(AppConstants.getConfigurationBroadcastExtra(), hasConfiguration);
		LocalBroadcastManager.getInstance(SdkState.getContext()).sendBroadcast(messageIntent);
	}

	static UpdateManager ensureAutomaticRefresh(Context context)
	{
		// When the shared manager's refresh is not active, the stored "meta" frequency is applied
		// again with overwrite allowed; applyUpdateFrequency restarts the schedule only if the SDK
		// is running.
		UpdateManager tuUpdateManager = ConfigurationContainer.getUpdateManager(context, false, false);
		if (!tuUpdateManager.isAutomaticRefreshActive())
		{
			Map<String, String> metaConfigurationMap = getConfigurationMap(tuUpdateManager, "meta");
			if (metaConfigurationMap != null)
			{
				ConfigurationContainer.applyUpdateFrequency(metaConfigurationMap, tuUpdateManager, true);
			}
		}
		return tuUpdateManager;
	}

	public boolean isCollectingAppDataUsageAllowed()
	{
		// On API level 26 and above this always answers false, whatever collectingAppDataUsage
		// holds.
		if (Build.VERSION.SDK_INT < 26)
		{
			return collectingAppDataUsage;
		}
		else
		{
			return false;
		}
	}
}
