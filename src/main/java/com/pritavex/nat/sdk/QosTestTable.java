/*
 * Defines the QoS test table's column names, builds insert rows from measurement fields, and reads
 * single fields back from the newest row. Each reader first asks DbUtilities whether the table is
 * empty, then selects the row with the highest _id and parses the stored strings into numbers. An
 * empty table, a blank value or any thrown exception falls back to TUException's default error
 * code, or to -1 for the trigger. Every reader closes its cursor in a finally block, including on
 * the early return.
 */
package com.pritavex.nat.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.pritavex.utilities.TUException;

class QosTestTable {
    /**
     * The builder and the readers depend on the column names below matching the table that
     * Constants creates.
     */
    static final String tableName     = Constants.qosTableName;
    static final String TAG           = "TNAT_DBTABLE_QoS";
    /**
     * Q0 holds the start time read back by getLastTestStart.
     */
    static final String columnQ0      = "Q0";
    static final String columnQ1      = "Q1";
    static final String columnQ2      = "Q2";
    static final String columnQ3      = "Q3";
    static final String columnQ4      = "Q4";
    static final String columnQ5      = "Q5";
    static final String columnQ6      = "Q6";
    /**
     * CID is both a column and the Bundle key used by getLastConnectionInfo.
     */
    static final String columnCID     = "CID";
    static final String columnT1      = "T1";
    static final String columnT2      = "T2";
    static final String columnT3      = "T3";
    static final String columnT4      = "T4";
    static final String columnT5      = "T5";
    static final String columnT6      = "T6";
    static final String columnTQ11    = "TQ11";

    static final String columnT10     = "T10";
    /**
     * CD is both a column and the Bundle key for the connection start.
     */
    static final String columnCD = "CD";

    static final String columnTQ13 = "TQ13";
    static final String columnTQ14 = "TQ14";
    static final String columnTQ15 = "TQ15";
    static final String columnTQ16 = "TQ16";
    static final String columnTQ17 = "TQ17";
    static final String columnTQ18 = "TQ18";
    static final String columnTQ19 = "TQ19";
    static final String columnTQ20 = "TQ20";
    static final String columnTQ21 = "TQ21";
    static final String columnTQ22 = "TQ22";
    static final String columnTQ23 = "TQ23";
    static final String columnTQ24 = "TQ24";
    static final String columnTQ25 = "TQ25";
    static final String columnTQ26 = "TQ26";
    /**
     * TQ27 holds the test trigger read back by getLastTestTrigger.
     */
    static final String columnTQ27 = "TQ27";
    static final String columnTQ28 = "TQ28";
    static final String columnTQ29 = "TQ29";
    static final String columnTQ30 = "TQ30";
    static final String columnTQ31 = "TQ31";

    /**
     * Each argument is stored under the column of the same name, so the long parameter list must
     * stay in step with callers. The Java type of each argument decides the stored type: Integer,
     * Long, Double or String. A null String is stored as null.
     */
    static ContentValues buildQosValues(int cid, long q0, double q1, double q2, String q3, int q4,
                                        int q5, String q6, String t1, String t2, long t3, long t4,
                                        long t5, long t6, String t10, long cd, String tq11,
                                        long tq13, double tq14, double tq15, int tq16, long tq17,
                                        long tq18, long tq19, int tq20, int tq21, int tq22, int tq23,
                                        int tq24, long tq25, long tq26, int tq27, long tq28,
                                        String tq29, String tq30, String tq31) {
        // No _id is put here; the readers treat the highest _id as the most recent test.
        ContentValues values = new ContentValues();
        values.put(columnCID, cid);
        values.put(columnQ0,  q0);
        values.put(columnQ1,  q1);
        values.put(columnQ2,  q2);
        values.put(columnQ3,  q3);
        values.put(columnQ4,  q4);
        values.put(columnQ5,  q5);
        values.put(columnQ6,  q6);
        values.put(columnT1, t1);
        values.put(columnT2, t2);
        values.put(columnT3, t3);
        values.put(columnT4, t4);
        values.put(columnT5, t5);
        values.put(columnT6, t6);
        values.put(columnT10, t10);
        values.put(columnCD, cd);
        values.put(columnTQ11, tq11);
        values.put(columnTQ13, tq13);
        values.put(columnTQ14, tq14);
        values.put(columnTQ15, tq15);
        values.put(columnTQ16, tq16);
        values.put(columnTQ17, tq17);
        values.put(columnTQ18, tq18);
        values.put(columnTQ19, tq19);
        values.put(columnTQ20, tq20);
        values.put(columnTQ21, tq21);
        values.put(columnTQ22, tq22);
        values.put(columnTQ23, tq23);
        values.put(columnTQ24, tq24);
        values.put(columnTQ25, tq25);
        values.put(columnTQ26, tq26);
        values.put(columnTQ27, tq27);
        values.put(columnTQ28, tq28);
        values.put(columnTQ29, tq29);
        values.put(columnTQ30, tq30);
        values.put(columnTQ31, tq31);
        return values;
    }

