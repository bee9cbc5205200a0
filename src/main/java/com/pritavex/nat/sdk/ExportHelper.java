/*
 * Runs one export pass if AutomatedCollection.canExport allows it. If the QoS test table has rows,
 * the run first does connection bookkeeping: it clears the database when the SDK differs from the
 * last running one, or else ends the current connection and picks a connection id. It then hands
 * the database to DatabaseExporter and reads the returned Bundle. That Bundle decides whether the
 * database is cleared, which preferences record success or failure, and whether the export timer
 * restarts. A run broadcasts its outcome at the end, except the SDK-mismatch clear, which returns
 * without one.
 */
package com.pritavex.nat.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.BroadcastConstants;
import com.pritavex.utilities.DatabaseUtilityFunctions;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.export.DatabaseExporter;

/**Runnable that performs the data export.*/
public class ExportHelper implements Runnable {

    private static final String TAG = "TNAT_SDK_ExportHelper";
    /**
     * Keys read from the exporter's result Bundle; a missing key reads as false, which counts as
     * failure, no connectivity issue and no clear request.
     */
    private static final String exportResultFlag = "Export_Result_Flag";
    private static final String connectivityIssueFlag = "CONNECTIVITY_ISSUE_Flag";
    private static final String dbClearRequestFlag = "DB_CLEAR_REQUEST_Flag";

    /**
     * All three flags go to canExport. background also goes into every broadcast and, when true,
     * skips the ExportStart test and the failure retry handling.
     */
    private boolean manualTrigger = false;
    private boolean background = false;
    private boolean forceExport = false;

    public ExportHelper(boolean mManualTrigger, boolean mBackground, boolean mForceExport) {
        manualTrigger = mManualTrigger;
        background = mBackground;
        forceExport = mForceExport;
    }

    /**This method sends a local broadcast containing the export result*/
    static void sendExportCompleteBroadcast(boolean wasSuccessful, boolean background,
                                            boolean dbCleared)
    {
        // Sent through LocalBroadcastManager, so only receivers in this app get it. The background
        // flag travels under the pending extra and dbCleared under the archive-needed extra.
        Intent intent = new Intent();
        intent.setAction(BroadcastConstants.getExportComplete_Action());
        intent.putExtra(BroadcastConstants.getExportCompleteSuccess_Extra(), wasSuccessful);
        intent.putExtra(BroadcastConstants.getExportPendingExtra(), background);
        intent.putExtra(BroadcastConstants.getArchiveNeededExtra(), dbCleared);
        LocalBroadcastManager.getInstance(SdkState.getContext()).sendBroadcast(intent);
    }

