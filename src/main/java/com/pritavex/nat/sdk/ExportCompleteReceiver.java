/*
 * Handles the export-complete broadcast and skips a repeat of the same Intent object. On success
 * it may conclude or export both log sets, then clears the pending-export preference. For a queued
 * export it restores automatic refresh and receivers and resumes tests. On failure it does the
 * same restore for a queued export but resumes tests in every case. A non-queued export that
 * reports an archive is needed then triggers a connection-info check.
 */
package com.pritavex.nat.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pritavex.utilities.BroadcastConstants;
import com.pritavex.utilities.logger.TULog;
import com.pritavex.utilities.logger.TULogger;

final class ExportCompleteReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {

        // A repeat delivery of the same Intent object is ignored. The last one handled is kept in
        // lastExportCompleteIntent.
        if (intent == AutomatedCollection.lastExportCompleteIntent) {
            return;
        }

        AutomatedCollection.lastExportCompleteIntent = intent;

        NatLogger.i("AutomatedCollection", "Export Complete broadcast received");

        final boolean success = intent.getBooleanExtra(BroadcastConstants.getExportCompleteSuccess_Extra(), false);
        final boolean queuedExport = intent.getBooleanExtra(BroadcastConstants.getExportPendingExtra(), false);
        
        if (success) {
            NatLogger.i("AutomatedCollection", "receiver: Export successful");

            // A running SDK concludes its logs, while a stopped one exports and clears them. A
            // null logger is skipped.
            if (SdkState.getConfiguration().exportErrorLogsWithData) {
                final TULogger smallLog = TULog.getLogger("TNATAppLogs");
                if (smallLog != null) {
                    if (TNAT_SDK.isRunning()) {
                        smallLog.concludeLogs(true);
                    } else {
                        smallLog.exportAndClearLogs(true);
                    }
                    
                }
                
                final TULogger largeLog = TULog.getLogger("TNATLogs");
                if (largeLog != null) {
                    if (TNAT_SDK.isRunning()) {
                        largeLog.concludeLogs(true);
                    } else {
                        largeLog.exportAndClearLogs(true);
                    }
                }
            }

            // The pending flag is cleared only on success, so a failed export leaves it unchanged.
            InternalPreferences.setPendingExport(SdkState.getContext(), false);

            if (queuedExport) {
                // A setup failure is logged at debug level and does not block resumeTests below.
                try {
                    ConfigurationContainer.ensureAutomaticRefresh(SdkState.getContext());
                    AutomatedCollection.setupReceivers();
                } catch (final Exception e) {
                    NatLogger.d("AutomatedCollection",
                                "Exception: " + e.toString());
                }
                // On success, tests resume here only for a queued export.
                AutomatedCollection.resumeTests();
            }

        } else {
        	NatLogger.i("AutomatedCollection", "receiver: Export failed");

            if (queuedExport) {
                try {
                    ConfigurationContainer.ensureAutomaticRefresh(SdkState.getContext());
                    AutomatedCollection.setupReceivers();
                } catch (final Exception e) {
                    NatLogger.d("AutomatedCollection",
                                "Exception: " + e.toString());
                }
            }
            AutomatedCollection.resumeTests();
        }

        // Example: success false, queued false and archive needed true resume tests, then check
        // connection info.
        if (!queuedExport && intent.getBooleanExtra(BroadcastConstants.getArchiveNeededExtra(), false)) {
            AutomatedCollection.checkIfShouldInsertConnectionInfo(System.currentTimeMillis(), true, null, false, true);
 
        }
    }
}
