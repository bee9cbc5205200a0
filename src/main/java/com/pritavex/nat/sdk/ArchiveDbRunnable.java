/*
 * Archives collected data on whatever thread runs it. When no export is in progress, it pauses
 * tests. If the QoS table holds rows, it stamps the upload time, syncs the connection id and
 * archives the database file, clearing the logs only when archiving succeeds. It then clears the
 * live database. On every path it resets the archiving-in-progress flag and broadcasts whether an
 * export was in progress.
 */
package com.pritavex.nat.sdk;

import android.content.Context;

import com.pritavex.utilities.DatabaseUtilityFunctions;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.logger.TULog;
import com.pritavex.utilities.logger.TULogger;

class ArchiveDbRunnable implements Runnable {
    long timestamp = 0;
    Context context=null;

    ArchiveDbRunnable(Context context, long timestamp) {
        this.timestamp = timestamp;
        this.context = context;
    }

    @Override
    public void run() {
        // The export flag is read through SdkState's context, while archiving and the broadcast
        // use the context passed to the constructor.
        final boolean exportInProgress = InternalPreferences.isExportInProgress(SdkState.getContext());
        
        if (!exportInProgress) {
            AutomatedCollection.pauseTests();

            NatLogger.i("AutomatedCollection", "About to archive db file");
            if (!DbUtilities.isTableEmpty(QosTestTable.tableName)) {

                DbUtilities.updateUploadTimestamp(timestamp);
                DbUtilities.getSyncedConnectionId(timestamp);

                // A failed archive is logged only, and the log files are kept.
                if (!TUUtilityFunctions.archiveExistingDBFile(context, "TNData")) {
                    NatLogger.w("AutomatedCollection", "ArchiveExistingDBFile failed");
                } else {

                    final TULogger logger = TULog.getLogger("TNATLogs");
                    logger.clearLogs(true);
                }
            }
            // This runs whenever no export is in progress, whether or not the QoS table had rows
            // and whether or not the archive call succeeded.
            DatabaseUtilityFunctions.clearDatabase(SdkState.getDatabase(), true);
        }
        // This is reset even when an export blocked the archive and nothing was archived.
        InternalPreferences.setArchivingInProgress(SdkState.getContext(), false);
        // The broadcast carries the export flag read at the start, so receivers learn whether this
        // run skipped archiving.
        AutomatedCollection.sendExportPendingBroadcast(context, exportInProgress);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
