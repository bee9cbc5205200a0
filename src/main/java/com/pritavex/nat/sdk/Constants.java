/*
 * Holds the table names the table classes share and builds the SDK's schema. createTables drops
 * the five current tables and creates them again empty, so calling it wipes their rows; the legacy
 * names are not touched here. Every table starts with the same auto-increment _id column, which
 * the readers use to order rows by age.
 */
package com.pritavex.nat.sdk;

import android.database.sqlite.SQLiteDatabase;

/**
 * The schema of the SDK's database: the tables the table classes read and write, and the tables
 * of older versions, which are dropped.
 */
class Constants {

    static final String deviceTableName = "Device";
    /**
     * The same name under a second constant, so code can use either one.
     */
    static final String DEVICE_TABLE_NAME = deviceTableName;
    static final String qosTableName = "QosTest";
    static final String connectionTableName = "Connection";
    static final String appDataUsageTableName = "AppDataUsage";
    static final String wifiVisibilityTableName = "WifiVisibility";

    static final String legacyTable1 = "LegacyTable1";
    static final String legacyTable2 = "LegacyTable2";
    static final String legacyTable3 = "LegacyTable3";
    static final String legacyTable4 = "LegacyTable4";
    static final String legacyTable5 = "LegacyTable5";
    static final String legacyTable6 = "LegacyTable6";
    static final String legacyTable7 = "LegacyTable7";
    static final String legacyTable8 = "LegacyTable8";

    /**
     * Ends with a comma and a space so each CREATE statement can follow it directly with its first
     * column. AUTOINCREMENT keeps ids from being reused, so a larger _id is always a later row.
     */
    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

    /**
     * Creates the tables empty, dropping any that exist.
     */
    static void createTables(SQLiteDatabase db) {
        for (String table : new String[] {deviceTableName, qosTableName, connectionTableName, appDataUsageTableName, wifiVisibilityTableName}) {
            // Dropped first so the CREATE statements below can't fail on an existing table.
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        db.execSQL("CREATE TABLE " + deviceTableName + " (" + ID + "UID TEXT, D0 TEXT, D1 TEXT, D3 TEXT, T7 TEXT, T8 INTEGER, "
                + "T9 INTEGER, CD INTEGER, TD10 TEXT, TD11 INTEGER, TD12 INTEGER, TD13 TEXT, TD14 TEXT, TD16 TEXT, TD17 TEXT, "
                + "TD18 TEXT, TD19 INTEGER, TD20 INTEGER)");
        db.execSQL("CREATE TABLE " + qosTableName + " (" + ID + "CID INTEGER, Q0 INTEGER, Q1 REAL, Q2 REAL, Q3 TEXT, Q4 INTEGER, "
                + "Q5 INTEGER, Q6 TEXT, T1 TEXT, T2 TEXT, T3 INTEGER, T4 INTEGER, T5 INTEGER, T6 INTEGER, T10 TEXT, CD INTEGER, "
                + "TQ11 TEXT, TQ13 INTEGER, TQ14 REAL, TQ15 REAL, TQ16 INTEGER, TQ17 INTEGER, TQ18 INTEGER, TQ19 INTEGER, "
                + "TQ20 INTEGER, TQ21 INTEGER, TQ22 INTEGER, TQ23 INTEGER, TQ24 INTEGER, TQ25 INTEGER, TQ26 INTEGER, TQ27 INTEGER, "
                + "TQ28 INTEGER, TQ29 TEXT, TQ30 TEXT, TQ31 TEXT)");
        // C1 is TEXT and the other columns INTEGER; ConnectionTable still reads all of them back
        // as text.
        db.execSQL("CREATE TABLE " + connectionTableName + " (" + ID + "C0 INTEGER, C1 TEXT, C2 INTEGER, C3 INTEGER, C4 INTEGER, "
                + "C5 INTEGER, C6 INTEGER, C7 INTEGER)");
        db.execSQL("CREATE TABLE " + appDataUsageTableName + " (" + ID + "CD INTEGER, CID INTEGER, TA0 TEXT, TA1 TEXT, TA2 INTEGER, "
                + "TA3 INTEGER, TA4 INTEGER, TA5 INTEGER, TA6 INTEGER, TA7 INTEGER, TA8 INTEGER, TA9 INTEGER)");
        db.execSQL("CREATE TABLE " + wifiVisibilityTableName + " (" + ID + "TIMESTAMP INTEGER, BSSID TEXT, SSID TEXT, RSSI INTEGER, "
                + "FREQUENCY INTEGER, LOCATION TEXT, CAPABILITIES TEXT)");
    }
}
