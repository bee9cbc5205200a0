package com.pritavex.nat.sdk;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.BroadcastConstants;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices;

/**
 * Responsible for providing the location.
 */
class NatLocationListener 
{
	/**
	 * Added to the registration time; until that moment passes, isLocationFresh returns false.
	 */
	private static final long LOCATION_WAIT_MS = 
			10000L; // Location updates within 10 seconds of connecting do not trigger a test.
	private static final String TAG = "TNAT_LISTENER_Location";
    
	/**
	 * Every cached value starts at the error code and keeps it until the first update.
	 * NatWifiScanListener treats a latitude or longitude equal to that code as having no real
	 * location.
	 */
	private static double latitude = TUException.getDefaultErrorCode();
    /**
     * Zero until registerLocationReceiver runs, so isLocationFresh is true before the first
     * connect.
     */
    private static long locationReadyTime = 0;
    private static double longitude = TUException.getDefaultErrorCode();
    private static double lastKnownAltitude = TUException.getDefaultErrorCode();
	private static double lastKnownHorizontalAccuracy = TUException.getDefaultErrorCode();
	private static double lastKnownVerticalAccuracy = TUException.getDefaultErrorCode();

	/**
	 * A single shared instance, so unregisterLocationReceiver removes the same object that
	 * registration added.
	 */
	private static BroadcastReceiver locationReceiver = new NatLocationReceiver();

	
    /**
     * Maps the SDK priority to the utility library's priority. Balanced, and any value not listed,
     * both map to balanced power accuracy. A null argument throws when switched on.
     */
    private static TUGooglePlayLocationServices.TULocationRequestType toLocationRequestType(TNAT_SDK.TTNATLocationRequestType ttnatLocationRequestType)
    {
    	TUGooglePlayLocationServices.TULocationRequestType type = 
                TUGooglePlayLocationServices.TULocationRequestType.PRIORITY_BALANCED_POWER_ACCURACY;
    	
    	switch (ttnatLocationRequestType)
        {
    	
            case PRIORITY_HIGH_ACCURACY:
            	type = TUGooglePlayLocationServices.TULocationRequestType.PRIORITY_HIGH_ACCURACY;
            	break;
            	
            case PRIORITY_LOW_POWER:
            	type = TUGooglePlayLocationServices.TULocationRequestType.PRIORITY_LOW_POWER;
            	break;
            	
            case PRIORITY_BALANCED_POWER_ACCURACY:
            default:
            	type = TUGooglePlayLocationServices.TULocationRequestType.PRIORITY_BALANCED_POWER_ACCURACY;
            	break;
        }
    	
    	return type;
    }
    
    
    /**
     * Creates the location services if they do not exist yet.
     */
    static void ensureLocationServices()
    {
        // Keeps one services object in SdkState; an object already stored is never replaced here.
        TUGooglePlayLocationServices locationServices = SdkState.getLocationServices();
        if (locationServices == null)
        {
            SdkState.setLocationServices(new TUGooglePlayLocationServices());
        }
    }
    
    
    /**
     * Connects to the location services and stores the last known location.
     */
    static void connectLocationServices()
    {
        // Requires ensureLocationServices to have stored a services object, because
        // SdkState.getLocationServices() is dereferenced below without a null check.
        NatLogger.i(TAG, "connect To Location Services ");
        
        // The receiver is registered before the service starts, so it is in place for the first
        // broadcast. Registering also restarts the wait that suppresses tests.
        registerLocationReceiver();
        
        SdkState.getLocationServices().connectToLocationServicesAndStart
        (
                SdkState.getContext(), 
        		true, 
                SdkState.getConfiguration().locationUpdateDistance, 
                SdkState.getConfiguration().locationUpdateTime * 1000, 
                toLocationRequestType(SdkState.getConfiguration().locationRequestType)
        );
        
        // Seeds the cache from the library's last known values, so callers have a location before
        // any broadcast arrives.
        setLastKnownLatitude(TUGooglePlayLocationServices.getLastKnownLatitude());
        setLastKnownLongitude(TUGooglePlayLocationServices.getLastKnownLongitude());
        setLastKnownAltitude(TUGooglePlayLocationServices.getLastKnownAltitude());
    	setLastKnownHorizontalAccuracy(TUGooglePlayLocationServices.getLastKnownHorizontalAccuracy());
    	setLastKnownVerticalAccuracy(TUGooglePlayLocationServices.getLastKnownVerticalAccuracy());
    }
    
    
    /**
     * Register for location change updates.
     */
    private static void registerLocationReceiver()
    {
        /**
         * Reset the clock for when a new location is ready.
         */
        locationReadyTime = System.currentTimeMillis() + LOCATION_WAIT_MS;
        
        IntentFilter filter = new IntentFilter(BroadcastConstants.getLocationUpdateAction());
        LocalBroadcastManager.getInstance
        (
                SdkState.getContext()
        ).registerReceiver(locationReceiver, filter);
    }
    
    
    /**
     * Stop collecting location information.
     */
    static void disconnectLocationServices()
    {
    	NatLogger.i(TAG, "Removing location services");
    	// The receiver is removed even when no services object exists; updates are stopped only if
    	// one does.
    	unregisterLocationReceiver();
    	
    	if (SdkState.getLocationServices() != null)
    	{
    		SdkState.getLocationServices().stopLocationUpdates();	
    	}
    }
    
    
    /**
     * Unregister from location change updates.
     */
    private static void unregisterLocationReceiver()
    {
        if (locationReceiver != null)
        {
            LocalBroadcastManager.getInstance
            (
                    SdkState.getContext()
            ).unregisterReceiver(locationReceiver);
        }
    }


