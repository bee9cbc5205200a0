package com.pritavex.nat.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.pritavex.utilities.DatabaseUtilityFunctions;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.util.Arrays;

/**
 * DbUtilities is a package private class that manages database utility methods.
 */

class DbUtilities {
    /**
     * The log TAG for this object.
     */
    private static final String TAG = "TNAT_DB_UtilityFunctions";

    /**
     * True only when the stored status has SUCCESS set, an SCTS value was recorded, and ECTS is
     * exactly 0. A missing key reads as -1 and fails the check.
     */
    static boolean isLastSyncSuccessful() {
        boolean success = false;
        Bundle data = ConnectionTable.getSyncStatus();
        if (data.getBoolean("SUCCESS")) {
            long checkTime = data.getLong("SCTS", -1);
            long endTime = data.getLong("ECTS", -1);
            if (checkTime != -1 && endTime != -1 && endTime == 0)
                success = true;
        }
        return success;
    }

    /**
     * @summary Drops the old tables and initializes the tables again for a clean start.
     */
    static void resetDatabases() {
        // Clearing both the helper and the database first makes the following getDatabase() call
        // build a new helper and open a fresh connection, so the drops run on that connection
        // rather than the previous one.
        SdkState.setDbHelper(null);
        SdkState.setDatabase(null);
        dropOldTables(SdkState.getDatabase());
        Constants.createTables(SdkState.getDatabase());
    }

    /**
     * Returns a string from a cursor index or null if the value is null or an exception is thrown.
     *
     * @param cursor Cursor to get value from.
     * @param index  Index of value.
     * @return String at index or null if the value is null or an exception is thrown.
     */
    protected static String getStringOrNull(Cursor cursor, int index) {
        // Any exception, including an out-of-range index, yields null just as an SQL NULL does, so
        // callers cannot tell the two apart.
        String resultToReturn = null;
        try {
            if (!cursor.isNull(index))
                resultToReturn = cursor.getString(index);
        } catch (Exception e) {
            return null;
        }
        return resultToReturn;
    }

    /**
     * @param cursor The cursor to close.
     * @summary Safely close a cursor, making sure null cursors and cursors that have already been closed don't
     * generate exceptions.
     */
    protected static void closeCursor(Cursor cursor) {
        // Never throws. Null and already-closed cursors are skipped, and any failure during close
        // is only logged at low debug level.
        try {
            if (cursor != null)
                if (!cursor.isClosed())
                    cursor.close();
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.DEBUG.low, TAG, "Exception during cursor closure.", e);
        }
    }

    /**
     * Checks the given column against the given table in the SDK database.
     *
     * @param colName         String of the column to check for.
     * @param tableNameToTest String of the table to check.
     * @return The result of the utility check.
     */
    static boolean hasColumn(String colName, String tableNameToTest) {
        return Arrays.asList(DatabaseUtilityFunctions.getColumnNames(SdkState.getDatabase(), tableNameToTest)).contains(colName);
    }

    /**
     * @param database The database to drop tables from.
     * @summary Drops the old tables.
     */
    protected static void dropOldTables(SQLiteDatabase database) {
        // All old tables will be deleted when this method is called.
        database.execSQL("DROP TABLE IF EXISTS  " + Constants.legacyTable1);
        database.execSQL("DROP TABLE IF EXISTS  " + Constants.legacyTable2);
        database.execSQL("DROP TABLE IF EXISTS  " + Constants.legacyTable3);
        database.execSQL("DROP TABLE IF EXISTS  " + Constants.legacyTable4);
        database.execSQL("DROP TABLE IF EXISTS  " + Constants.legacyTable5);
        database.execSQL("DROP TABLE IF EXISTS  " + Constants.legacyTable6);
        database.execSQL("DROP TABLE IF EXISTS  " + Constants.legacyTable7);
        database.execSQL("DROP TABLE IF EXISTS  " + Constants.legacyTable8);
        // This log line is reached only if every drop succeeded. IF EXISTS lets the drops run
        // again on a database that no longer has these tables.
        NatLogger.logInfo(TAG, "Hard Updating Old Tables.");
    }

    /**
     * Checks the given table for any rows.
     *
     * @param tableName The table to check for any rows.
     * @return True if the table is empty, false otherwise.
     */
    static boolean isTableEmpty(String tableName) {
        // Any count that is not positive, including 0, reports the table as empty.
        return !(DatabaseUtilityFunctions.getRowCount(SdkState.getDatabase(), tableName) > 0);
    }

    /**
     * Request the id of the connection that holds the given time
     *
     * @param ts The time in seconds.
     * @return The connection id, or -1 if the last sync was not successful.
     */
    static int getSyncedConnectionId(long ts) {
        // Returns -1 without reading the connection whenever isLastSyncSuccessful() is false.
        if (!isLastSyncSuccessful())
            return -1;
        else
            return ConnectionTable.getConnectionIdAt(ts);
    }

    /**
     * Records the given time as the device row's upload time, as the export
     * does before it runs; the archive calls it before archiving and ignores the result.
     *
     * @param timestamp The time to record.
     * @return False only when the write failed.
     */
    static boolean updateUploadTimestamp(long timestamp) {
        return DeviceTable.updateUploadTimestamp(timestamp);
    }

    /**
     * @summary A method to set the database variables.
     */
    static void initializeDatabases() {
        try {
            NatLogger.logInfo(TAG, "Initialize databases ");
            // Assign to the database helper instance.
            if (SdkState.getDbHelper() == null) {
                // The helper is created once and reused; only the database handle is refreshed on
                // each call.
                SdkState.setDbHelper(TNAT_DB_Helper.getInstance(SdkState.getContext()));
            }
            // If getWritableDatabase() throws, the error is only logged and the stored database
            // stays as it was, so SdkState.getDatabase() may still return null or a closed handle.
            SdkState.setDatabase(SdkState.getDbHelper().getWritableDatabase());
        } catch (Exception e) {
            NatLogger.logError(TAG, "Error initializing databases", e);
        }
    }

    /**
     * The id of the connection that holds the given time (seconds), -1 when none does.
     */
    static int getCurrentConnectionId(long ts) {
        return AutomatedCollection.findConnectionIdForTime(ts, -1, false);
    }

    /**
     * Deletes the row with the lowest id.
     */
    static void deleteFirstRecord(String tableName, String idColumn) {
        getDatabase().execSQL("DELETE FROM " + tableName + " WHERE " + idColumn + " = (SELECT MIN(" + idColumn + ") FROM " + tableName + ")");
    }

    /**
     * Goes through SdkState so a null or closed handle is reopened before it is returned.
     */
    static SQLiteDatabase getDatabase() {
        return SdkState.getDatabase();
    }
}
