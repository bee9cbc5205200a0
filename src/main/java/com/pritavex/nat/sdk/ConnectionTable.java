/*
 * Keeps the history of the device's connections in the Connection table and answers questions
 * about it. insertConnection adds a connection and first closes the open row through
 * setConnectionEndTime. As long as rows are only added that way, at most one row has C5 = 0.
 * Readers take the newest row by the highest _id, the oldest by the lowest, or one row by its id.
 * Every read catches its own failure, logs it and falls back to null, -1 or the default error code
 * rather than throwing.
 */
package com.pritavex.nat.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.connection.ConnectionReport;

/**
 * The connection table: one row per connection the device had, C0 its connectivity state, C1 the
 * BSSID, C2 the cell id, C3 the mobile technology, C4 its start and C5 its end in seconds (0 while
 * it lasts), C6 the location area code and C7 the PCI.
 */
class ConnectionTable {

    static final String tableName = Constants.connectionTableName;
    private static final String TAG = "TNAT_DBTABLE_Connection";

    /**
     * The columns of the latest connection, null when there is none or it cannot be read.
     */
    private static ContentValues getLatestConnection() {
        Cursor cursor = null;
        try {
            // _id is AUTOINCREMENT, so it only grows and the highest id is the newest row.
            cursor = DbUtilities.getDatabase().rawQuery("SELECT * FROM " + tableName + " ORDER BY _id DESC LIMIT 1", null);
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every column is read as text. ContentValues converts it back on request, so
                    // getAsInteger("_id") on the text "42" gives 42.
                    values.put(cursor.getColumnName(i), cursor.getString(i));
                }
                return values;
            }
        } catch (Exception e) {
            NatLogger.logException(TAG, "Error reading the latest connection", e);
        } finally {
            // Runs on every path, including the early return of values, so the cursor is closed
            // once the row has been copied.
            DbUtilities.closeCursor(cursor);
        }
        return null;
    }

    /**
     * The id of the latest connection, -1 when there is none.
     */
    static int getLatestConnectionId() {
        ContentValues latest = getLatestConnection();
        // No row gives -1 here rather than the default error code the other getters use.
        return latest == null ? -1 : latest.getAsInteger("_id");
    }

    /**
     * One column of one connection, the default error code when there is no such value.
     */
    static long getConnectionValue(int connectionId, String column) {
        Cursor cursor = null;
        try {
            // The column name is pasted into the SQL text and only the id is bound. So column must
            // be a column of this table; any other name fails, is logged and gives the error code.
            cursor = DbUtilities.getDatabase().rawQuery("SELECT " + column + " FROM " + tableName + " WHERE _id = ?",
                    new String[] {String.valueOf(connectionId)});
            // A missing row and a NULL cell both fall through to the error code.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            NatLogger.logException(TAG, "Error reading " + column + " of connection " + connectionId, e);
        } finally {
            DbUtilities.closeCursor(cursor);
        }
        return TUException.getDefaultErrorCode();
    }

    /**
     * The start of the earliest connection kept, the default error code when there is none.
     */
    static long getFirstConnectionStartTime() {
        Cursor cursor = null;
        try {
            // The lowest _id is the oldest connection still kept.
            cursor = DbUtilities.getDatabase().rawQuery("SELECT C4 FROM " + tableName + " ORDER BY _id ASC LIMIT 1", null);
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            NatLogger.logException(TAG, "Error reading the first connection", e);
        } finally {
            DbUtilities.closeCursor(cursor);
        }
        return TUException.getDefaultErrorCode();
    }

    static boolean isSameSdkAsLastRunning() {
        // True when the id recorded as the last running SDK equals this SDK's id.
        return TUConfiguration.getIdOfLastRunningSDK(SdkState.getContext()) == TNAT_SDK_SystemConfiguration.getSdkId();
    }

    /**
     * Ends the open connection at the given time (seconds). Returns that time, or the default
     * error code when no connection is kept or the row cannot be written.
     */
    static long setConnectionEndTime(long endTime) {
        try {
            // With no rows there is nothing to end, so the error code is returned. With rows but
            // none open, the update changes nothing and endTime is still returned.
            if (!DbUtilities.isTableEmpty(tableName)) {
                ContentValues values = new ContentValues();
                values.put("C5", endTime);
                // Every row with C5 = 0 is ended, which is the open connection as long as rows are
                // only added by insertConnection. An endTime of 0 leaves the rows looking open.
                DbUtilities.getDatabase().update(tableName, values, "C5 = 0", null);
                return endTime;
            }
        } catch (Exception e) {
            NatLogger.logException(TAG, "Error ending the connection", e);
        }
        return TUException.getDefaultErrorCode();
    }

    /**
     * Ends the open connection when the new one starts (ts in seconds) and keeps the new one.
     */
    static void insertConnection(ConnectionReport report, long ts) {
        // Must run before the insert, or the new row would also have C5 = 0 and be ended at once.
        // For ts = 1000, the old row's C5 goes from 0 to 1000 and the new row starts at C4 = 1000
        // with C5 = 0.
        setConnectionEndTime(ts);
        ContentValues values = new ContentValues();
        values.put("C0", report.getConnectivityState().getRepNumber());
        values.put("C1", report.getBssid());
        values.put("C2", report.getCellId());
        values.put("C3", report.getMobileTechnology());
        values.put("C4", ts);
        values.put("C5", 0);
        values.put("C6", report.getLac());
        values.put("C7", report.getPci());
        DbUtilities.getDatabase().insert(tableName, null, values);
    }

    /**
     * The latest connection's BSSID, CID, TECH, LAC and PCI as text; SUCCESS is false when no
     * connection is kept.
     */
    static Bundle getLastConnectionRecordInfo() {
        Bundle info = new Bundle();
        ContentValues latest = getLatestConnection();
        // SUCCESS is always put, so callers can test it before reading the other keys, which are
        // absent when it is false. A NULL column gives a null string.
        info.putBoolean("SUCCESS", latest != null);
        if (latest != null) {
            info.putString("BSSID", latest.getAsString("C1"));
            info.putString("CID", latest.getAsString("C2"));
            info.putString("TECH", latest.getAsString("C3"));
            info.putString("LAC", latest.getAsString("C6"));
            info.putString("PCI", latest.getAsString("C7"));
        }
        return info;
    }

    /**
     * The latest connection's start (SCTS) and end (ECTS); SUCCESS is false when none is kept.
     */
    static Bundle getSyncStatus() {
        Bundle status = new Bundle();
        ContentValues latest = getLatestConnection();
        status.putBoolean("SUCCESS", latest != null);
        if (latest != null) {
            // ECTS is 0 while the latest connection is still open.
            status.putLong("SCTS", latest.getAsLong("C4"));
            status.putLong("ECTS", latest.getAsLong("C5"));
        }
        return status;
    }

    /**
     * The id of the connection that holds the given time (seconds), the default error code when
     * none does.
     */
    static int getConnectionIdAt(long ts) {
        int connectionId = AutomatedCollection.findConnectionIdForTime(ts, -1, false);
        // -1 from the lookup means no connection holds ts and becomes the default error code.
        return connectionId == -1 ? TUException.getDefaultErrorCode() : connectionId;
    }
}