    @Override
    public void run()
    {
        if(AutomatedCollection.canExport(manualTrigger, background, forceExport)) {

            InternalPreferences.setExportInProgress(SdkState.getContext(),true);

            // Reused later: it selects the connection bookkeeping, goes to the exporter, and on
            // failure decides whether the connection record is restored.
            boolean QoSCacheEmpty = DbUtilities.isTableEmpty(QosTestTable.tableName);
            long exportTimeMillis = System.currentTimeMillis();
            // The rounded seconds value is the single time used for the connection end time, the
            // connection lookup and the device upload timestamp.
            long exportTime = TUUtilityFunctions.getCurrentTimeSecondsRounded(exportTimeMillis);

            //If QoS cache not empty, perform QoS export
            if (!QoSCacheEmpty)
            {
                // The in-progress flag is reset before the clear. The early return sends no
                // broadcast and stores no attempt time.
                if(!ConnectionTable.isSameSdkAsLastRunning()) {
                    //Clear the database instead of exporting
                    InternalPreferences.setExportInProgress(SdkState.getContext(), false);
                    DatabaseUtilityFunctions.clearDatabase(SdkState.getDatabase(), true);
                    return;
                }else{
                    ConnectionTable.setConnectionEndTime(exportTime);
                }

                int connectionId;

                //check if we have been waiting to obtain location permission
                if(!TUUtilityFunctions.checkLocationPermissionAvailability(SdkState.getContext())) {

                    // Returns the id of the connection that holds the export time, or the default
                    // error code when none does, which aborts the whole run.
                    connectionId = ConnectionTable.getConnectionIdAt(exportTime);
                    if (connectionId == TUException.getDefaultErrorCode()) {
                        //export aborted
                        InternalPreferences.setExportInProgress(SdkState.getContext(), false);
                        sendExportCompleteBroadcast(false, background, false);
                        return;
                    }
                }else{
                    // With location permission available, the id comes from pickConnectionId
                    // instead of a lookup by export time.
                    connectionId = AutomatedCollection.pickConnectionId();
                }

                // Only foreground exports with a running SDK start an ExportStart test, tagged
                // with that connection id.
                if(!background && SdkState.isRunning()) {
                    AutomatedCollection.insertPassiveTestWithFilter(exportTimeMillis,
                            false,
                            true,
                            TNAT_SDK_TEST_TRIGGER_ENUM.ExportStart, false, connectionId);
                }

                DeviceTable.updateUploadTimestamp(exportTime);
            }

            //Perform the export
            InternalPreferences.setExportInProgress(SdkState.getContext(),true);
            Bundle results = DatabaseExporter.exportDatabase(SdkState.getContext(), "TNData",
                    SdkState.getCachedValue(), QoSCacheEmpty);

            boolean exportSuccess = results.getBoolean(exportResultFlag, false);
            boolean connectivityIssue = results.getBoolean(connectivityIssueFlag, false);
            boolean dbCleared = results.getBoolean(dbClearRequestFlag, false);

            // A clear failure is only logged, so the run still records the attempt and broadcasts.
            // The dbCleared value broadcast is still the exporter's request.
            if(dbCleared){
                try{
                    DatabaseUtilityFunctions.clearDatabase(SdkState.getDatabase(), true);
                }catch(Exception e){
                    NatLogger.wtf(TAG, "Cannot clear DB after failed export(QOS empty)",e);
                }
            }

            InternalPreferences.setExportInProgress(SdkState.getContext(),false);

            InternalPreferences.setExportInProgress(SdkState.getContext(),false);

            long completedExportTime = System.currentTimeMillis();
            long allowableTime = TUUtilityFunctions.getCurrentTimeSecondsRounded(completedExportTime);

            // Rounded seconds are multiplied back to milliseconds, so the stored attempt time is a
            // whole number of seconds. completedExportTime itself stays unrounded.
            InternalPreferences.setLastExportAttempt(SdkState.getContext(), allowableTime * 1000L);

            if(exportSuccess){
                // Stored in milliseconds, unlike the rounded seconds kept in the device table.
                InternalPreferences.setLastExportTime(SdkState.getContext(), completedExportTime);
                InternalPreferences.setDbCleanupPending(SdkState.getContext(), false);

                // The first success after a recorded failure clears the failed flag, marks that
                // success and restarts the export timer. Any other success just resets the
                // first-success flag.
                if(InternalPreferences.isLastExportFailed(SdkState.getContext())){
                    InternalPreferences.setLastExportFailed(SdkState.getContext(), false);
                    InternalPreferences.setFirstSuccessExportAfterFail(SdkState.getContext(), true);
                    AutomatedCollection.startExportTimer(true, false);
                }else{
                    InternalPreferences.setFirstSuccessExportAfterFail(SdkState.getContext(), false);
                }
            }else{
                // Failure bookkeeping happens only for a foreground run while the SDK is running.
                // The connection record is restored only when the QoS branch ran.
                if(SdkState.isRunning() && !background){
                    if(!QoSCacheEmpty){
                        AutomatedCollection.restoreConnectionRecord();
                    }

                    // A connectivity failure restarts the timer and sets the failed flag that a
                    // later success checks.
                    if(connectivityIssue) {
                        AutomatedCollection.startExportTimer(true, false);

                        //No connectivity, schedule another export
                        InternalPreferences.setLastExportFailed(SdkState.getContext(), true);
                    }
                }

                NatLogger.i(TAG, "Export failed! Conn issue:" +
                        String.valueOf(connectivityIssue));
            }

            //Lastly, notify listeners that the export was completed
            sendExportCompleteBroadcast(exportSuccess, background, dbCleared);
        }else{
            // When canExport refuses, the run reports failure with no database clear and touches
            // no preferences.
            sendExportCompleteBroadcast(false, background, false);
        }
    }

}
