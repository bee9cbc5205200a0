/*
 * Starts location updates in a given mode, preferring a Play services client and falling back to
 * the platform LocationManager. It keeps the latest fix in lastLocation and passes it to callback.
 * start connects the client when Play services report SUCCESS. onConnected then registers one
 * FusedLocationUpdateListener with the fused API, plus activity-recognition broadcasts when that
 * permission is held. Any failure clears the client and listener and calls startLocationUpdates. A
 * non-null locationListener means updates are registered, and a non-null googleApiClient means the
 * fused path is in use; stopUpdates undoes whichever path ran.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorrara.networkconnectivity.lib.service.AlarmReceiver;

/**
 * Chooses between the Play services fused provider and the platform LocationManager, and hands
 * each fix to callback. Mode 1 asks for the most accurate source; mode 3 asks for the network
 * provider on the platform path only.
 */
public final class FusedLocationResolver
  implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback
{
  /**
   * Set by start and read later by startLocationUpdates and onConnected, so it must be stored
   * before either of them runs.
   */
  private int mode;
  private LocationManager locationManager;
  /**
   * The one listener used by both paths; startLocationUpdates and onConnected both skip
   * registration while it is set.
   */
  private FusedLocationUpdateListener locationListener;
  Context context;
  /**
   * Latest fix, written by the listener before callback runs; null until the first fix arrives.
   */
  AlarmTaskHolder lastLocation;
  /**
   * Set only in start and cleared on failure or stop; the listener reads it to choose the provider
   * flag of each fix.
   */
  GoogleApiClient googleApiClient;
  /**
   * Set by the caller, not by start; while it is null, fixes only update lastLocation.
   */
  public LocationCallback callback;
  private LocationRequest locationRequest;

  /**
   * Only looks up the LocationManager; nothing is registered until start is called.
   */
  public FusedLocationResolver(Context paramContext)
  {
    this.locationManager = ((LocationManager)paramContext.getSystemService(Context.LOCATION_SERVICE));
    this.context = paramContext;
  }

