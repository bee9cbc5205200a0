/*
 * Reads every QoS metric from the broadcast extras, rounds the start and end times to seconds and
 * packs server names into bracketed strings. If shouldRunPassiveTest accepts the start timestamp
 * and trigger, it builds a PassiveTestData row and inserts it through InsertDataHelper. A repeat
 * of the same Intent object is skipped by comparing with AutomatedCollection.lastQosResultIntent.
 * App data usage is queued only for triggers other than connection change, start and export.
 * Exceptions during extraction or insert are logged with code 190.
 */
package com.pritavex.nat.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pritavex.qos.sdk.TTQoSSDK;
import com.pritavex.utilities.BroadcastConstants;
import com.pritavex.utilities.TUUtilityFunctions;

/**
 * Turns a QoS result broadcast into a PassiveTestData row and stores it. Nothing is done while the
 * tests are paused.
 */
final class QosUpdateReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {

        // While paused, the receiver returns without recording the intent, so the same intent
        // delivered after resuming is still processed.
        if (AutomatedCollection.testsPaused == false) {

            // This is an identity comparison, not equals: only the very same Intent object counts
            // as a repeat.
            if (AutomatedCollection.lastQosResultIntent == intent) {
                AutomatedCollection.lastQosResultIntent = intent;

                return;
            }

            // The intent is recorded before the table check, so a result dropped because the
            // connection table was empty is skipped if the same object arrives again.
            AutomatedCollection.lastQosResultIntent = intent;
            // Results are only stored when the connection table has rows.
            if (DbUtilities.isTableEmpty(ConnectionTable.tableName) == false) {

                try {
                    NatLogger.i("AutomatedCollection",
                                "QoS results in, attempting to insert.");
                    // If getExtras returns null, the first getBoolean throws and the catch logs
                    // it.
                    final Bundle recievedBundle = intent.getExtras();
                    final boolean hasThroughput = recievedBundle.getBoolean(TTQoSSDK.getQosTestExtraHasThroughput());
                    NatLogger.i("NATSDK",  "ReceivedData hasThroughput=" + hasThroughput + ", at Time: "+ System.currentTimeMillis());

                    // Missing numeric keys read as 0 from the Bundle, so absent values become
                    // zeros in the row instead of errors.
                    final long startTime = recievedBundle
                        .getLong(TTQoSSDK.getQoSTestExtraStartTime());
                    final long endTime = recievedBundle
                        .getLong(TTQoSSDK.getQosTestExtraEndTime());
                    final boolean hasPassed = recievedBundle
                        .getBoolean(TTQoSSDK.getQoSTestExtraPassed());
                    final long txBytes = recievedBundle
                        .getLong(TTQoSSDK.getQosTestEndTxByteCount());
                    final long rxBytes = recievedBundle
                        .getLong(TTQoSSDK.getQosTestEndRxByteCount());
                    final long txPackets = recievedBundle
                        .getLong(TTQoSSDK.getQosTestEndTxPacketCount());
                    final long rxPackets = recievedBundle
                        .getLong(TTQoSSDK.getQosTestEndRxPacketCount());
                    // Both times get the same seconds rounding. Only testTimeStamp is checked by
                    // shouldRunPassiveTest.
                    long testTimeStamp = TUUtilityFunctions.getCurrentTimeSecondsRounded(
                        startTime);
                    final long testEndTimeStamp = TUUtilityFunctions.getCurrentTimeSecondsRounded(
                        endTime);
                    final double avgJitter = recievedBundle
                        .getDouble(TTQoSSDK.getQosTestAvgJitt());
                    final double maxJitter = recievedBundle
                        .getDouble(TTQoSSDK.getQosTestMaxJitt());
                    final double minJitter = recievedBundle
                        .getDouble(TTQoSSDK.getQosTestMinJitt());
                    final double avgLatency = recievedBundle
                        .getDouble(TTQoSSDK.getQosTestAvgLat());
                    final double maxLatency = recievedBundle
                        .getDouble(TTQoSSDK.getQosTestMaxLat());
                    final double minLatency = recievedBundle
                        .getDouble(TTQoSSDK.getQosTestMinLat());
                    final int packetsSent = recievedBundle
                        .getInt(TTQoSSDK.getQosTestPacketsSent());
                    // Counts arrive as doubles and longValue truncates them: 12.9 becomes 12, and
                    // NaN becomes 0.
                    final long packetsLost = Double
                        .valueOf(recievedBundle.getDouble(TTQoSSDK.getQosTestPacketsLost()))
                        .longValue();
                    final double packetLossPercent = recievedBundle
                        .getDouble(TTQoSSDK.getQosTestPacketLostPercent());
                    final long packetsOutOfSeq = Double
                        .valueOf(recievedBundle.getDouble(TTQoSSDK.getQosTestPacketsOutOfSeq()))
                        .longValue();
                    final long packetsDiscarded = Double
                        .valueOf(recievedBundle.getDouble(TTQoSSDK.getQosTestPacketsDiscarded()))
                        .longValue();
                    final double packetsDiscardedPercent = recievedBundle
                        .getDouble(TTQoSSDK.getQosTestPacketsDiscardPercent());
                    final double downloadThroughput = recievedBundle
                        .getDouble(TTQoSSDK.getQosTestDlTp());
                    final double uploadThroughput = recievedBundle
                        .getDouble(TTQoSSDK.getQosTestUlTp());
                    final long downloadTestSize = Double
                        .valueOf(recievedBundle.getDouble(TTQoSSDK.getQosTestDltpTestSize()))
                        .longValue();
                    final long uploadTestSize = Double
                        .valueOf(recievedBundle.getDouble(TTQoSSDK.getQosTestUltpTestSize()))
                        .longValue();
                    final int triggerEnum = recievedBundle
                        .getInt(TTQoSSDK.getQosTestTrigger());

                    // getString returns null for a missing key, and string concatenation below
                    // turns that into the text null.
                    final String DL_DNS_Name = recievedBundle.getString(TTQoSSDK.getQoSTestDownloadThroughputDNS());
                    final String DL_IP_Name = recievedBundle.getString(TTQoSSDK.getQoSTestDownloadThroughputIP());

                    final String UL_DNS_Name = recievedBundle.getString(TTQoSSDK.getQoSTestUploadThroughputDNS());
                    final String UL_IP_Name = recievedBundle.getString(TTQoSSDK.getQoSTestUploadThroughputIP());

                    final String SR_DNS_Name = recievedBundle.getString(TTQoSSDK.getQoSTestServerResponseDNS());
                    final String SR_IP_Name = recievedBundle.getString(TTQoSSDK.getQoSTestServerResponseIP());

                    // Example: DNS name a and IP b give [a,b]. Nothing is escaped, so a comma
                    // inside a name is indistinguishable from the separator.
                    final String downloadServers = "[" + DL_DNS_Name + "," + DL_IP_Name + "]";
                    final String uploadServers = "[" + UL_DNS_Name + "," + UL_IP_Name + "]";
                    final String serverResponseServers = "[" + SR_DNS_Name + "," + SR_IP_Name 
                                                               + "]";
                    
                    if (AutomatedCollection.shouldRunPassiveTest(testTimeStamp, triggerEnum)) {
                        // The connection id is read only after the test is accepted, and it is
                        // used for both the row and the usage queue.
                        final int connectionId = recievedBundle.getInt(TTQoSSDK.getQosConnectionID());
                        // Arguments must follow the PassiveTestData constructor order exactly. The
                        // last seven ints are signal readings taken straight from the bundle, and
                        // each is 0 when absent.
                        final PassiveTestData testResult = new PassiveTestData(connectionId, 
                                                                               hasThroughput, 
                                                                               testTimeStamp, 
                                                                               testEndTimeStamp, 
                                                                               hasPassed, 
                                                                               txBytes, 
                                                                               rxBytes, 
                                                                               txPackets, 
                                                                               rxPackets, 
                                                                               downloadTestSize, 
                                                                               uploadTestSize, 
                                                                               triggerEnum, 
                                                                               avgJitter, 
                                                                               maxJitter, 
                                                                               minJitter, 
                                                                               avgLatency, 
                                                                               maxLatency, 
                                                                               minLatency, 
                                                                               packetsSent, 
                                                                               packetsLost, 
                                                                               packetLossPercent, 
                                                                               packetsOutOfSeq, 
                                                                               packetsDiscarded, packetsDiscardedPercent, downloadThroughput, uploadThroughput, downloadServers, uploadServers, serverResponseServers, recievedBundle.getInt(BroadcastConstants.getSignalRssiKey()), recievedBundle.getInt(BroadcastConstants.getSignalRsrpKey()), recievedBundle.getInt(BroadcastConstants.getSignalRsrqKey()), recievedBundle.getInt(BroadcastConstants.getSignalRssnrKey()), recievedBundle.getInt(BroadcastConstants.getSignalCqiKey()), recievedBundle.getInt(BroadcastConstants.getSignalTimingAdvanceKey()), recievedBundle.getInt(BroadcastConstants.getSignalDbmKey()));
                        
                        // The passive-mode flag is read once, so the QoS insert and any usage
                        // queueing see the same value.
                        final boolean passiveModeEnabled = SdkState.getConfiguration().passiveModeEnabled;
                        
                        InsertDataHelper.insertDeviceQoS(testResult,
                                                         passiveModeEnabled, true);
                        
                        // Example: a throughput-timer result passes this check when usage
                        // collection is allowed, while an OnStart result does not.
                        if (SdkState.getConfiguration().isCollectingAppDataUsageAllowed()
                            && triggerEnum != 
                            TNAT_SDK_TEST_TRIGGER_ENUM.ConnectionChange.getValue()
                            && triggerEnum != 
                            TNAT_SDK_TEST_TRIGGER_ENUM.OnStart.getValue()
                            && triggerEnum != 
                            TNAT_SDK_TEST_TRIGGER_ENUM.OnExport.getValue()) {
                            InsertDataHelper.queueApplicationDataUsage(0, connectionId,
                                                                       true,
                                                                       passiveModeEnabled, triggerEnum);
                        }
                    }
                } catch (Exception e) {
                    NatLogger.logErrorWithCode(190, "AutomatedCollection",
                                               "Error in QoS Update Receiver", e);
                }
            }
        }
    }
}
