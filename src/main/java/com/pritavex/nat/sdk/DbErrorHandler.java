/*
 * Recovers from SQLite failures reported as a DBError and tells local listeners whether recovery
 * worked. A DbRepairTask waits five seconds, runs autoRepair, then broadcasts the outcome.
 * autoRepair marks the failure in preferences, clears SdkState's cached helper and database,
 * fetches a connection again, and picks a repair per error kind: rebuilding tables, deleting the
 * database files, reopening the connection, or waiting out a lock. Cases that break out of the
 * switch are then verified with an emptiness query and an integrity check. The static
 * diskFullRetries counter is shared across every repair, so repeated disk-full errors escalate
 * from rebuilding tables to deleting the files.
 */
package com.pritavex.nat.sdk;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.BroadcastConstants;
import com.pritavex.utilities.DatabaseUtilityFunctions;
import com.pritavex.utilities.TUUtilityFunctions;

import java.io.File;

/**
 *  Contains logic for dealing with database errors.
 */
class DbErrorHandler {
    private final static String TAG = "TNAT_DB_ErrorHandler";
    /**
     * Counts disk-full repairs that rebuilt tables in place. It goes back to 0 when a later
     * disk-full error deletes the files instead.
     */
    protected static short diskFullRetries = 0;
    /**
     * Upper bound of the DB_LOCKED wait. Polling every 500 ms gives at most about 60 checks.
     */
    private static final int lockWaitMillis = 30000;

    /**
     * Waits briefly, attempts to repair the database and broadcasts the result.
     */
    static class DbRepairTask implements Runnable {
        DbRepairTask(Context inContext, TUUtilityFunctions.DBError inError) {
            context = inContext;
            errorType = inError;
        }

