/*
 * Reads and writes rows of the StayCondition table through the shared DatabaseHelper, using
 * LocationLogTable to map between LocationRecord objects and table columns. Every method is static
 * and opens the database itself. Database errors are caught and logged, never thrown, so callers
 * learn of a failure only through a null result or a missing row. save and deleteAll write, while
 * findStayInRecord and findLatelyRecords read rows newest first by create_at.
 */
package jp.co.lorrara.networkconnectivity.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorrara.networkconnectivity.lib.db.dto.LocationLogTable;
import jp.co.lorrara.networkconnectivity.lib.db.dto.LocationRecord;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;

public final class StayConditionDao {

    private static StayConditionDao instance = null;

    private static final String TAG_CLASS_NAME = "StayConditionDao";

    /**
     * Creates the instance lazily on first call, without synchronization; since every operation is
     * static, the instance carries no state.
     */
    public static StayConditionDao getInstance() {
        if (instance == null) {
            instance = new StayConditionDao();
        }
        return instance;
    }

    public static void deleteAll(Context context) {
        try{
            // 書き込み可能なデータベースを取得
            SQLiteDatabase db = DatabaseHelper.getInstance(context)
                    .getWritableDatabase();
            // A null where clause removes every row of the table.
            if (db.delete("StayCondition", null, null) == -1) {
                LorraraLogger.log(context, TAG_CLASS_NAME,
                        "Error. failed to delete Database.");
            }
        }catch (Exception ex) {
            LorraraLogger.logException(context, TAG_CLASS_NAME,
                    "deleteAll", ex);
            //tryCatchなのでフロー途中で上位に伝播させる例外は無い
        }
    }

    public static void save(Context context, LocationRecord locationRecord) {

        ContentValues values = new ContentValues();
        LocationLogTable locationLogTable = new LocationLogTable();
        // The values are filled before the try block, so an exception from the column mapping
        // reaches the caller instead of being logged.
        locationLogTable.putContentValues(values, locationRecord);

        try{
            // 書き込み可能なデータベースを取得
            SQLiteDatabase db = DatabaseHelper.getInstance(context)
                    .getWritableDatabase();
            // new dataを追加
            if (db.insert("StayCondition", null, values) == -1) {
                // insert returns -1 on failure; this is only logged, and the caller is told
                // nothing.
                LorraraLogger.log(context, TAG_CLASS_NAME,
                        "Error. failed to insert Database.");
            }
        }catch (Exception ex) {
            LorraraLogger.logException(context, TAG_CLASS_NAME,
                    "save", ex);
            //tryCatchなのでフロー途中で上位に伝播させる例外は無い
        }
    }

    /**
     * 直近のStay In Conditionを探します。
     * @param context コンテキスト
     * @return 直近のStay In Condition
     */
    public static LocationRecord findStayInRecord(Context context) {
        LocationRecord record = null;
        Cursor dbCursor = null;
		try {
            // 読み込み可能なデータベースを取得
            SQLiteDatabase db = DatabaseHelper.getInstance(context)
                    .getReadableDatabase();
			// recode_type 2 selects the stay-in rows, which findLatelyRecords can exclude, and
			// LIMIT 1 keeps only the newest one.
			final String query =
                    "SELECT *  " +
                            "FROM StayCondition" +
                            " WHERE recode_type = 2 " +
                            "ORDER BY create_at desc  " +
                            "LIMIT 1;";

			dbCursor = db.rawQuery(query, null);

			if (dbCursor != null) {
				// The loop runs at most once because of LIMIT 1, so record stays null when the
				// table holds no stay-in row.
				while (dbCursor.moveToNext()) {
					LocationLogTable table = new LocationLogTable();
					record = table.toRecord(dbCursor);
				}
			}
		} catch (Exception ex) {
            LorraraLogger.logException(context, TAG_CLASS_NAME,
                    "findStayInRecord", ex);
            //tryCatchなのでフロー途中で上位に伝播させる例外は無い
		} finally {
            // Runs on both the success and exception paths, so the cursor is closed even when
            // reading a row fails.
            if (dbCursor != null && !dbCursor.isClosed())
                dbCursor.close();
        }

		return record;
    }

    /**
     * 直近のlimit件のStayConditionを探します。
     * @param excludeStayIn Stay Inのレコードを対象から除外する場合true
     * @param limit 取得件数
     * @return 直近limit件のレコード。無い場合はnull
     */
    public static List<LocationRecord> findLatelyRecords(Context context, boolean excludeStayIn, int limit) {
        List<LocationRecord> locationList = new ArrayList<LocationRecord>();
        Cursor dbCursor = null;
        try {
            // 読み込み可能なデータベースを取得
            SQLiteDatabase db = DatabaseHelper.getInstance(context)
                    .getReadableDatabase();
            // Defaults to a single space so the concatenation below still forms valid SQL without
            // a WHERE clause.
            String whereStayIn = " ";
            // STAY IN除外指定の場合
            if (excludeStayIn) {
                whereStayIn = " WHERE recode_type <> 2";
            }

            // With excludeStayIn true and limit 5 this builds "SELECT *  FROM StayCondition WHERE
            // recode_type <> 2 ORDER BY create_at desc  LIMIT 5;".
            final String query =
                    "SELECT *  " +
                            "FROM StayCondition" + whereStayIn +
                            " ORDER BY create_at desc  " +
                            "LIMIT " + String.valueOf(limit) + ";";

            dbCursor = db.rawQuery(query, null);

            if (dbCursor != null) {
                while (dbCursor.moveToNext()) {
                    LocationLogTable table = new LocationLogTable();
                    locationList.add(table.toRecord(dbCursor));
                }
            }
        } catch (Exception ex) {
            LorraraLogger.logException(context, TAG_CLASS_NAME,
                    "findLatelyRecords", ex);
            //tryCatchなのでフロー途中で上位に伝播させる例外は無い
        } finally {
            if (dbCursor != null && !dbCursor.isClosed())
                dbCursor.close();
        }

        // An empty result comes back as null, not as an empty list, so callers must null-check; if
        // reading fails partway, the rows read before the error are still returned.
        return (locationList.size() == 0) ? null : locationList;
    }
}
