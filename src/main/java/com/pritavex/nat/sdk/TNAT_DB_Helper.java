/*
 * Gives the SDK one shared SQLiteOpenHelper, created on first use and dropped by closeDatabase.
 * SQLiteOpenHelper calls onCreate on a new file and onUpgrade when the stored version is lower
 * than getDatabaseVersion. Both end with empty tables.
 */
package com.pritavex.nat.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the SDK's database "TNData", one helper per process. A new version drops the tables of
 * the old ones and starts with empty tables.
 */
class TNAT_DB_Helper extends SQLiteOpenHelper {

    private static TNAT_DB_Helper instance = null;

    private TNAT_DB_Helper(Context context) {
        // The application context keeps the shared helper from holding on to an activity.
        super(context.getApplicationContext(), "TNData", null, TNAT_SDK_SystemConfiguration.getDatabaseVersion());
    }

    static synchronized TNAT_DB_Helper getInstance(Context context) {
        // synchronized on the class, so two threads can't each create a helper.
        if (instance == null) {
            instance = new TNAT_DB_Helper(context);
        }
        return instance;
    }

    /**
     * Closes the database; the next getInstance opens a new helper.
     */
    static synchronized void closeDatabase() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Constants.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Old tables go first, then createTables drops and recreates the current ones, so an
        // upgrade keeps no rows.
        DbUtilities.dropOldTables(db);
        Constants.createTables(db);
    }
}