    /**
     * True once the wait set at registration has elapsed. Before that, updates still refresh the
     * cache but do not restart automated tests.
     */
    static boolean isLocationFresh()
    {
        return (
        		System.currentTimeMillis() > locationReadyTime
        );
    }
    
    
    /**
     * The order is latitude, longitude, altitude, horizontal accuracy, vertical accuracy. It
     * matches the indexes NatLocationReceiver reads.
     */
    static double[] getLocationArray()
    {
    	double[] locationUpdate = {0.0, 0.0, 0.0, 0.0, 0.0};
        
        locationUpdate[0] = 
                getLastKnownLatitude(); // latitude
        locationUpdate[1] = 
                getLastKnownLongitude(); // longitude
        locationUpdate[2] = 
                getLastKnownAltitude(); // altitude
        locationUpdate[3] = 
        		getLastKnownHorizontalAccuracy(); // horizontal accuracy
        locationUpdate[4] = 
        		getLastKnownVerticalAccuracy(); // vertical accuracy
        
        return locationUpdate;
    }
    
    
    /**
     * Gets the last known location values as text.
     * 
     * @return A string with latitude, longitude, altitude, horizontal and vertical accuracy.
     */
    static String getLocationString()
    {
        // For example "[43.1,-79.2,100.0,5.0,3.0]". Any value not yet known appears as the error
        // code.
        return (
                "[" +
                getLastKnownLatitude() + "," +
                getLastKnownLongitude() + "," +
                getLastKnownAltitude() + "," +
                getLastKnownHorizontalAccuracy() + "," +
                getLastKnownVerticalAccuracy() +
                "]"
        );
    }
    
    /**
     * Gets the last known location
     * 
     * @return Last known location.
     */
    static Location getLastKnownLocation()
    {
    	// Builds a new object on each call, carrying only latitude and longitude. Altitude and
    	// accuracy are not copied.
    	Location location = new Location("");
    	location.setLatitude(latitude);
    	location.setLongitude(longitude);
    	
    	return location;
    }
    
    /**
     * Sets the last known latitude.
     * 
     * @param latitude Last known latitude.
     */
    static void setLastKnownLatitude(double latitude)
    {
    	NatLocationListener.latitude = latitude;
    }
    
    /**
     * Sets the last known longitude.
     * 
     * @param longitude Last known longitude.
     */
    static void setLastKnownLongitude(double longitude)
    {
    	NatLocationListener.longitude = longitude;
    }
    
    /**
     * Sets the last known altitude.
     * 
     * @param altitude Last known altitude.
     */
    static void setLastKnownAltitude(double altitude)
    {
    	NatLocationListener.lastKnownAltitude = altitude;
    }
    
    /**
     * Sets the last known horizontal accuracy.
     * 
     * @param accuracy The accuracy.
     */
    static void setLastKnownHorizontalAccuracy(double accuracy)
    {
    	lastKnownHorizontalAccuracy = accuracy;
    }
    
    /**
     * Sets the last known vertical accuracy.
     * 
     * @param accuracy The accuracy.
     */
    static void setLastKnownVerticalAccuracy(double accuracy)
    {
    	lastKnownVerticalAccuracy = accuracy;
    }
    
    /**
     * Gets the last known altitude.
     * 
     * @return The altitude
     */
    private static double getLastKnownAltitude()
    {
    	return lastKnownAltitude;
    }
    
    /**
     * Gets the last known horizontal accuracy.
     * 
     * @return The horizontal accuracy.
     */
    private static double getLastKnownHorizontalAccuracy()
    {
    	return lastKnownHorizontalAccuracy;
    }
    
    /**
     * Gets the last known latitude.
     * 
     * @return The latitude
     */
    static double getLastKnownLatitude()
    {
    	return latitude;
    }
    
    /**
     * Gets the last known longitude.
     * 
     * @return The longitude
     */
    static double getLastKnownLongitude()
    {
    	return longitude;
    }
    
    /**
     * Gets the last known vertical accuracy.
     * 
     * @return The vertical accuracy.
     */
    private static double getLastKnownVerticalAccuracy()
    {
    	return lastKnownVerticalAccuracy;
    }
}
