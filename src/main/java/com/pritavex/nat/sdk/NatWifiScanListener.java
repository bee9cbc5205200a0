/*
 * Receives Wi-Fi scan broadcasts and queues the results, strongest signal first, for an
 * asynchronous database insert tagged with a timestamp and the current location. onReceive handles
 * at most one broadcast per ten seconds. It then stores results only when a real location is known
 * and either differs from the last stored scan's position or that scan is at least ten minutes
 * old. The instance fields carry the last scan's position and time from one broadcast to the next.
 */
package com.pritavex.nat.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;

import com.pritavex.utilities.DatabaseUtilityFunctions;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;

import java.util.ArrayList;
import java.util.List;

class NatWifiScanListener extends BroadcastReceiver
{
    
    static final int SCAN_THROTTLE_MS = 10000;
    static final long SCAN_REFRESH_MS = 600000L; // 10 minutes
	static String TAG = "TNAT_LISTENER_Wifi";
	List<ScanResult> scanResults;
	List<ScanResult> sortedScanResults;
	double lastScanLatitude = TUException.getDefaultErrorCode();
	double lastScanLongitude = TUException.getDefaultErrorCode();
	double currentLatitude = TUException.getDefaultErrorCode();
	double currentLongitude = TUException.getDefaultErrorCode();
	/**
	 * -1 means no scan has been stored yet, so the ten-minute refresh condition cannot fire until
	 * one has.
	 */
	private long lastScanTime = -1;
	private long lastReceiveTime;
	
	/**
	 * The caller's starting value decides when the first broadcast passes the throttle; passing
	 * the current time ignores broadcasts for the next ten seconds.
	 */
	protected NatWifiScanListener(long initialLastReceiveTime)
	{
		lastReceiveTime = initialLastReceiveTime;
	}
	
	/**
	 * Bubble sort in place, descending by level, returning the same list. Each pass shortens the
	 * range by one because the weakest entry has sunk to the end. For example, levels -70,-50,-60
	 * become -50,-60,-70 after one pass, and the second pass makes no swap and stops.
	 */
	private List<ScanResult> sortBySignalLevel(List<ScanResult> results)
	{
		boolean swapped = true;
		int j = 0;
		ScanResult tmp;
		
		while(swapped) 
		{
			swapped = false;
			j++;
			for(int i = 0; i < results.size() - j; i++) 
			{
				ScanResult scanResult1 = results.get(i);
				ScanResult scanResult2 = results.get(i + 1);
				if(scanResult1.level < scanResult2.level) 
				{
					tmp = results.get(i);
					results.set(i, results.get(i + 1));
					results.set(i + 1, tmp);
					swapped = true;
				}
			}				
		}
		
		return results;
	}
	
	private void sendScanResults(List<ScanResult> scanResultsSorted)
	{
		// The insert happens only when checkDatabaseSize returns false; otherwise this scan is
		// dropped.
		if(!DatabaseUtilityFunctions.checkDatabaseSize(
				SdkState.getContext(), 
				"TNData"
		))
		{
			long timeStamp = TUUtilityFunctions.getCurrentTimeSecondsRounded
			(
					System.currentTimeMillis()
			);
			
			Bundle queryBundle = new Bundle();
		    queryBundle.putParcelableArrayList(
		    		"ScanResults", 
		    		(ArrayList<? extends Parcelable>)scanResultsSorted
		    );
			queryBundle.putLong("TimeStamp", timeStamp);
			
			queryBundle.putString("Function", "ScanResultReceiver");
		    queryBundle.putString(
		    		"Location", 
		    		NatLocationListener.getLocationString()
		    );
		    
		    AsyncInsertTask asyncTask = new AsyncInsertTask("Wifi results in");
		    Bundle[] bundles = {queryBundle};
			TUUtilityFunctions.executeConcurrentAsync(asyncTask, bundles);
		}
	}

    @Override
	public void onReceive(Context context, Intent intent) 
    {
    	long currentTime = System.currentTimeMillis();
    	// Broadcasts too soon after the last handled one are ignored without updating
    	// lastReceiveTime. For example, last 50,000 and now 58,000 gives 8,000, which is below
    	// 10,000.
    	if(currentTime - lastReceiveTime >= SCAN_THROTTLE_MS)
    	{
    		lastReceiveTime = currentTime;
    		if (AutomatedCollection.isLocationAvailable())
            {
                currentLatitude = NatLocationListener.getLastKnownLatitude();
                currentLongitude = NatLocationListener.getLastKnownLongitude();
                
                // Because lastScanLatitude starts at the error code, the first real location
                // always scans. If the position is unchanged, a scan stored at 1,000,000 is
                // refreshed at 1,600,000, since the gap equals 600,000.
                if 
                (
                        // We have a real location
                        currentLatitude != TUException.getDefaultErrorCode() && 
                        currentLongitude != TUException.getDefaultErrorCode() && 
                        // The location is new
                        (
                                currentLatitude != lastScanLatitude || 
                                currentLongitude != lastScanLongitude ||
                                // We haven't scanned in a while
                                (
                                        lastScanTime != -1 && 
                                        currentTime - lastScanTime >= SCAN_REFRESH_MS
                                )
                        )
                )
                {
                	// The position and time are recorded before the read, so a failure below still
                	// suppresses retries until the location changes or ten minutes pass.
                	lastScanLatitude = currentLatitude;
                	lastScanLongitude = currentLongitude;
                	lastScanTime = lastReceiveTime;
                	
                	NatLogger.i(TAG, "New Scan Results in");
                    
                    WifiManager wifiManager = 
                    		(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    
                    try 
                    {
                    	// Without ACCESS_WIFI_STATE, nothing is read and nothing is logged.
                    	if
                    	(
                    			TUUtilityFunctions.advancedCheckforPermission
                    			(
                    					SdkState.getContext(), 
                    					android.Manifest.permission.ACCESS_WIFI_STATE
                    			)
                    	) 
                    	{
                    		scanResults = wifiManager.getScanResults();
                    		
                    		// Null or empty results skip both the sort and the insert.
                    		if (scanResults != null && scanResults.size() != 0) 
                    		{
                    			sortedScanResults = sortBySignalLevel(scanResults);
                    			sendScanResults(sortedScanResults);
                    		}
                    	}
                    } 
                    catch (Exception exception)
                    {
                        NatLogger.logError(TAG, "Error Retrieving Scan Results", exception);
                    }
                    
                }
            }
    	}
	}
}
