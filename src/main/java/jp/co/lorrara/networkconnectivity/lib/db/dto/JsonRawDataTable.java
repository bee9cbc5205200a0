package jp.co.lorrara.networkconnectivity.lib.db.dto;

import android.database.Cursor;

/**
 * One row of JsonRawData: a JSON text under an id.
 */
public final class JsonRawDataTable {

    public Integer id;
    public String json;

    public static String getCreateSql() {
        return "CREATE TABLE JsonRawData(id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)";
    }

    public static String[] getColumns() {
        return new String[]{"id", "json"};
    }

    public JsonRawDataTable(Cursor cursor) {
        this.id = CursorReader.readInteger(cursor, "id");
        this.json = CursorReader.readString(cursor, "json");
    }
}
