package jp.co.lorrara.networkconnectivity.lib.db.dto;

/**
 * The MeasureLog table: one JSON text per measurement under an id.
 */
public final class MeasureLogTable {

    public static String getCreateSql() {
        return "CREATE TABLE MeasureLog(id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)";
    }
}
