/*
 * Loads every row of the JsonRawData table in ascending id order and turns each row into a
 * JsonRawDataTable object, working through the shared DatabaseHelper.
 */
package jp.co.lorrara.networkconnectivity.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorrara.networkconnectivity.lib.db.dto.JsonRawDataTable;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;

public final class JsonRawDataDao {
  private static JsonRawDataDao instance = null;

  /**
   * Creates the shared instance lazily without a lock, unlike ActionLogDao.getInstance, and the
   * finder method is static anyway.
   */
  public static JsonRawDataDao getInstance() {
    if (instance == null) {
      instance = new JsonRawDataDao();
    }
    return instance;
  }

  public static List<JsonRawDataTable> findUnsend(Context context) {
    List<JsonRawDataTable> jsonRawDataTableList = new ArrayList<JsonRawDataTable>();

    DatabaseHelper helper = DatabaseHelper.getInstance(context);
    // The database is opened outside the try block, so a failure to open it reaches the caller
    // instead of being logged.
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = null;
    String order = "id asc";

    try {
      // No selection is passed, so every row is returned whatever its send state, unlike
      // ActionLogDao.findUnsend.
      cursor = db.query("JsonRawData", JsonRawDataTable.getColumns(), null, null, null, null, order);

      if (cursor == null) return null;
      while (cursor.moveToNext()) {
        JsonRawDataTable jsonRawDataTable = new JsonRawDataTable(cursor);
        jsonRawDataTableList.add(jsonRawDataTable);
      }
    } catch (Exception e) {
      LorraraLogger.logException(context, "JsonRawDataDao", "findUnsend", e);
    } finally {
      if ((cursor != null) && !cursor.isClosed()) {
        cursor.close();
      }
    }
    // Returns null rather than an empty list when no row was read; rows read before an exception
    // are still returned.
    return jsonRawDataTableList.size() > 0 ? jsonRawDataTableList : null;
  }
}
