/*
 * Receives fixes from whichever path FusedLocationResolver registered it on. Each fix is stored as
 * an AlarmTaskHolder in the owner's lastLocation and then forwarded to the owner's callback. It
 * also keeps a count of satellites from GPGGA NMEA sentences.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Implements both listener interfaces, so one instance can be registered with the platform
 * LocationManager or with the fused API.
 */
final class FusedLocationUpdateListener
  implements GpsStatus.NmeaListener, LocationListener, com.google.android.gms.location.LocationListener
{
  /**
   * Satellites in use from the last GPGGA sentence that had a non-zero fix quality; 0 until one
   * arrives.
   */
  private int satelliteCount;
  /**
   * All state is read from and written to this owner, so one listener serves exactly one resolver.
   */
  final FusedLocationResolver owner;

  private FusedLocationUpdateListener(FusedLocationResolver paramLocationResolver)
  {
    this.owner = paramLocationResolver;
    this.satelliteCount = 0;
  }

  /**
   * The byte is ignored; FusedLocationResolver always passes (byte)0.
   */
  FusedLocationUpdateListener(FusedLocationResolver paramLocationResolver, byte paramByte)
  {
    this(paramLocationResolver);
  }

  @Override
  public final void onLocationChanged(Location paramLocation)
  {
    try
    {
      // The flag records whether a fused client was set when this fix arrived.
      if (this.owner.googleApiClient != null)
        this.owner.lastLocation = new AlarmTaskHolder(paramLocation, true);
      else
        this.owner.lastLocation = new AlarmTaskHolder(paramLocation, false);
      // Exceptions from the callback are logged here and do not reach the location framework.
      if (this.owner.callback != null)
        this.owner.callback.onLocation(this.owner.lastLocation);
    }
    catch (Exception localException)
    {
      LorraraLogger.log(this.owner.context, "LocationResolver", localException.getMessage());
    }
  }

  // GPGGA: field 6 is the fix quality, field 7 the number of satellites in use
  @Override
  public final void onNmeaReceived(long paramLong, String paramString)
  {
    // split drops trailing empty strings, so a sentence ending in empty fields can yield fewer
    // than 15 parts and be skipped. A non-numeric quality or count makes Integer.valueOf throw
    // NumberFormatException, which this method does not catch.
    String[] arrayOfString = paramString.split(",");
    // Sentences with fewer than 15 fields, a fix quality of 0 or an empty quality or satellite field
    // leave the count unchanged. Quality 1 with "08" in field 7 gives 8.
    if ((arrayOfString.length != 0) && (arrayOfString[0].equals("$GPGGA")) && (arrayOfString.length >= 15) && !arrayOfString[6].isEmpty() && (Integer.valueOf(arrayOfString[6]).intValue() > 0) && !arrayOfString[7].isEmpty()) {
      this.satelliteCount = Integer.valueOf(arrayOfString[7]).intValue();
    }
  }

  /**
   * Provider changes leave registration untouched; a disabled provider simply stops delivering
   * fixes.
   */
  @Override
  public final void onProviderDisabled(String paramString)
  {
  }

  @Override
  public final void onProviderEnabled(String paramString)
  {
  }

  @Override
  public final void onStatusChanged(String paramString, int paramInt, Bundle paramBundle)
  {
  }
}
