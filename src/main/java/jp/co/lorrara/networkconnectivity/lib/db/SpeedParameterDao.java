/*
 * Looks up the SpeedParameter row for one country code and returns it as a SpeedParameter object,
 * or null when no row matches.
 */
package jp.co.lorrara.networkconnectivity.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorrara.networkconnectivity.lib.db.dto.SpeedParameter;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;

public final class SpeedParameterDao {
  public static SpeedParameterDao instance;

  public static SpeedParameter findByCountryCode(Context ctx, String countryCode) {
    Cursor cursor = null;
    List<SpeedParameter> speedParameterList = new ArrayList<>();
    SpeedParameter speedParameter = null;
    try {
      // The database is opened inside the try block, so a failure to open it is logged and the
      // method returns null.
      DatabaseHelper helper = DatabaseHelper.getInstance(ctx);
      SQLiteDatabase db = helper.getReadableDatabase();
      // countryCode is this table's primary key, so the query matches at most one row.
      cursor = db.query("SpeedParameter", SpeedParameter.columnNames, "countryCode= ?", new String[]{countryCode}, null, null, null);
      if (cursor == null) return speedParameter;
      while (cursor.moveToNext()) {
        speedParameterList.add(new SpeedParameter(cursor));
      }
    } catch (Exception e) {
      LorraraLogger.logException(ctx, "SpeedParameterDao", "findByCountryCode", e);
    } finally {
      if ((cursor != null) && (!cursor.isClosed())) {
        cursor.close();
      }
    }
    // Only the first row read is used; null comes back when no row matched or an error occurred
    // before any row was read.
    return (speedParameterList != null && 0 < speedParameterList.size()) ? speedParameterList.get(0) : null;
  }

}
