package jp.co.lorrara.networkconnectivity.lib.db.dto;

import android.content.ContentValues;
import android.database.Cursor;

import jp.co.lorrara.networkconnectivity.lib.util.CommonUtils;

/**
 * The layout of LocationLog and StayCondition: one LocationRecord per row. create_at is text in
 * CommonUtils.formatDate form, so it sorts by time.
 */
public final class LocationLogTable {

    public static String getCreateSql() {
        return getCreateSql("LocationLog");
    }

    public static String getCreateSql(String tableName) {
        return "CREATE TABLE " + tableName + "(id INTEGER PRIMARY KEY AUTOINCREMENT, recode_type INTEGER, create_at TEXT, latitude REAL, longitude REAL, accuracy REAL)";
    }

    public final void putContentValues(ContentValues values, LocationRecord record) {
        values.put("recode_type", record.recodeType);
        values.put("create_at", CommonUtils.formatDate(record.createAt));
        values.put("latitude", record.latitude);
        values.put("longitude", record.longitude);
        values.put("accuracy", record.accuracy);
    }

    public final LocationRecord toRecord(Cursor cursor) {
        LocationRecord record = new LocationRecord();
        record.recodeType = CursorReader.readInteger(cursor, "recode_type");
        record.createAt = CommonUtils.parseDate(CursorReader.readString(cursor, "create_at"));
        record.latitude = CursorReader.readDouble(cursor, "latitude");
        record.longitude = CursorReader.readDouble(cursor, "longitude");
        record.accuracy = CursorReader.readFloat(cursor, "accuracy");
        return record;
    }
}
