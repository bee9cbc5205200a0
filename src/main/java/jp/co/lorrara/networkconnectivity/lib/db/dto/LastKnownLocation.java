package jp.co.lorrara.networkconnectivity.lib.db.dto;

import java.util.Date;

/**
 * The newest position, kept in table LastKnowLocation.
 */
public final class LastKnownLocation {
    public Double latitude;
    public Double longitude;
    public Double altitude;
    public Float bearing;
    public Float speed;
    public Float accuracy;
    public String provider;
    public Date time;
    public Date logInsertedTime;
}
