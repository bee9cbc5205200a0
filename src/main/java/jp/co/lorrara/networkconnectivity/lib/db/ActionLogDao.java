/*
 * Reads, counts, inserts and deletes rows of action-log tables whose name each caller passes in,
 * such as the ActionLog and StayActionLog tables that DatabaseHelper builds. Every method works on
 * the database of the shared DatabaseHelper singleton, and errors are logged through LorraraLogger
 * rather than thrown to the caller. Rows carry an isSend flag: countUnsend and findUnsend only see
 * rows where isSend is 0, and deleteById removes one row by id.
 */
package jp.co.lorrara.networkconnectivity.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorrara.networkconnectivity.lib.db.dto.ActionLog;
import jp.co.lorrara.networkconnectivity.lib.db.dto.ActionLogTable;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;

public final class ActionLogDao {
    private static ActionLogDao instance = null;

    /**
     * Creates one shared instance lazily under the class lock, but every data method is static, so
     * callers can use them without it.
     */
    public static synchronized ActionLogDao getInstance() {
        if (instance == null) {
            instance = new ActionLogDao();
        }
        return instance;
    }

    public static int countUnsend(Context context, String tableName) {
        int count = 0;

        Cursor cursor = null;

        // tableName is concatenated straight into the SQL text, so it must be a plain existing
        // table name and not user input.
        String sql = "SELECT COUNT(id)" + " FROM " + tableName + " WHERE isSend = 0 ";

        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

            cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                // COUNT always yields one row, so the total is read from column 0; if any
                // exception occurs the method returns 0.
                cursor.moveToFirst();
                if (0 < cursor.getCount()) {
                    count = cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            LorraraLogger.logException(context, "ActionLogDao", "countUnsend", e);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }

        return count;
    }

    public static List<ActionLog> findUnsend(Context context, String tableName) {
        List<ActionLog> actionLogs = null;
        List<ActionLog> tempActionLogs = new ArrayList<>();

        Cursor cursor = null;

        // Returns at most 100 unsent rows, oldest id first, so a caller clears a larger backlog in
        // batches of 100.
        String sql = "SELECT "
                        + "* "
                        + " FROM " + tableName + " WHERE isSend = 0 "
                        + " ORDER BY id asc "
                        + " LIMIT 100;";

        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

            cursor = db.rawQuery(sql, null);

            // A null cursor returns null, just as an empty result does.
            if (cursor == null) return actionLogs;

            while (cursor.moveToNext()) {
                ActionLog actionLog = ActionLogTable.fromCursor(cursor);
                tempActionLogs.add(actionLog);
            }

        } catch (Exception e) {
            LorraraLogger.logException(context, "ActionLogDao", "findUnsendWithMaxCnt", e);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }

        // Returns null instead of an empty list when no row was read; if an exception stops the
        // loop partway, the rows read before it are still returned.
        if (tempActionLogs.size() != 0) actionLogs = tempActionLogs;
        return actionLogs;
    }

    public static void save(Context context, ActionLog actionLog, String tableName) {
        ContentValues values = new ContentValues();
        ActionLogTable.fillContentValues(values, actionLog);

        LorraraLogger.log(context, "ActionLogDao", "Save Table:" + tableName);

        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            // DBに移動履歴データの保存
            long ret = db.insert(tableName, null, values);
            // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing,
            // so that case gets its own log line.
            if (ret == -1) {
                LorraraLogger.log(context, "ActionLogDao", "Error. failed to insert Database.");
            }
        } catch (Exception e) {
            LorraraLogger.logException(context, "ActionLogDao", "save", e);
        }
    }

    public static void deleteById(Context context, int id, String tableName) {
        SQLiteDatabase db = null;

        long ret = -1;

        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            String whereClause = "id" + "=?";
            String[] whereArgs = {String.valueOf(id)};
            // The id is passed as a bound argument; an id with no matching row deletes nothing and
            // writes no log.
            ret = db.delete(tableName, whereClause, whereArgs);
            if (ret == -1) {
                LorraraLogger.log(context, "ActionLogDao", "Error. failed to delete Database.");
            }
        } catch (Exception e) {
            LorraraLogger.logException(context, "ActionLogDao", "delete", e);
        }
    }
}
