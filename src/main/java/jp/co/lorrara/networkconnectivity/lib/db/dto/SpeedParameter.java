package jp.co.lorrara.networkconnectivity.lib.db.dto;

import android.database.Cursor;

/**
 * The speed-measurement parameters of one country. A type of 2 enables that direction; appId is
 * the address of the speed API (column destNECAddress).
 */
public final class SpeedParameter {

    public final static String[] columnNames = new String[]{"countryCode", "destNECAddress", "destNDSAddress", "downParameterType", "upParameterType", "speedCnt", "foregroundSpeedCnt", "interval", "morningSpeedCnt", "middleSpeedHour", "afternoonSpeedCnt"};

    public int downloadType;
    public int uploadType;
    public String appId;

    public SpeedParameter(Cursor c) {
        Integer down = CursorReader.readInteger(c, "downParameterType");
        Integer up = CursorReader.readInteger(c, "upParameterType");
        this.downloadType = down == null ? 0 : down;
        this.uploadType = up == null ? 0 : up;
        this.appId = CursorReader.readString(c, "destNECAddress");
    }
}
