package com.pritavex.utilities.googleplayservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pritavex.utilities.BroadcastConstants;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

/**
 * The client, the connection flags and the last-known values are static and shared by every
 * instance. Interval, distance, priority and the broadcast throttle belong to each instance.
 */
public class TUGooglePlayLocationServices implements
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener,
	LocationListener {
	/**
	 * This is the version the library was built against. The installed version must be at least
	 * this.
	 */
	private static final int    GOOGLE_API_CLIENT_VERSION = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
	private static final String TAG = "TUGoogleLocationService";
	/**
	 * Each build replaces this shared client. stopLocationUpdates sets it back to null after
	 * disconnecting.
	 */
	private static GoogleApiClient googleApiClient = null;
	/**
	 * These hold the default error code until the first fix. After that, a missing field gets the
	 * test-not-performed code instead, so callers can tell "never received" from "not in this
	 * fix".
	 */
	private static double          lastKnownLat = TUException.getDefaultErrorCode();
	private static double          lastKnownLng = TUException.getDefaultErrorCode();
	private static double          lastKnownAltitude = TUException.getDefaultErrorCode();
	private static double          lastKnownSpeed = TUException.getDefaultErrorCode();
	private static double          lastKnownBearing = TUException.getDefaultErrorCode();
	private static double          lastKnownHorizontalAccuracy = TUException.getDefaultErrorCode();
	private static double          lastKnownVerticalAccuracy = TUException.getDefaultErrorCode();
	private static boolean         isConnecting = false;
	private static boolean         isConnected = false;
	private static final Object    buildGoogleAPiClientObject = new Object();
	private static final Object    updateLocationObject = new Object();
	private Context                context = null;
	private LocationRequest        locationRequest = new LocationRequest();
	private boolean                requestingLocationUpdates = false;
	/**
	 * Time in milliseconds of the last location broadcast. Starting at 0 means the first fix is
	 * always broadcast.
	 */
	private long                   lastLocationChange = 0;
	/**
	 * Minimum movement in metres before the fused provider reports a new fix.
	 */
	private long                   updateDistance = 20;
	/**
	 * Update interval in milliseconds, 10 s by default. It also sets the broadcast throttle.
	 */
	private long                   updateTime = 10 * 1000;
	private TULocationRequestType requestType = TULocationRequestType
		.PRIORITY_BALANCED_POWER_ACCURACY;

	/**
	 * This is where we can add not only fragments and activities, but also
	 * API's and their associated options.
	 */
	private void buildGoogleApiClient() {
		// Builds are serialized. The fallback flag is reset first so it never describes the client
		// that is being replaced.
		synchronized (buildGoogleAPiClientObject) {
			try {
				setIsConnected(false);
				googleApiClient = new GoogleApiClient.Builder(context)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();
				// Creates the location request from the current settings.
				this.createLocationRequest();
			} catch (Exception e) {
				TULog.utilitiesLog(
					TUBaseLogCode.WARNING.high,
					TAG,
					"Failed to retrieve Google Play Service client",
					e);
			}
		}

	}

	/**
	 * Sets up the location request with the current interval, smallest
	 * displacement and priority.
	 */
	private void createLocationRequest() {
		locationRequest = new LocationRequest();
		locationRequest.setInterval(updateTime);
		// Both intervals are the same value, so updates arrive no more often than updateTime.
		locationRequest.setFastestInterval(updateTime);
		locationRequest.setSmallestDisplacement(updateDistance);
		locationRequest.setPriority(requestType.getLocationRequestPriority());
	}

	private static boolean getConnected() {
		return TUGooglePlayLocationServices.isConnected;
	}

	/**
	 * Gets the version of Google Play Services that is installed on the users
	 * device.
	 * 
	 * @return If version code not retrievable it returns -1. Otherwise it
	 *         returns the actual version code.
	 */
	public static int getDeviceGooglePlayServicesVersion(Context context) {
		// Stays -1 when the package is not installed or the lookup throws.
		int versionCode = -1;
		try {
			versionCode =
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
		} catch (Exception e) {
			/* Don't care if it fails */
		}
		return versionCode;
	}

	/**
	 * Get last known speed/direction information.
	 * 
	 * @return String formated to include speed/direction information. Example: [52.5,5.4]
	 */
	public static String getFormatedLastKnownSpeedDirectionInfo() {
		// Before any fix, both values are the default error code.
		return "[" + TUGooglePlayLocationServices.getLastKnownSpeed() + ","
			+ TUGooglePlayLocationServices.getLastKnownBearing() + "]";
	}

	/**
	 * This is the actual 'last known' altitude.
	 * 
	 * @return The actual 'last known' altitude.
	 */
	public static double getLastKnownAltitude() {
		return TUGooglePlayLocationServices.lastKnownAltitude;
	}

	/**
	 * Gets the last knowns bearing.
	 * 
	 * @return Bearing. Bearing is the horizontal direction of travel of this device, and is not
	 *         related to the device orientation.
	 */
	private static double getLastKnownBearing() {
		return lastKnownBearing;
	}

	/**
	 * This is the actual 'last known' horizontal accuracy.
	 * 
	 * @return The actual 'last known' horizontal accuracy.
	 */
	public static double getLastKnownHorizontalAccuracy() {
		return TUGooglePlayLocationServices.lastKnownHorizontalAccuracy;
	}

	/**
	 * This is the actual 'last known' latitude.
	 * 
	 * @return An error code if the latitude could not be retrieved, else the
	 *         actual 'last known' latitude.
	 */
	public static double getLastKnownLatitude() {
		return TUGooglePlayLocationServices.lastKnownLat;
	}

	/**
	 * This is the actual 'last known' longitude.
	 * 
	 * @return An error code if the longitude could not be retrieved, else the
	 *         actual 'last known' longitude.
	 */
	public static double getLastKnownLongitude() {
		return TUGooglePlayLocationServices.lastKnownLng;
	}

	/**
	 * Gets the last known speed of the user.
	 * 
	 * @return The last known speed.
	 */
	private static double getLastKnownSpeed() {
		return lastKnownSpeed;
	}

	/**
	 * This is the actual 'last known' vertical accuracy.
	 * 
	 * @return The actual 'last known' vertical accuracy.
	 */
	public static double getLastKnownVerticalAccuracy() {
		return TUGooglePlayLocationServices.lastKnownVerticalAccuracy;
	}

	/**
	 * The application is connected to Google Play Services.
	 */
	public static boolean isConnected() {
		// Asks the live client first. If that call throws, including IncompatibleClassChangeError
		// from a mismatched Play services library, it falls back to the flag set by the callbacks.
		// With no client it returns false.
		if (TUGooglePlayLocationServices.googleApiClient != null) {
			try {
				return TUGooglePlayLocationServices.googleApiClient.isConnected();
			} catch (IncompatibleClassChangeError  e) {
				/* Don't care not a big deal */
				return getConnected();
			} catch (Exception e) {
				/* Don't care not a big deal */
				return getConnected();
			}
		} else {
			return false;
		}
	}

	public static boolean isConnecting() {
		if (TUGooglePlayLocationServices.googleApiClient != null) {
			try {
				return TUGooglePlayLocationServices.googleApiClient.isConnecting();
			} catch (IncompatibleClassChangeError e) {
				/* Don't care */
				return isConnecting;
			} catch (Exception e) {
				/* Don't care */
				return isConnecting;
			}
		} else {
			return false;
		}
	}

	/**
	 * Is there an up to date Google Play Service version that is compatible
	 * with the one built against?
	 * 
	 * @return true if compatible, else false.
	 */
	public static boolean isGooglePlayServiceVersionUpToDate(Context context) {
		// Both the availability check and the version check must pass.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
			&& TUGooglePlayLocationServices.getDeviceGooglePlayServicesVersion(context)
			   >= GOOGLE_API_CLIENT_VERSION;
	}

	/**
	 * Check whether location is available or not.
	 */
	public static boolean isLocationAvailable() {
		boolean locationAvailable = false;
		// Returns false unless the client is connected. The availability result can be null.
		if (googleApiClient != null && googleApiClient.isConnected()) {
			LocationAvailability locationAvailability;
			locationAvailability = LocationServices.FusedLocationApi
				.getLocationAvailability(googleApiClient);
			if (locationAvailability != null && locationAvailability.isLocationAvailable()) {
				locationAvailable = true;
			}
		}
		return locationAvailable;
	}

	/**
	 * Is the location currently in the interval specified?
	 */
	public static boolean locationInRange(Location l,
		double minimumLatitude,
		double minimumLongitude,
		double maximumLatitude,
		double maximumLongitude) {
		// The bounds are inclusive. l must not be null.
		return (minimumLatitude <= l.getLatitude() && l.getLatitude() <= maximumLatitude
				&& minimumLongitude <= l.getLongitude()
				&& l.getLongitude() <= maximumLongitude);
	}

	/**
	 * Lets the main app know that the location has been changed -- geo change.
	 */
	private void sendLocationChangeBroadcast() {
		Intent intent = new Intent();
		intent.setAction(BroadcastConstants.getLocationChange_Action());
		// Receivers read this array by position, in this order: latitude, longitude, altitude,
		// horizontal accuracy, vertical accuracy.
		intent.putExtra(BroadcastConstants.getLocationChange_Extra(), new double[] {
			TUGooglePlayLocationServices.getLastKnownLatitude(),
			TUGooglePlayLocationServices.getLastKnownLongitude(),
			TUGooglePlayLocationServices.getLastKnownAltitude(),
			TUGooglePlayLocationServices.getLastKnownHorizontalAccuracy(),
			TUGooglePlayLocationServices.getLastKnownVerticalAccuracy() });
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void setIsConnected(boolean isConnected) {
		TUGooglePlayLocationServices.isConnected = isConnected;
	}

	private static void setIsConnecting(boolean connecting) {
		TUGooglePlayLocationServices.isConnecting = connecting;
	}

	/**
	 * Connecting to the Google Play Services, if not already connected, starts
	 * location updates.
	 */
	private void startLocationUpdates() {
		try {
			// When neither connected nor connecting, this reconnects with the stored settings,
			// which rebuilds the client. While a connection is in progress it does nothing;
			// onConnected starts the updates later.
			if (!isConnected()) {
				if (!isConnecting()) {
					connectToLocationServicesAndStart(
						this.context,
						this.requestingLocationUpdates,
						(int) this.updateDistance,
						(int) this.updateTime,
						this.requestType);
				}
			} else {
				if (this.requestingLocationUpdates) {
					LocationServices.FusedLocationApi.requestLocationUpdates(
						TUGooglePlayLocationServices.googleApiClient, locationRequest, this);
				}
			}
		} catch (SecurityException e) {
			TULog.utilitiesLog(
				TUBaseLogCode.WARNING.high,
				TAG,
				"Error start location updates: " + e.getMessage(),
				e);
		} catch (Exception e) {
			TULog.utilitiesLog(
				TUBaseLogCode.WARNING.high,
				TAG,
				"Cant start location updates: " + e.getMessage(),
				e);
		}
	}

	/**
	 * Is a latitude and longitude within the bounds specified?
	 */
	public static boolean validLatitudeAndLongitude(double latitude, double longitude) {
		// The bounds are inclusive: ±90 for latitude and ±180 for longitude.
		return (-90.00 <= latitude && latitude <= 90.00
				&& -180.00 <= longitude && longitude <= 180.00);
	}

	/**
	 * Is a location valid?
	 */
	public static boolean validLocation(Location l) {
		return validLatitudeAndLongitude(l.getLatitude(), l.getLongitude());
	}

	/**
	 * Connects to the needed location services.
	 */
	public void connectToLocationServicesAndStart(final Context context,
		final boolean requestLocationUpdates,
		final int minDistance,
		final int minTime,
		TULocationRequestType requestType) {
		// If the request is denied for lack of permission, this flag stays set.
		setIsConnecting(true);
		try {
			// Sets the context
			this.context = context;
			// This must come before the assignment below, because stopLocationUpdates clears
			// requestingLocationUpdates. Once connected or connecting, it also disconnects and
			// drops the old client.
			if (TUGooglePlayLocationServices.googleApiClient != null) {
				// Stops location update if they are are currently running
				stopLocationUpdates();
			}
			this.requestingLocationUpdates = requestLocationUpdates;
			// Sets the minimum time, the minimum distance(m) and the request priority.
			this.updateTime = minTime;
			this.updateDistance = minDistance;
			this.requestType = requestType;
			// Check for permissions, then build the client/request and start it up.
			if (TUUtilityFunctions.advancedCheckforPermission(
				this.context,
				android.Manifest.permission.ACCESS_FINE_LOCATION)
				|| TUUtilityFunctions.advancedCheckforPermission(
				this.context,
				android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
				/*
				 * Builds the client and sets the location request, then the api
				 * connects.
				 */
				buildGoogleApiClient();
				// The client was just rebuilt, so it is normally not connected yet and connect()
				// runs. Updates then start from onConnected.
				if (!isConnected()) {
					googleApiClient.connect();
				} else if (requestingLocationUpdates) {
					startLocationUpdates();
				}
			} else {
				TULog.utilitiesLog(
					TUBaseLogCode.WARNING.low,
					TAG,
					"No Location permissions enabled.",
					null);
			}
		} catch (Exception e) {
			TULog.utilitiesLog(
				TUBaseLogCode.ERROR.low,
				TAG,
				"Failed connect to Google Play Services",
				e);
		}
	}

	public TULocationRequestType getLocationRequestType() {
		return this.requestType;
	}

	public long getMinDistance() {
		return this.updateDistance;
	}

	public long getMinTime() {
		return this.updateTime;
	}

	@Override
	public void onConnected(Bundle bundle) {
		try {
			// Alters the connect variables
			setIsConnecting(false);
			setIsConnected(true);
			// Return a successful connection to the main app
			Intent intent = new Intent();
			intent.setAction(BroadcastConstants.getConnected_Action());
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			// Update the lastKnownLocation
			final Location location = LocationServices.FusedLocationApi
				.getLastLocation(googleApiClient);
			updateLocation(location);
			// Start the location service, if called for.
			if (this.requestingLocationUpdates) {
				startLocationUpdates();
			}
		} catch (SecurityException e) {
			// Thrown when location permission is missing at connect time. The update request is
			// then skipped.
			TULog.utilitiesLog(
				TUBaseLogCode.WARNING.high,
				TAG,
				"Error in GooglePlay onConnected: " + e.getMessage(),
				e);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		TULog.utilitiesLog(TUBaseLogCode.INFO.high, TAG,
		                   "Connection failed: ConnectionResult.getErrorCode() = "
		                   + result.getErrorCode(), null
		);
		setIsConnecting(false);
	        
			/*
	         * Google Play services can resolve some errors it detects. If the error
	         * has a resolution, try sending an Intent to start a Google Play
	         * services activity that can resolve error.
	         */
		if (result.hasResolution()) {
			try {
				// A resolution can only be started from an Activity. Other contexts just log.
				if (context instanceof Activity) {
					TULog.utilitiesLog(TUBaseLogCode.INFO.high,
					                   TAG, "Failed but starting resolution", null);
					// 9000 is the request code the Activity receives back in onActivityResult.
					result.startResolutionForResult((Activity) context, 9000);
				} else {
					TULog.utilitiesLog(TUBaseLogCode.INFO.high,
					                   TAG, "Failed and not starting resolution", null);
				}
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				TULog.utilitiesLog(TUBaseLogCode.INFO.high,
				                   TAG, "Failed and error trying to find resolution", e);
			}
		} else {
			TULog.utilitiesLog(TUBaseLogCode.INFO.high, TAG,
			                   "Failed and no resolution.", null);
		}
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		if (TUGooglePlayLocationServices.googleApiClient != null) {
			// Reconnects the shared client, and onConnected resumes updates.
			TUGooglePlayLocationServices.googleApiClient.connect();
		}
	}

	@Override
	public void onLocationChanged(Location l) {
		updateLocation(l);
	}

	/**
	 * Stops location updates and disconnects location services.
	 */
	public void stopLocationUpdates() {
		try {
			// This is cleared even when not connected, so a later onConnected will not restart
			// updates.
			this.requestingLocationUpdates = false;
			if (isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(
					TUGooglePlayLocationServices.googleApiClient, this);
				TUGooglePlayLocationServices.googleApiClient.disconnect();
				// After this, isConnected() returns false until a new client is built.
				TUGooglePlayLocationServices.googleApiClient = null;
			} else if (isConnecting()) {
				// A client still connecting is let go too, so it is not left connected behind a
				// new one.
				TUGooglePlayLocationServices.googleApiClient.disconnect();
				TUGooglePlayLocationServices.googleApiClient = null;
			}
		} catch (Exception e) {
			TULog.utilitiesLog(
				TUBaseLogCode.WARNING.high,
				TAG,
				"Error remove location updates: " + e.getMessage(),
				e);
		}
	}

	/**
	 * Updates the location values into class variables.
	 */
	void updateLocation(final Location l) {
		// The lock is static because the fields it guards are static and shared across instances.
		synchronized (updateLocationObject) {
			if (l != null) {
				try {
					final long currentTime = System.currentTimeMillis();
					// Try to retrieve the latitude and longitude
					if (l.getLatitude() >= -90 && l.getLatitude() <= 90) {
						lastKnownLat = l.getLatitude();
					} else {
						lastKnownLat = TUException.getDefaultTestNotPerformedCode();
					}
					if (l.getLongitude() >= -180 && l.getLongitude() <= 180) {
						lastKnownLng = l.getLongitude();
					} else {
						lastKnownLng = TUException.getDefaultTestNotPerformedCode();
					}
					// Add GPS altitude information, if possible
					if (l.hasAltitude()) {
						// The int cast truncates to whole metres, for example 12.9 becomes 12.0.
						// Horizontal and vertical accuracy below are truncated the same way.
						lastKnownAltitude = (int) l.getAltitude();
					} else {
						lastKnownAltitude = TUException.getDefaultTestNotPerformedCode();
					}

					// Add GPS speed information, if possible
					if (l.hasSpeed()) {
						lastKnownSpeed = l.getSpeed();
					} else {
						lastKnownSpeed = TUException.getDefaultTestNotPerformedCode();
					}

					// Add GPS bearing information, if possible
					if (l.hasBearing()) {
						lastKnownBearing = l.getBearing();
					} else {
						lastKnownBearing = TUException.getDefaultTestNotPerformedCode();
					}
	
					if (l.hasAccuracy()) {
						lastKnownHorizontalAccuracy = (int) l.getAccuracy();
					} else {
						lastKnownHorizontalAccuracy = TUException.getDefaultTestNotPerformedCode();
					}

					// Vertical accuracy exists from API 26.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && l.hasVerticalAccuracy()) {
						lastKnownVerticalAccuracy = (int) l.getVerticalAccuracyMeters();
					} else {
						lastKnownVerticalAccuracy = TUException.getDefaultTestNotPerformedCode();
					}

					// Notify the main application of the location change
					if (currentTime - this.lastLocationChange >= this.updateTime - 1000) {
						// Update the GPS lastLocationChange check
						this.lastLocationChange = currentTime;
						sendLocationChangeBroadcast();
					}
				} catch (Exception e) {
					TULog.utilitiesLog(
						TUBaseLogCode.WARNING.high,
						TAG,
						"Error during updating location: " + e.getMessage(),
						e);
				}
			}
		}
	}

	/**
	 * Values needed for creating a Android Location Request.
	 * 
	 */
	public enum TULocationRequestType {
		/**
		 * Each constant carries the matching LocationRequest priority, which createLocationRequest
		 * passes on.
		 */
		PRIORITY_BALANCED_POWER_ACCURACY (LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
		PRIORITY_HIGH_ACCURACY (LocationRequest.PRIORITY_HIGH_ACCURACY),
		PRIORITY_LOW_POWER (LocationRequest.PRIORITY_LOW_POWER),
		PRIORITY_NO_POWER (LocationRequest.PRIORITY_NO_POWER);

		private TULocationRequestType(int p) {
			this.priority = p;
		}

		int getLocationRequestPriority() {
			return this.priority;
		}

		private int priority;
	}
}
