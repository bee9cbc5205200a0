package jp.co.lorrara.networkconnectivity.lib.db.dto;

import android.content.ContentValues;

import jp.co.lorrara.networkconnectivity.lib.util.CommonUtils;

/**
 * The columns of table LastKnowLocation.
 */
public final class LastKnownLocationConverter {

    public static String getCreateSql() {
        return "CREATE TABLE LastKnowLocation(latitude REAL, longitude REAL, altitude REAL, bearing REAL, speed REAL, accuracy REAL, provider TEXT, time TEXT, logInsertedTime TEXT)";
    }

    public static void toContentValues(ContentValues values, LastKnownLocation dto) {
        values.put("latitude", dto.latitude);
        values.put("longitude", dto.longitude);
        values.put("altitude", dto.altitude);
        values.put("bearing", dto.bearing);
        values.put("speed", dto.speed);
        values.put("accuracy", dto.accuracy);
        values.put("provider", dto.provider);
        values.put("time", CommonUtils.formatDate(dto.time));
        values.put("logInsertedTime", CommonUtils.formatDate(dto.logInsertedTime));
    }
}
