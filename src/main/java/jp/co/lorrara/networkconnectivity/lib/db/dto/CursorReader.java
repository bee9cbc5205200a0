/*
 * Static helpers that read one named column from the cursor's current row and return a boxed
 * value, giving null for an SQL NULL instead of the 0 or 0.0 the plain Cursor getters return.
 */
package jp.co.lorrara.networkconnectivity.lib.db.dto;

import android.database.Cursor;

public final class CursorReader {

    public static Double readDouble(Cursor cursor, String columnName) {
        // getColumnIndex returns -1 for a name the cursor lacks, so every name passed to these
        // helpers must be a column of the query result.
        int columnIndex = cursor.getColumnIndex(columnName);
        return cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex);
    }

    public static Integer readInteger(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex);
    }

    public static String readString(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
    }

    public static Long readLong(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
    }

    public static Float readFloat(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return cursor.isNull(columnIndex) ? null : cursor.getFloat(columnIndex);
    }
}
