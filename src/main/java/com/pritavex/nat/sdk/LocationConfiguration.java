/*
 * Stores and reads location settings as integer preferences under fixed string keys, with defaults
 * for unset keys. The defaults are 5 for update distance, 10 for update time, 1 for each test
 * delta, and the ordinal of AppConstants.defaultLocationType for the request type. The request
 * type is stored as its enum ordinal and mapped back through values(). The minimum distance and
 * minimum time are constants, not preferences.
 */
package com.pritavex.nat.sdk;

import com.pritavex.nat.sdk.TNAT_SDK.TTNATLocationRequestType;

class LocationConfiguration {

	static void setLocationType(final TTNATLocationRequestType locationRequestType) {
		// Storing the ordinal ties saved values to declaration order, so reordering
		// TTNATLocationRequestType changes what a saved value maps back to.
		final int locationTypeInt = locationRequestType.ordinal();
		InternalPreferences.setIntPreference(SdkState.getContext(),
				                            "TNAT_SDK_LocationConfiguration.getLocationType()", locationTypeInt);
	}

	static int getLocationUpdateDistance() {
		final int defaultDistance = 5;
		return InternalPreferences
				.getIntPreferenceWithDefault(SdkState.getContext(),
						                    "TNAT_SDK_LocationConfiguration.getLocationUpdateDistance()", defaultDistance);
	}

	protected static int getLocationUpdateTime() {
		final int defaultTime = 10;
		return InternalPreferences.getIntPreferenceWithDefault(
				SdkState.getContext(),
				"TNAT_SDK_LocationConfiguration.getLocationUpdateTime()",
				                       defaultTime);
	}

	static TTNATLocationRequestType getLocationType() {
		final int locationTypeInt = InternalPreferences.getIntPreferenceWithDefault(SdkState.getContext(),
				                                                "TNAT_SDK_LocationConfiguration.getLocationType()",
				                                                AppConstants.defaultLocationType
				                                                .ordinal());

		// A stored int outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException
		// here.
		return TTNATLocationRequestType.values()[locationTypeInt];
	}

	static int getLocationServerResponseTestDelta() {
		final int defaultDistance = 1;
		return InternalPreferences
				.getIntPreferenceWithDefault(SdkState.getContext(),
						"TNAT_SDK_LocationConfiguration.getLocationServerResponseTestDelta()",
						defaultDistance);
	}

	static int getLocationThroughputTestDelta() {
		final int defaultDistance = 1;
		return InternalPreferences
				.getIntPreferenceWithDefault(SdkState.getContext(),
						                    "TNAT_SDK_LocationConfiguration.getLocationThroughputTestDelta()",
						                    defaultDistance);
	}

	static long getMinimumLocationUpdateDistance() {
		// This equals the default of getLocationUpdateDistance. The setters do not compare against
		// it.
		return 5;
	}

	static long getMinimumLocationUpdateTime() {
		// This equals the default of getLocationUpdateTime. setLocationUpdateTime does not compare
		// against it.
		return 10;
	}

	static void setLocationServerResponseTestDelta(final int locationServerDeltaMeters) {
		InternalPreferences.setIntPreference(SdkState.getContext(),
				                            "TNAT_SDK_LocationConfiguration.getLocationServerResponseTestDelta()",
				                            locationServerDeltaMeters);
	}

	static void setLocationThroughputTestDelta(final int locationThroughputDeltaMeters) {
		InternalPreferences.setIntPreference(SdkState.getContext(),
				                            "TNAT_SDK_LocationConfiguration.getLocationThroughputTestDelta()",
				                            locationThroughputDeltaMeters);
	}

	static void setLocationUpdateDistance(final int locationUpdateDistance) {
		InternalPreferences.setIntPreference(SdkState.getContext(),
				                            "TNAT_SDK_LocationConfiguration.getLocationUpdateDistance()", locationUpdateDistance);
	}

	protected static void setLocationUpdateTime(final int locationUpdateTime) {
		InternalPreferences.setIntPreference(SdkState.getContext(),
				                            "TNAT_SDK_LocationConfiguration.getLocationUpdateTime()", locationUpdateTime);
	}

}