        Context context = null;
        TUUtilityFunctions.DBError errorType = TUUtilityFunctions.DBError.DB_SQL_EXCEPTION;
        @Override
        public void run() {
            try {
                // Fixed delay before repairing. An interrupt is only printed, and the repair still
                // runs.
                Thread.sleep(5000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            boolean autoRepairSuccess = autoRepair(context,
                                                   errorType);
            // The broadcast is sent for every outcome, including false when autoRepair caught an
            // exception.
            sendRepairBroadcast(context, autoRepairSuccess);
        }
    }

    /**
     * Removes and recreate the database.
     * 
     * @param context
     *            Application context where this removal takes place.
     */
    private static void deleteDatabaseFiles(Context context) {
        // The connection is closed before deletion so the files are not held open.
        resetDatabaseConnection();
        boolean dbDeleteSuccess = context.deleteDatabase("TNData");
        boolean tempDeleteSuccess = TUUtilityFunctions.cleanUpTempDBFiles(context, null);
        if (!tempDeleteSuccess) {
            NatLogger.w(TAG, "Temps not deleted.");
        }
        if (dbDeleteSuccess) {
            // Databases are recreated only when the platform deletion reports success. Otherwise
            // the file is deleted directly and nothing is initialized on this path.
            DbUtilities.initializeDatabases();
        } else {
            File databaseFile = context.getDatabasePath("TNData");
            if (databaseFile.exists()) {
                boolean deleted = databaseFile.delete();
                if (!deleted) {
                    NatLogger.errorDetail(TAG, "DB was not deleted.", "");
                }
            }
        }
    }

    /**
     * Sends a broadcast notifying of the success or failure to repair the DB.
     * @param context
     *      The current application context
     * @param isSuccess
     *      true if the DB repair was a success
     */
    private static void sendRepairBroadcast(Context context, boolean isSuccess) {
       Intent intent = new Intent(BroadcastConstants.getRepairBroadcastAction());
       intent.putExtra(BroadcastConstants.getRepairSuccessExtra(), isSuccess);
       LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
       localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Attempt to automatically diagnose and repair database issues.
     * 
     * @param context
     *            The context of the app.
     * @param dbError
     *            The type of error that occurred when trying to operate on the
     *            database.
     * 
     * @return Returns true if successful at repairing database issues and false
     *         otherwise.
     */
    private static boolean autoRepair(Context context, TUUtilityFunctions.DBError dbError) {
        boolean autoRepairSuccess = false;
        SQLiteDatabase db = null;

        try {
            // The flag is raised before any repair. The CANTOPEN, READ_ONLY and LOCKED branches
            // and a successful verification lower it again.
            InternalPreferences.setDbFailureFlag(context, true);

            SdkState.setDbHelper(null);
            SdkState.setDatabase(null);

            try {
                db = SdkState.getDatabase();
            } catch (Exception e) {
                // A failure here leaves db null. DB_DISK_FULL then deletes the files, and
                // DB_READ_ONLY and DB_LOCKED return false.
                NatLogger.i(TAG, "Exception in autoRepair while getting instance of DB: " + e.getMessage());
            }

            // try to perform auto repair based on error code
            switch (dbError) {
                case DB_DISK_FULL:
                    NatLogger.d(TAG, "DB Disk is full:" + diskFullRetries);
                    // Example with an open db: the first disk-full error moves the counter from 0
                    // to 1, and the second from 1 to 2. The third finds 2, resets it and deletes
                    // the files.
                    if (diskFullRetries < 2 && db != null) {
                        diskFullRetries++;
                        db = SdkState.getDatabase();
                        DbUtilities.dropOldTables(db);
                        Constants.createTables(db);
                    } else {
                        diskFullRetries = 0;
                        deleteDatabaseFiles(context);
                    }
                    break;
                case DB_DISK_MALFORMED:
                case DB_DISK_IO_ERROR:
                    NatLogger.d(TAG, "DB error:" + dbError.name());
                    // Malformed or unreadable files are not patched; the whole database is
                    // removed.
                    deleteDatabaseFiles(context);
                    break;
                case DB_CANTOPEN:
                    NatLogger.d(TAG, "DB Cant open.");
                    // The flag is lowered before the reset, and success is then left to the
                    // verification below.
                    InternalPreferences.setDbFailureFlag(context, false);
                    resetDatabaseConnection();
                    break;
                case DB_READ_ONLY:
                    NatLogger.d(TAG, "DB Disk is READ ONLY");
                    InternalPreferences.setDbFailureFlag(context, false);

                    if (db != null) {
                        // The connection is reopened only while it is currently read only. The
                        // recheck result is returned directly, without the integrity verification.
                        if (db.isReadOnly()) {
                            resetDatabaseConnection();
                            if (!SdkState.getDatabase().isReadOnly()) {
                                autoRepairSuccess = true;
                            }
                            return autoRepairSuccess;
                        }
                        // db isn't read only at the moment; verify it below
                        break;
                    }
                    // A null connection for a read-only error returns false.
                    return autoRepairSuccess;
                case DB_LOCKED:
                    NatLogger.d(TAG, "DB is locked");
                    if (db != null) {
                        InternalPreferences.setDbFailureFlag(context, false);
                        long timeoutTime = System.currentTimeMillis() + lockWaitMillis;
                        // wait for lock to free up or timeout to occur
                        while (db.isDbLockedByCurrentThread()
                               && System.currentTimeMillis() < timeoutTime) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // If the lock outlives the timeout, the connection is reopened. An
                        // exception while reopening returns false.
                        if (db.isDbLockedByCurrentThread()) {
                            try {
                                // db still locked after timeout
                                NatLogger.d(TAG, "DB is still locked");
                                resetDatabaseConnection();
                                SdkState.getDatabase();
                            } catch (Exception e) {
                                return autoRepairSuccess;
                            }
                        }
                        // Returns true whether the lock cleared or the reconnect succeeded,
                        // without the integrity check.
                        autoRepairSuccess = true;
                    }
                    return autoRepairSuccess;
                case DB_SQL_EXCEPTION:
                    NatLogger.d(TAG, "DB general error:" + dbError.name());
                    resetDatabaseConnection();
                    break;
                case NOT_DB_ERROR:
                    return true;
                default:
                    break;
            }

            // verify database is now fixed
            db = SdkState.getDatabase();
            int isDbEmpty = DatabaseUtilityFunctions.isDatabaseEmpty(db);
            // A negative result from isDatabaseEmpty counts as failure. Success also needs the
            // integrity check to pass, and only then is the flag cleared.
            if (isDbEmpty >= 0 && db.isDatabaseIntegrityOk()) {
                InternalPreferences.setDbFailureFlag(context, false);
                autoRepairSuccess = true;
            }
        } catch (Exception e) {
            // Any exception during repair or verification is logged and leaves the result false.
            NatLogger.error(TAG, "Error during auto repair of DB.", e);
        }

        return autoRepairSuccess;
    }

    /**
     * Resets the database connection.
     */
    private static void resetDatabaseConnection() {
        // Cached references in SdkState are cleared, the helper's database is closed, and then the
        // thread pauses one second.
        SdkState.setDbHelper(null);
        SdkState.setDatabase(null);
        TNAT_DB_Helper.closeDatabase();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
