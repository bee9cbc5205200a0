package jp.co.lorrara.networkconnectivity.lib.db.dto;

import java.util.Date;

/**
 * One position record of the stay detection; recodeType 2 is "Stay In".
 */
public final class LocationRecord {
    public Integer recodeType;
    public Date createAt;
    public Double latitude;
    public Double longitude;
    public Float accuracy;
}