    /**
     * Get start time (Q0) of last qos test from the Database
     * @return long start time or error value from TUException
     *         Return TUException.getDefaultErrorCode() on error
     */
    static long getLastTestStart() {
        // The default error code serves both as the empty-table result and as the fallback after a
        // failure.
        long startTime = TUException.getDefaultErrorCode();
        if (!DbUtilities.isTableEmpty(tableName)) {
            Cursor cursor = null;      
            try {
                SQLiteDatabase database = DbUtilities.getDatabase();
                // Only the newest row is read, chosen by descending _id.
                String query = "Select " + columnQ0 + " FROM " + tableName + " ORDER BY _id DESC LIMIT 1";
                cursor = database.rawQuery(query, new String[] {});
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(columnQ0);
                    if (index != -1) {
                        // The value is fetched as text and then parsed. For example, "12345"
                        // becomes 12345L, while non-numeric text throws NumberFormatException,
                        // which the catch below turns into the default.
                        String startString = DbUtilities.getStringOrNull(cursor, index);
                        cursor.getString(0);
                        // Both null and empty text give the default error code.
                        if (startString == null || startString.equals("")) {
                            startTime = TUException.getDefaultErrorCode();
                        } else {
                            startTime = Long.parseLong(startString);
                        }
                    }
                }
            } catch (Exception e) {
                NatLogger.error(TAG, "Error retrieving start of last qos test", e);
                startTime = TUException.getDefaultErrorCode();
            } finally {
                DbUtilities.closeCursor(cursor);
            }
        }
        return startTime;
    }

    /**
     * Get Test trigger given by TQ27 of last test
     * return int, default -1 if error occurs
     */
    static int getLastTestTrigger() {
        // The fallback here is -1 rather than TUException's default error code.
        int lastTestNumber = -1;
        if (!DbUtilities.isTableEmpty(tableName)) {
            Cursor cursor = null;
            try {
                SQLiteDatabase database = DbUtilities.getDatabase();
                String query = "Select " + columnTQ27 + " FROM " + tableName + " ORDER BY _id DESC LIMIT 1";
                cursor = database.rawQuery(query, new String[] {});
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(columnTQ27);
                    if (index != -1) {
                        // Text such as "7" parses to 7. Non-numeric text, or a number outside int
                        // range, throws and is caught, which leaves -1.
                        String testNumber = cursor.getString(index);
                        if (testNumber != null && !testNumber.equals("")) {
                            lastTestNumber = Integer.parseInt(testNumber);
                        }
                    }
                }
            } catch (Exception e) {
                NatLogger.error(TAG, "Error retrieving the last qos test trigger", e);
            } finally {
                DbUtilities.closeCursor(cursor);
            }
        }
        return lastTestNumber;
    }

    /**
    * Get the connection ID (CID) and connection start (CD) of the last qos test.
    * Both default to TUException.getDefaultErrorCode() on error.
    */    
    static Bundle getLastConnectionInfo() {
        // Every path puts both keys into the Bundle: empty table, no row, parsed values, or
        // exception.
        Bundle connectionInformation = new Bundle();
        long connectionStart = TUException.getDefaultErrorCode();
        int connectionTestId = TUException.getDefaultErrorCode();
        if (!DbUtilities.isTableEmpty(tableName)){
            Cursor cursor = null;
	        try {
	            SQLiteDatabase database = DbUtilities.getDatabase();
	            String query = "Select " + columnCID + ", " + columnCD + " FROM " + tableName +
			            " ORDER BY _id DESC LIMIT 1";
	            cursor = database.rawQuery(query, new String[] { });
	            // When no row comes back, both defaults are returned; the finally block still
	            // closes the cursor.
	            if (!cursor.moveToFirst()) {
	                connectionInformation.putInt(columnCID, connectionTestId);
	                connectionInformation.putLong(columnCD, connectionStart);
	                return connectionInformation;
	            }
	            // Indexes 0 and 1 follow the SELECT order, CID then CD.
	            String connectionIdString = cursor.getString(0);
	            String connectionStartString = cursor.getString(1);
	            if (connectionStartString == null || connectionStartString.equals("")) {
	                connectionStart = TUException.getDefaultErrorCode();
	            } else {
	                // CD is parsed before CID. If CD "42" parses but CID "x" throws, the catch
	                // overwrites both with defaults.
	                connectionStart = Long.parseLong(connectionStartString);
	            }
	            if (connectionIdString == null || connectionIdString.equals("")) {
	                connectionTestId = TUException.getDefaultErrorCode();
	            } else {
	                connectionTestId= Integer.parseInt(connectionIdString);
	            }
	            connectionInformation.putInt(columnCID, connectionTestId);
	            connectionInformation.putLong(columnCD, connectionStart);
	        } catch (Exception e) {
	            NatLogger.error(TAG, "Error retrieving start and connID of last qos test", e);
	            connectionInformation.putInt(columnCID, TUException.getDefaultErrorCode());
	            connectionInformation.putLong(columnCD, TUException.getDefaultErrorCode());
	        } finally {
	            DbUtilities.closeCursor(cursor);
	        }
        } else {
            connectionInformation.putInt(columnCID, connectionTestId);
            connectionInformation.putLong(columnCD, connectionStart);
        }	        
        return connectionInformation;
    }
}
