/*
 * Implements OnNmeaMessageListener, the API 24 successor to GpsStatus.NmeaListener, keeping the
 * LocationResolver it was built for as owner.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.location.OnNmeaMessageListener;

/**
* @see OnNmeaMessageListener
*/
@SuppressWarnings("ALL")
public final class LocationNmeaMessageListener implements OnNmeaMessageListener {

  final LocationResolver owner;

  public LocationNmeaMessageListener(LocationResolver owner) {
    this.owner = owner;
  }

  @Override
  public final void onNmeaMessage(final String message, final long timestamp) {
  }
}
