/*
 * Reads all SpeedDetailParameter rows for one country code, ordered by measureKey, and returns
 * them as MeasureCondition objects, or null when there are none.
 */
package jp.co.lorrara.networkconnectivity.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorrara.networkconnectivity.lib.db.dto.MeasureCondition;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;

public final class SpeedDetailParameterDao {
  public static SpeedDetailParameterDao instance;

  public static List<MeasureCondition> findByCountryCode(Context ctx, String countryCode) {
    Cursor cursor = null;
    List<MeasureCondition> measureConditions = new ArrayList<>();
    try {
      // The database is opened inside the try block, so a failure to open it is logged and the
      // method returns null.
      DatabaseHelper helper = DatabaseHelper.getInstance(ctx);
      SQLiteDatabase db = helper.getReadableDatabase();
      // The country code is passed as a bound argument, so it must match the stored value exactly.
      cursor = db.query("SpeedDetailParameter", MeasureCondition.columnNames, "countryCode= ?", new String[]{countryCode}, null, null, "measureKey asc");
      if (cursor == null) return null;
      while (cursor.moveToNext()) {
        measureConditions.add(new MeasureCondition(cursor));
      }
    } catch (Exception e) {
      LorraraLogger.logException(ctx, "SpeedDetailParameterDao", "findByCountryCode", e);
    } finally {
      if ((cursor != null) && (!cursor.isClosed())) {
        cursor.close();
      }
    }
    // Returns null rather than an empty list when the country has no rows or the query failed
    // before any row was read.
    return (measureConditions != null && 0 < measureConditions.size()) ? measureConditions : null;
  }

}
