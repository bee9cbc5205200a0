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
    private static final String exportResultFlag = "Export_Result_Flag";
    private static final String connectivityIssueFlag = "CONNECTIVITY_ISSUE_Flag";
    private static final String dbClearRequestFlag = "DB_CLEAR_REQUEST_Flag";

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
        Intent intent = new Intent();
        intent.setAction(BroadcastConstants.getExportComplete_Action());
        intent.putExtra(BroadcastConstants.getExportCompleteSuccess_Extra(), wasSuccessful);
        intent.putExtra(BroadcastConstants.getExportPendingExtra(), background);
        intent.putExtra(BroadcastConstants.getArchiveNeededExtra(), dbCleared);
        LocalBroadcastManager.getInstance(SdkManager.getContext()).sendBroadcast(intent);
    }

    @Override
    public void run()
    {
        // The whole export runs only when this check passes; otherwise listeners still get a
        // failed broadcast with dbCleared false.
        if(SdkController.coreTimeoutCheck(manualTrigger, background, forceExport)) {

            SdkPreferences.setExportRunning(SdkManager.getContext(),true);

            boolean QoSCacheEmpty = QosCache.isEmpty(SdkConstants.QOS_TABLE);
            // One timestamp is shared by the location export, the triggered test and the cache's
            // last export time, so all three line up.
            long exportTimeMillis = System.currentTimeMillis();
            long exportTime = TUUtilityFunctions.getCurrentTimeSecondsRounded(exportTimeMillis);

            //If QoS cache not empty, perform QoS export
            if (!QoSCacheEmpty)
            {
                // When the cache should not be exported, its contents are discarded and the
                // running flag is reset before returning.
                if(!SdkController.shouldExportCache()) {
                    //Clear the database instead of exporting
                    SdkPreferences.setExportRunning(SdkManager.getContext(), false);
                    DatabaseUtilityFunctions.clearDatabase(SdkManager.getDatabase(), true);
                    return;
                }else{
                    SdkController.prepareExport();
                }

                int l2TNLID;

                //check if we have been waiting to obtain location permission
                if(LocationStateExporter.isWaitingForLocationPermission()) {

                    // Returns the new export id, or the default error code when the location
                    // export fails, which aborts the whole run.
                    l2TNLID = LocationStateExporter.export(exportTime);
                    if (l2TNLID == TUException.getDefaultErrorCode()) {
                        //export aborted
                        sendExportCompleteBroadcast(false, background, false);
                        return;
                    }
                }else{
                    l2TNLID = LocationStateExporter.getLastExportId();
                }

                // Only foreground exports with a running SDK start an ExportStart test, tagged
                // with the location export id.
                if(!background && SdkManager.isRunning()) {
                    SdkController.startTest(exportTimeMillis,
                            false,
                            true,
                            TNAT_SDK_TEST_TRIGGER_ENUM.ExportStart, false, l2TNLID);
                }

                QosCache.setLastExportTime(exportTime);
            }

            //Perform the export
            SdkPreferences.setExportUploading(SdkManager.getContext(),true);
            Bundle results = DatabaseExporter.exportDatabase(SdkManager.getContext(), "TNData",
                    SdkManager.getExportConfiguration(), QoSCacheEmpty);

            // Missing keys read as false, so a bundle without a result counts as a failed export.
            boolean exportSuccess = results.getBoolean(exportResultFlag, false);
            boolean connectivityIssue = results.getBoolean(connectivityIssueFlag, false);
            boolean dbCleared = results.getBoolean(dbClearRequestFlag, false);

            // A failed clear is only logged, so the flags below are still reset and the broadcast
            // still goes out.
            if(dbCleared){
                try{
                    DatabaseUtilityFunctions.clearDatabase(SdkManager.getDatabase(), true);
                }catch(Exception e){
                    NatLogger.a(TAG, "Cannot clear DB after failed export(QOS empty)",e);
                }
            }

            SdkPreferences.setExportUploading(SdkManager.getContext(),false);

            SdkPreferences.setExportRunning(SdkManager.getContext(),false);

            long completedExportTime = System.currentTimeMillis();
            long allowableTime = TUUtilityFunctions.getCurrentTimeSecondsRounded(completedExportTime);

            // The next allowed export is measured from completion, not from the start.
            SdkController.setNextExportTime(allowableTime, false);

            if(exportSuccess){
                // Stored in milliseconds, unlike the rounded seconds kept in QosCache.
                SdkPreferences.setLastExportTime(SdkManager.getContext(), completedExportTime);
                InternalPreferences.setDbCleanupPending(SdkManager.getContext(), false);

                // A success after a connectivity failure marks recovery and schedules one more
                // export right away.
                if(SdkPreferences.isConnectivityExportPending(SdkManager.getContext())){
                    SdkPreferences.setConnectivityExportPending(SdkManager.getContext(), false);
                    SdkPreferences.setRecoveredFromConnectivityIssue(SdkManager.getContext(), true);
                    SdkController.scheduleExport(true, false);
                }else{
                    SdkPreferences.setRecoveredFromConnectivityIssue(SdkManager.getContext(), false);
                }
            }else{
                // Rollback and retry happen only for foreground runs; a location export exists to
                // revert only when the QoS path ran.
                if(SdkManager.isRunning() && !background){
                    if(!QoSCacheEmpty){
                        LocationStateExporter.revertExport();
                    }

                    // The pending flag lets the next successful export record recovery.
                    if(connectivityIssue) {
                        SdkController.scheduleExport(true, false);

                        //No connectivity, schedule another export
                        SdkPreferences.setConnectivityExportPending(SdkManager.getContext(), true);
                    }
                }

                NatLogger.i(TAG, "Export failed! Conn issue:" +
                        String.valueOf(connectivityIssue));
            }

            //Lastly, notify listeners that the export was completed
            sendExportCompleteBroadcast(exportSuccess, background, dbCleared);
        }else{
            sendExportCompleteBroadcast(false, background, false);
        }
    }

}
