/*
 * Implements the pre-API-24 GpsStatus.NmeaListener interface for a LocationResolver, which it
 * keeps as owner.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.location.GpsStatus;

@SuppressWarnings("deprecation")
public final class GpsNmeaListener implements GpsStatus.NmeaListener {

  final LocationResolver owner;

  public GpsNmeaListener(LocationResolver owner) {
    this.owner = owner;
  }

  @Override
  public final void onNmeaReceived(long timestamp, String message) {
  }
}
