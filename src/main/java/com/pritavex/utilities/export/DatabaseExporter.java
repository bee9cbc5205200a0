/*
 * Uploads a zipped export of a table's data and reports the outcome in a Bundle holding three
 * boolean flags. performExport archives the existing DB file (skipped when fromStart is set), then
 * looks for TEMPZIP.zip in the app's files directory. When on mobile it checks the monthly
 * cellular quota, copies the zip to a timestamped name, uploads it and removes temp files.
 * exportDatabase runs this on the calling thread, while startExport runs it in ExportTask, which
 * clears the database when asked to and then broadcasts success and the request's fromStart value.
 */
package com.pritavex.utilities.export;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.BroadcastConstants;
import com.pritavex.utilities.DatabaseUtilityFunctions;
import com.pritavex.utilities.FileUploader;
import com.pritavex.utilities.MonthlyCellQuota;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.connection.TUConnectionInformation;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.File;

/**
 * DatabaseExporter is used to export the zipped database file
 * through FileUploader
 */
public final class DatabaseExporter {
    private static final String TAG = "TUExportDB";
    /**
     * A flag to designate that we should clear the db.
     */
    private static final String DB_CLEAR_REQUEST_FLAG = "DB_CLEAR_REQUEST_Flag";
    /**
     * A flag to designate if the export results were successful (have records been transmitted).
     */
    private static final String EXPORT_RESULT_FLAG = "Export_Result_Flag";
    /**
     * A flag to designate if we think there's a connectivity issue.
     */
    private static final String CONNECTIVITY_ISSUE_FLAG = "CONNECTIVITY_ISSUE_Flag";

    /**
     * Exports the database and returns a bundle describing whether the export
     * was a success or not.
     */
    public static Bundle exportDatabase(Context context, String tablename, String deployKey,boolean fromStart) {
        // Runs on the calling thread; unlike startExport it neither clears the database nor
        // broadcasts, so the returned bundle is the only outcome.
        return performExport(context, tablename, deployKey, fromStart);
    }

    public static void startExport(Context context,String tablename,SQLiteDatabase database,String deployKey,boolean fromStart) {
        // Wraps the arguments in a single ExportRequest, which ExportTask reads back as
        // request[0].
        TUUtilityFunctions.executeConcurrentAsync(new ExportTask(),new ExportRequest[]{new ExportRequest(context,tablename,database,deployKey,fromStart)});
    }

    /**
     * Every path sets all three flags (result, connectivity, clear): quota refused gives false,
     * false, true; upload ok gives true, false, true; upload failed gives false, true, true; no
     * zip or a failed copy gives all false; an exception gives false, true and the current result.
     */
    static Bundle performExport(Context context, String tablename, String deployKey,boolean fromStart) {
        Bundle b = new Bundle();
        boolean result = false;
        try {

            // Whole seconds name the copied file, for example 5000 ms becomes 5, giving
            // tablename_5.zip.
            long time = System.currentTimeMillis() / 1000;
            //archive the existing DB file first, unless fromStart is set.
            if (!fromStart) {
                TUUtilityFunctions.archiveExistingDBFile(context, tablename);
            }
            //set up file names/paths
            File dbFile = new File(context.getFilesDir() + "/" + "TEMPZIP" + ".zip");
            // A missing TEMPZIP.zip, or a directory with that name, takes the no-data branch
            // below.
            if (dbFile.exists() && dbFile.isFile()) {
                //traffic over the cellular network is limited by a monthly quota
                if(TUConnectionInformation.isOnMobile(context)) {
                    long fileSize = dbFile.length();
                    // The whole zip size is charged before uploading; if the quota refuses it, the
                    // zip is deleted and the clear flag is still set, so those records are dropped
                    // rather than kept for later.
                    if(!MonthlyCellQuota.tryConsumeBytes(context,fileSize)) {
                        //Can not consume monthly quota of bytes, so we discard the zip and return
                        if (!TUUtilityFunctions.cleanUpTempDBFiles(context, dbFile.getAbsolutePath())) {
                            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Could not delete dbFile - no quota left", null);
                        }
                        b.putBoolean(EXPORT_RESULT_FLAG, false);
                        b.putBoolean(CONNECTIVITY_ISSUE_FLAG, false);
                        b.putBoolean(DB_CLEAR_REQUEST_FLAG, true);
                        return b;
                    }
                }
                //we have a dbFile, so we'll initialize the destination name, and copy it over.
                String srcFileName = context.getFilesDir() + "/" + tablename + "_" + time + ".zip";
                File srcDBFile = new File(srcFileName);
                // A failed copy, or a copy of zero bytes, skips the upload and falls through to
                // the branch that leaves the database alone.
                if (TUUtilityFunctions.copy(dbFile, srcDBFile) && srcDBFile.exists() && srcDBFile.length() != 0) {
                    //upload the file and get the boolean result.
                    result = FileUploader.upload(context, deployKey, tablename, srcDBFile, false);
                    if (result) {
                        b.putBoolean(CONNECTIVITY_ISSUE_FLAG, false);
                        if (!TUUtilityFunctions.cleanUpTempDBFiles(context, null)) {
                            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Could not delete dbFile 2)", null);
                        }
                    } else {
                        //if the result is false, it is likely because we don't have a connection.
                        b.putBoolean(CONNECTIVITY_ISSUE_FLAG, true);
                        if (!TUUtilityFunctions.cleanUpTempDBFiles(context, dbFile.getAbsolutePath())) {
                            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Could not delete temp files 3", null);
                        }
                    }
                    b.putBoolean(EXPORT_RESULT_FLAG, result);
                    // Set for both upload outcomes, so a failed upload still has ExportTask clear
                    // the database.
                    b.putBoolean(DB_CLEAR_REQUEST_FLAG, true);
                } else {
                    // No clear request here, so ExportTask leaves the database untouched.
                    TUUtilityFunctions.cleanUpTempDBFiles(context, null);
                    b.putBoolean(EXPORT_RESULT_FLAG, false);
                    b.putBoolean(CONNECTIVITY_ISSUE_FLAG, false);
                    b.putBoolean(DB_CLEAR_REQUEST_FLAG, false);
                }

            } else {
                //there's no data to export.
                TUUtilityFunctions.cleanUpTempDBFiles(context, null);
                b.putBoolean(EXPORT_RESULT_FLAG, false);
                b.putBoolean(CONNECTIVITY_ISSUE_FLAG, false);
                b.putBoolean(DB_CLEAR_REQUEST_FLAG, false);
            }
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Exception during Exporting files: " + e.getMessage(), e);
            try {
                if (!TUUtilityFunctions.cleanUpTempDBFiles(context, null)) {
                    TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Could not delete temp files 4", null);
                }
            } catch (Exception e1) {
                TULog.utilitiesLog(TUBaseLogCode.ERROR.high, TAG, "Could not delete temp files 5.", e1);
            }
            b.putBoolean(EXPORT_RESULT_FLAG, false);
            b.putBoolean(CONNECTIVITY_ISSUE_FLAG, true);
            // Clear is requested only if the upload had already returned true before the
            // exception, for example when a later cleanup step throws.
            b.putBoolean(DB_CLEAR_REQUEST_FLAG, result);
        }