  // Fallback to the platform LocationManager when fused location is not used
  @SuppressLint({"NewApi"})
  private void startLocationUpdates()
  {
    // While a listener exists, fused or platform, nothing is registered again, so repeated calls
    // do nothing.
    if (this.locationListener == null)
    {
      // The byte argument selects the listener's package-private constructor and is otherwise
      // ignored.
      this.locationListener = new FusedLocationUpdateListener(this, (byte)0);
      List<String> localList = new ArrayList<String>();
      if (this.mode == 1)
      {
        Criteria localCriteria = new Criteria();
        // setHorizontalAccuracy needs API 9 (ACCURACY_HIGH); older releases use setAccuracy with
        // ACCURACY_FINE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
          localCriteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        } else {
          localCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        }
        // getBestProvider can return null, and the loop below skips null names.
        localList.add(this.locationManager.getBestProvider(localCriteria, true));
      }
      else if (this.mode == 3)
      {
        localList.add(LocationManager.NETWORK_PROVIDER);
      }
      // Only modes other than 1 and 3 reach this. In mode 1 a null best provider still counts as
      // an entry, so there is no fallback to all providers.
      if (localList.isEmpty()) {
        // For example, mode 2 registers every provider the device reports, each only if it is
        // enabled.
        localList = this.locationManager.getAllProviders();
      }
      // Platform updates are delivered on the main thread.
      Looper localLooper = Looper.getMainLooper();
      try
      {
        // Coarse or fine location permission is required; with neither, no provider is
        // registered.
        if ((CommonUtils.hasPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION)) || (CommonUtils.hasPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)))
        {
          for (String s : localList)
          {
            // Names are checked again because an entry may be null, absent from this device or
            // disabled.
            if ((s != null) && (this.locationManager.getAllProviders().contains(s)) && (this.locationManager.isProviderEnabled(s))) {
              // Zero minimum time and distance mean every fix the provider produces is delivered.
              this.locationManager.requestLocationUpdates(s, 0L, 0.0F, this.locationListener, localLooper);
            }
          }
        }
      }
      catch (Exception localException)
      {
        // An exception from requestLocationUpdates leaves the loop here, with earlier providers
        // registered and locationListener still set, so a later call does not retry.
        LorraraLogger.logException(this.context, "LocationResolver", localException.getMessage(), localException);
      }
    }
  }

  public final void stopUpdates()
  {
    // Activity updates are removed first, while the client is still connected. An equal
    // PendingIntent identifies the registration.
    if ((this.googleApiClient != null) && (this.googleApiClient.isConnected()) && (CommonUtils.hasPermission(this.context, "com.google.android.gms.permission.ACTIVITY_RECOGNITION"))) {
      ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(this.googleApiClient, createActivityPendingIntent()).setResultCallback(this);
    }
    if (this.locationListener != null)
    {
      // The listener may be registered with the platform or the fused API, so it is removed from
      // both.
      this.locationManager.removeUpdates(this.locationListener);
      if (this.googleApiClient != null)
      {
        try
        {
          LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, this.locationListener);
          this.googleApiClient.disconnect();
        }
        catch (Exception localException)
        {
          // Only the message is logged here, without the stack trace.
          LorraraLogger.log(this.context, "LocationResolver", localException.getMessage());
        }
        // Cleared even when removal or disconnect threw, so the next start builds a new client.
        this.googleApiClient = null;
        // Logged even when removal or disconnect threw.
        LorraraLogger.log(this.context, "LocationResolver", "unbind locationClient");
      }
      this.locationListener = null;
      // callback is dropped only when updates were running.
      this.callback = null;
    }
    else if (this.googleApiClient != null)
    {
      // Stopped before the client connected: it is disconnected, so it never registers updates.
      this.googleApiClient.disconnect();
      this.googleApiClient = null;
    }
  }

  /**
   * Request code 0 with FLAG_UPDATE_CURRENT. stopUpdates depends on this building an equal
   * PendingIntent.
   */
  private PendingIntent createActivityPendingIntent() {
    // The component and action are part of the Intent identity that filterEquals compares, so
    // removal in stopUpdates matches only this exact Intent.
    Intent localIntent = new Intent(this.context, AlarmReceiver.class);
    localIntent.setAction("ACTION_NOTIFICATION_LIFELOG_ACTIVITY_ALARM");
    return PendingIntent.getBroadcast(this.context, 0, localIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * The fused path registers nothing here; registration waits for onConnected or
   * onConnectionFailed.
   */
  public final void start(int paramInt) {
    this.mode = paramInt;
    // 0 is ConnectionResult.SUCCESS; any other result goes straight to the platform providers.
    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context) == ConnectionResult.SUCCESS)
    {
      try
      {
        // ActivityRecognition is added only with its permission, and the later activity calls
        // check it again.
        if (CommonUtils.hasPermission(this.context, "com.google.android.gms.permission.ACTIVITY_RECOGNITION"))
        {
          // The client is built with ActivityRecognition.API only in this branch, which is why
          // later activity calls check the permission again.
          this.googleApiClient = new GoogleApiClient.Builder(this.context).addApi(LocationServices.API).addApi(ActivityRecognition.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        }
        else
        {
          this.googleApiClient = new GoogleApiClient.Builder(this.context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        }
        // Updates start in onConnected. A failed connection ends in onConnectionFailed.
        this.googleApiClient.connect();
      }
      catch (Exception localException)
      {
        LorraraLogger.logException(this.context, "LocationResolver", localException.getMessage(), localException);
      }
      // Logged even when the try failed. If connect threw, googleApiClient stays set but never
      // connects, and no updates start until stopUpdates clears it.
      LorraraLogger.log(this.context, "LocationResolver", "bind locationClient");
    }
    else {
      // Without Play services, registration happens at once on the platform providers.
      startLocationUpdates();
      LorraraLogger.log(this.context, "LocationResolver", "bind locationManager");
    }
  }

  /**
   * Receives the status of activity-update requests and removals. The cast assumes every result
   * delivered here is a Status.
   */
  @Override
  public final void onResult(Result paramResult)
  {
    ((Status)paramResult).isSuccess();
  }

  /**
   * The first block registers fused updates when none exist. On any exception it tears down the
   * client so the following startLocationUpdates uses the platform. The second block runs only
   * while the client is still set.
   */
  @Override
  public final void onConnected(Bundle paramBundle) {
    if (this.locationListener == null)
    {
      if (this.googleApiClient != null) {
        try
        {
          this.locationListener = new FusedLocationUpdateListener(this, (byte)0);
          this.locationRequest = LocationRequest.create();
          // Mode 1 uses PRIORITY_HIGH_ACCURACY (100) and any other mode
          // PRIORITY_BALANCED_POWER_ACCURACY (102), at a 1000 ms interval.
          int priority = this.mode == 1 ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
          this.locationRequest.setInterval(1000L);
          this.locationRequest.setPriority(priority);
          // The same listener object is registered as the fused LocationListener, so fixes reach
          // the same onLocationChanged on both paths.
          LocationServices.FusedLocationApi.requestLocationUpdates(this.googleApiClient, this.locationRequest, this.locationListener);
        }
        catch (SecurityException localSecurityException)
        {
          // SecurityException is raised when location permission is missing at request time.
          LorraraLogger.log(this.context, "LocationResolver", localSecurityException.getMessage());
          // Clearing both lets startLocationUpdates below fall back to the platform providers.
          this.googleApiClient.disconnect();
          this.googleApiClient = null;
          this.locationListener = null;
        }
        catch (Exception localException)
        {
          LorraraLogger.log(this.context, "LocationResolver", localException.getMessage());
          this.googleApiClient.disconnect();
          this.googleApiClient = null;
          this.locationListener = null;
        }
      }
      // no-op when the fused request above succeeded (listener already set)
      startLocationUpdates();
    }
    // Here locationListener is already set, so startLocationUpdates returns without registering
    // anything.
    if (this.googleApiClient != null)
    {
      startLocationUpdates();
      // The client is checked again because it may have been built without
      // ActivityRecognition.API, and only this permission tells the two builds apart.
      if ((this.googleApiClient != null) && (this.googleApiClient.isConnected()) && (CommonUtils.hasPermission(this.context, "com.google.android.gms.permission.ACTIVITY_RECOGNITION"))) {
        // Detection interval of 1000 ms; results are broadcast to AlarmReceiver.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(this.googleApiClient, 1000L, createActivityPendingIntent()).setResultCallback(this);
      }
    }
  }

  /**
   * Suspension changes nothing; the listener and client stay as they are.
   */
  @Override
  public final void onConnectionSuspended(int paramInt)
  {
  }

  @Override
  public final void onConnectionFailed(ConnectionResult paramConnectionResult)
  {
    // The listener is cleared so startLocationUpdates does not return early and the platform
    // providers take over.
    this.googleApiClient = null;
    this.locationListener = null;
    startLocationUpdates();
  }
}
