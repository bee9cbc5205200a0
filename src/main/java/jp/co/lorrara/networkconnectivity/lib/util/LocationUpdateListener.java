/*
 * Receives location fixes for a LocationResolver through either the platform or the Play services
 * listener interface. Each fix is stored as the owner's snapshot, wrapped in an AlarmTaskHolder
 * with flag false.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
* 位置情報が更新されたことを通知します。
*/
public final class LocationUpdateListener implements LocationListener, com.google.android.gms.location.LocationListener {

  final LocationResolver owner;

  LocationUpdateListener(LocationResolver owner) {
    this.owner = owner;
  }

  @Override
  public final void onLocationChanged(Location location) {
    try {
      // Each fix replaces the previous snapshot; if wrapping throws, the old snapshot stays and
      // the message is logged.
      this.owner.snapshot = new AlarmTaskHolder(location, false);
    } catch (Exception e) {
      DebugLogger.log(this.owner.context, "LocationManagerResolver", e.getMessage());
    }

  }

  @Override
  public final void onProviderDisabled(String provider) {
  }

  @Override
  public final void onProviderEnabled(String provider) {
  }

  @Override
  public final void onStatusChanged(String provider, int status, Bundle extras) {
  }
}