        return b;
    }

    /**
     * doInBackground runs the export and any clearing off the main thread; onPostExecute then
     * broadcasts on the main thread.
     */
    static class ExportTask extends AsyncTask<ExportRequest, Void, ExportResult> {

        private static void notifyResult(Context context, Boolean success, Boolean fromStart) {
            try {
                // Only success resets the limit-notified state; a failure still broadcasts but
                // leaves that state as it was.
                if (success) {
                    DatabaseUtilityFunctions.setLimitNotified(false);
                }
                broadcastResult(context, success, fromStart);
            } catch (Exception ex) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Warning: " + ex.getMessage(), ex);
			}
        }

        private static void broadcastResult(Context context, boolean success, boolean fromStart) {
            Intent intent = new Intent();
            intent.setAction(BroadcastConstants.getExportComplete_Action());
            intent.putExtra(BroadcastConstants.getExportCompleteSuccess_Extra(), success);
            intent.putExtra(BroadcastConstants.getExportCompleteFromStart_Extra(), fromStart);
            // A local broadcast, so only receivers registered in this app's process get it.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public ExportResult doInBackground(ExportRequest... request) {
            // fromStart is always false here, so archiving always runs on this path; the request's
            // own fromStart travels in the bundle under FROM_START for the broadcast only.
            final Bundle bundle = performExport(request[0].context,request[0].dbName,request[0].deploymentKey,false);
            bundle.putBoolean("FROM_START",request[0].fromStart);
            //clear the database if needed.
            if (bundle.getBoolean(DB_CLEAR_REQUEST_FLAG, false)) {
                try {
                    // A clearing error is only logged; the broadcast still reports the export flag
                    // unchanged.
                    DatabaseUtilityFunctions.clearDatabase(request[0].database, true);
                } catch (Exception e) {
                    TULog.utilitiesLog(TUBaseLogCode.ERROR.high, TAG, "Cannot clear DB after manual export attempt", e);
                }
            }
            return new ExportResult(bundle,request[0]);
        }

        @Override
        public void onPostExecute(final ExportResult result) {
            final Bundle bundle = result.bundle;
            // The default is never used in practice, because performExport sets this flag on every
            // path.
            final boolean success = bundle.getBoolean(EXPORT_RESULT_FLAG, false);
            boolean fromStart = bundle.getBoolean("FROM_START", false);
            notifyResult(result.request.context,success, fromStart);
        }
    }
}
