/*
 * Copies one Location into boxed fields, so an optional reading the fix lacks stays null instead
 * of becoming 0. Latitude, longitude, provider and time are always set.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.location.Location;
import android.os.Build;

import java.util.Date;

/**
 * One position fix as the library logs it. A fix that came through the fused client is marked by
 * the provider name "fused".
 */
public final class AlarmTaskHolder {

    public Double latitude;
    public Double longitude;
    public Double altitude;
    public Float bearing;
    public Float speed;
    public Float accuracy;
    public Float bearingAccuracy;
    public Float speedAccuracy;
    public String provider;
    public Date time;

    public AlarmTaskHolder(Location location, boolean fusedProvider) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.hasAltitude() ? location.getAltitude() : null;
        bearing = location.hasBearing() ? location.getBearing() : null;
        speed = location.hasSpeed() ? location.getSpeed() : null;
        accuracy = location.hasAccuracy() ? location.getAccuracy() : null;
        // Bearing and speed accuracy exist only from API 26 (O); on older releases these two
        // fields stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bearingAccuracy = location.hasBearingAccuracy() ? location.getBearingAccuracyDegrees() : null;
            speedAccuracy = location.hasSpeedAccuracy() ? location.getSpeedAccuracyMetersPerSecond() : null;
        }
        // With fusedProvider true, the Location's own provider name is replaced.
        provider = fusedProvider ? "fused" : location.getProvider();
        // getTime is milliseconds since the epoch, so the Date is the instant of the fix.
        time = new Date(location.getTime());
    }
}
