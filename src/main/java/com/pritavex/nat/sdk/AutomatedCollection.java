package com.pritavex.nat.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;

import com.pritavex.qos.sdk.TTQoSSDK;
import com.pritavex.utilities.BroadcastConstants;
import com.pritavex.utilities.DatabaseUtilityFunctions;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TURegistration;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.TU_PhoneStateListener;
import com.pritavex.utilities.connection.ConnectionReport;
import com.pritavex.utilities.connection.ConnectionTracker;
import com.pritavex.utilities.connection.TUConnectionInformation;
import com.pritavex.utilities.connection.TUConnectivityState;
import com.pritavex.utilities.deviceinformation.BatteryMonitor;
import com.pritavex.utilities.deviceinformation.TUDeviceInfo;
import com.pritavex.utilities.export.DatabaseExporter;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;
import com.pritavex.utilities.logger.TULogger;
import com.pritavex.utilities.logger.TULoggerConfig;
import com.pritavex.utilities.networkcontrol.NetworkQueueController;

import java.io.File;
import java.util.Date;
import java.util.Timer;

/**
 * Drives the automated collection: SDK lifecycle, receivers and listeners, test timers,
 * passive and QoS test insertion and the export of the collected database.
 */
class AutomatedCollection {

	private static final String									TAG							= "AutomatedCollection";

	static Intent lastQosResultIntent;
	private static final String                                 exportIsPendingExtra = "TNAT: EXPORT_IS_PENDING";
	static Intent lastExportCompleteIntent;
	static Intent lastConnectivityIntent;

	static boolean                                              testsPaused                 	= false;
	static int                                                  elapsedSeconds                 	= 0;
	static boolean                                              isInitializedFlag           	= false;
	private static String                                       deploymentKey                 	= null;
	/**
	 * Each registration flag keeps its receiver from being registered twice and lets unregistering
	 * skip receivers that were never registered.
	 */
	private static boolean                                      receiversRegistered            = false;
	private static boolean                                      collectionReceiverRegistered   = false;
	private static boolean                                      configReceiverRegistered	   = false;
	private static boolean										archiveReceiverRegistered	   = false;
	private static boolean                                      exportReceiverRegistered       = false;
	/**
	 * startExportTimer sets exportNotPending and exportPending together, always to opposite
	 * values.
	 */
	static boolean                                              exportNotPending               = true;
	static  boolean                                             exportPending                  = false;
	private static boolean                                      qosReceiverRegistered          = false;
    private static boolean                                      unregistrationReceiverRegistered= false;
    private static boolean                                      dbRepairReceiverRegistered = false;
    private static boolean                                      connectivityReceiverRegistered = false;
	/**
	 * Seconds of the last accepted passive test; a later test must not be older.
	 */
	private static long											lastPassiveTestTime			   = 0;
	private static boolean										startedInService			   = false;
	static boolean												sdkActive					   = false;
	/**
	 * Bundle keys written by fetchDeploymentStatus and read by startSdk and resumeOnForeground.
	 */
	static String												shouldCheckKey					= "TNAT: SHOULD_CHECK";
	private static String										shouldShutdownKey				= "TNAT: SHOULD_SHUTDOWN";
	static boolean												sdkStopped						= false;
	private static final Object                                 connectionLock              = new Object();
	private static final Object                                 deviceInfoLock              = new Object();
	private static final Object                                 exportDbLock                = new Object();
	private static final Object                                 shouldExportLock            = new Object();
	private static final Object                                 exportTimerLock             = new Object();
	private static final Object                                 passiveInsertLock           = new Object();
	private static final Object                                 processConnectionLock       = new Object();
	private static final Object                                 startLock                   = new Object();
	private static final Object 								connectionIdLock			= new Object();
	private static final Object 								qosRunLock					= new Object();
	private static final Object								    immediateTestLock		    = new Object();

	private static BroadcastReceiver                            qosTestReceiver             = new QosUpdateReceiver();
	private static BroadcastReceiver                            exportCompleteReceiver      = new ExportCompleteReceiver();
	private static BroadcastReceiver							connectivityReceiver		= new ConnectivityReceiver();
	private static BroadcastReceiver                            configRefreshReceiver       = new DscReceiver();
	private static BroadcastReceiver                            collectionReceiver          = new DkCheckReceiver();
	private static BroadcastReceiver                            unregistrationReceiver      = new UnregistrationReceiver();
	private static BroadcastReceiver							archiveCompleteReceiver		= new ArchiveCompleteReceiver();
    private static BroadcastReceiver                            dbRepairReceiver            = new RepairDbReceiver();


    /************************************************************************************************************************************
     **********************************************************Collection Receivers**********************************************************
     ************************************************************************************************************************************/

	protected static void registerCollectionReceiver(Context ctx) {
		if(!collectionReceiverRegistered){
			IntentFilter filter = new IntentFilter(BroadcastConstants.getDkCheckAction() );
			LocalBroadcastManager.getInstance(ctx).registerReceiver(collectionReceiver, filter);
			collectionReceiverRegistered = true;
		}
	}

    private static boolean isAppVersionIncreased(Context ctx) {
        return TUUtilityFunctions.versionStringIncreased(TNAT_SDK_SystemConfiguration.getSDKVersion(), TUUtilityFunctions.getSDKVersionPreference(ctx));
    }

    private static boolean isAppVersionDecreased(Context ctx) {
        return TUUtilityFunctions.versionStringDecreased(TNAT_SDK_SystemConfiguration.getSDKVersion(), TUUtilityFunctions.getSDKVersionPreference(ctx));
    }

    /**
     * Returns the connection ID whose start/end time range contains the given passive test time.
     * @param time Time for which we want to find the ID
     * @param defaultConnId Returned ID is limited to IDs between defaultConnId (min) and current (max)
     * @param recursionAllowed If true only defaultConnId is checked, otherwise the search starts at the latest connection.
     * @return Retrieved connection ID or -1.
     */
    static int findConnectionIdForTime(long time, int defaultConnId, boolean recursionAllowed) {
        long startCts = -1, endCts = -1;
        // IDs 0 and -1 both mean no starting ID, so the search floor becomes connection 1.
        int connId = (defaultConnId == -1 || defaultConnId == 0) ? 1 : defaultConnId;
        // Example: floor 3, latest 5, a time inside connection 4. Connection 5 fails the range
        // test, 4 passes and is returned.
        int maxConnId = (recursionAllowed) ? connId : ConnectionTable.getLatestConnectionId();
        while (maxConnId >= connId) {
            startCts = ConnectionTable.getConnectionValue(maxConnId, "C4");
            endCts = ConnectionTable.getConnectionValue(maxConnId, "C5");
            // A connection with no start or end time ends the search with -1 instead of being
            // skipped.
            if (startCts == TUException.getDefaultErrorCode() || endCts == TUException.getDefaultErrorCode()) {
                // No records
                NatLogger.i(TAG, "QOS or ADU - no record in DB for connID: " + connId);
                return -1;

            } else if (startCts <= time && (endCts >= time || endCts == 0)) {
                // Record exists
                return maxConnId;

            } else {
                // An end time of 0 marks an open connection, which matches any time from its start
                // on. A time outside every range down to the floor falls through to the drop
                // below.
                --maxConnId;
            }
        }

        // Stored times are in seconds, hence the factor of 1000L for Date. If the loop never ran
        // because the floor is above the latest ID, both times are still -1 here.
        NatLogger.i(TAG, "QOS or ADU DROPPED - qosStartTime: " + new Date(time * 1000L).toString() + " " +
                "SCTS:" + new Date(startCts * 1000L).toString() + " ECTS:" + new Date(endCts * 1000L).toString());

        return -1;
    }

	/**
	 * Inserts device info data into the database, or otherwise makes sure the stored device id is valid.
	 */
	static void insertDeviceInfo(long ts, boolean isPassive) {
		synchronized(deviceInfoLock) {
			NatLogger.i(TAG,"check if should insert device info   ");
			// A passive insert always adds a device row. Otherwise a row is added only to an empty
			// table, and an existing one is validated.
			if(DbUtilities.isTableEmpty(DeviceTable.tableName) || isPassive) {
				String deviceUID = getDeviceId(SdkState.getContext(), ts);
				InsertDataHelper.insertDeviceData(deviceUID, ts);
			}
			else {
				if(!ensureDeviceId()) {
					NatLogger.i("AutomatedCollection exportDb()", "Device Id Could not be updated properly.");
				}
			}
		}
	}

	private static void insertPassiveTest(long ts, boolean throughputTest, boolean clearRecords, TNAT_SDK_TEST_TRIGGER_ENUM trigger, int connId) {
		insertPassiveTestWithFilter(ts, throughputTest, clearRecords, trigger, true, connId); // perform network filter test
	}

	/**
	 * Inserts passive test data (based on real traffic) into the DeviceQosTable.
     * @param ts date in which the test needs to be done
     * @param throughputTest flag to indicate if throughput test is performed
	 * @param clearRecords true to clear records, false to leave records in the database
	 * @param trigger representing the trigger for the passive test
	 * @param filterCheck flag to pause the running tests during the insert and resume them afterwards
	 */
	static void insertPassiveTestWithFilter(long ts, boolean throughputTest, boolean clearRecords, TNAT_SDK_TEST_TRIGGER_ENUM trigger, boolean filterCheck, int connId) {
        // Inserts are serialized, and the ordering check below reads and writes
        // lastPassiveTestTime under this lock.
        synchronized(passiveInsertLock) {
            NatLogger.i(TAG, "Processing passive insert: " + trigger.name());

            // Without a usable location nothing is inserted, and the running tests are not paused.
            if (isLocationAvailable()) {
                if(filterCheck) {
                    pauseTests();
                }


                if(DbUtilities.isTableEmpty(ConnectionTable.tableName)){
                    NatLogger.i(TAG, "PassiveTest Dropped - Conn table is empty and therefore the test is abandoned.");
                }else if(!TNAT_SDK_NetworkFilter.isNetworkAllowed(SdkState.getContext(), TUUtilityFunctions.getCurrentTimeSecondsRounded(System.currentTimeMillis()))) {
                    NatLogger.i(TAG, "PassiveTest NOT passed network test and is therefore abandoned.");
                }else if(ts < lastPassiveTestTime){
                    NatLogger.i(TAG, "PassiveTest NOT passed due to wrong ordering of passive tests and therefore it is abandoned");
                }else {

                    // This is recorded before the trigger checks below. A later test with an
                    // earlier ts is rejected even if this one is then dropped.
                    lastPassiveTestTime = ts;
                    // TrafficStats gives device-wide totals since boot, so the record holds
                    // cumulative counters, not the traffic of this test alone.
                    long bytesTx = TrafficStats.getTotalTxBytes();
                    long bytesRx = TrafficStats.getTotalRxBytes();
                    long packetsTx = TrafficStats.getTotalTxPackets();
                    long packetsRx = TrafficStats.getTotalRxPackets();
                    // The same rounded-seconds value is used as both the start and the end of the
                    // passive record.
                    long currentTimeSeconds = TUUtilityFunctions.getCurrentTimeSecondsRounded(ts);

                    // Current signal information
                    Bundle signalInfo = TUConnectionInformation.getSignalInfoAsBundle(SdkState.getContext(), SdkState.getWifiManager());
                    PassiveTestData passiveTestData = new PassiveTestData(connId, throughputTest, currentTimeSeconds, currentTimeSeconds, clearRecords, bytesTx, bytesRx, packetsTx, packetsRx, trigger.getValue(),
                            signalInfo.getInt(BroadcastConstants.getSignalRssiKey()),
                            signalInfo.getInt(BroadcastConstants.getSignalRsrpKey()),
                            signalInfo.getInt(BroadcastConstants.getSignalRsrqKey()),
                            signalInfo.getInt(BroadcastConstants.getSignalRssnrKey()),
                            signalInfo.getInt(BroadcastConstants.getSignalCqiKey()),
                            signalInfo.getInt(BroadcastConstants.getSignalTimingAdvanceKey()),
                            signalInfo.getInt(BroadcastConstants.getSignalDbmKey()));


                    // Insert the QoS record and, where allowed, an ADU record; otherwise drop the test.
                    if ((trigger == TNAT_SDK_TEST_TRIGGER_ENUM.ConnectionChange || trigger == TNAT_SDK_TEST_TRIGGER_ENUM.OnStart || trigger == TNAT_SDK_TEST_TRIGGER_ENUM.OnExport) && SdkState.getLastTime() != ts) {
                        // Connection-type triggers are accepted only when ts equals the recorded
                        // connection time exactly.
                        NatLogger.w(TAG, "Dropping passsive test - QOS ts: " + String.valueOf(ts) + " Conn SCTS: " + String.valueOf(SdkState.getLastTime()));
                    } else if (trigger == TNAT_SDK_TEST_TRIGGER_ENUM.LocationChange && SdkState.getLastTime() > ts) {
                        // A location test may come after the recorded connection time but never
                        // before it.
                        NatLogger.w(TAG, "Dropping passsive QOS location test - QOS ts: " + String.valueOf(ts) + " Conn SCTS: " + String.valueOf(SdkState.getLastTime()));
                    } else {

                        NatLogger.i(TAG, "About to insert a passive QOS test triggered by: " + trigger.name());

                        // A non-negative code inserts on the calling thread and then marks the
                        // test as not performed. A negative code inserts inline on API 26 and
                        // above, and on a new thread on API 25 and below.
                        if (SdkState.getDefaultErrorCode() >= 0) {
                            InsertDataHelper.insertDeviceQoS(passiveTestData, true, filterCheck);
                            markTestNotPerformed();

                        } else {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                InsertDataHelper.insertDeviceQoS(passiveTestData, true, filterCheck);
                            } else {
                                Runnable runnable = new SendResultsRunnable(passiveTestData, filterCheck);
                                new Thread(runnable).start();
                            }
                        }

                        // App data usage is never queued for ConnectionChange, OnStart or
                        // OnExport, even when collecting it is allowed.
                        if (SdkState.getConfiguration().isCollectingAppDataUsageAllowed() && trigger != TNAT_SDK_TEST_TRIGGER_ENUM.ConnectionChange && trigger != TNAT_SDK_TEST_TRIGGER_ENUM.OnStart && trigger != TNAT_SDK_TEST_TRIGGER_ENUM.OnExport) {
                            NatLogger.i(TAG, "About to insert ADU triggered by: " + trigger.name());
                            InsertDataHelper.queueApplicationDataUsage(currentTimeSeconds, connId, filterCheck, /*startFlag*/ true, trigger.getValue());

                        }

                        // The test time is recorded whether or not the tests were paused for this
                        // insert.
                        TNAT_SDK_NetworkFilter.recordTestTime(SdkState.getContext(), currentTimeSeconds);
                    }
                }
                // The paused tests resume whether the test was inserted or dropped, except after
                // OnStop or ExportStart; stopCollection relies on this for OnStop.
                if (filterCheck && (trigger != TNAT_SDK_TEST_TRIGGER_ENUM.OnStop && trigger != TNAT_SDK_TEST_TRIGGER_ENUM.ExportStart)) {
                    resumeTests();
                }
            }
        }
	}

	/**
	 * This method resets the uiTimer and starts tests based on the trigger
	 *
	 * @param trigger int representation of TNAT_SDK_TEST_TRIGGER_ENUM
	 * @param ts to use if as value for which tests should be run
	 */
	static void resetAndRestart(TNAT_SDK_TEST_TRIGGER_ENUM trigger, long ts){
		try {
			// Does nothing while the SDK is not running; any error is logged and swallowed.
			if(SdkState.isRunning()){
				NatLogger.i(TAG, "Resetting timers and execution loop. Likely from connection change.");
				resetUiTimer();
                startConnectionTests(trigger, ts);
			}

		}catch (Exception e){
			NatLogger.logError(190, TAG, "Error in resetandRestart()", e);
		}

	}

	/**
	 * Attempts to schedule tests and insert passive test based on current conditions of network/connection
	 * @param trigger TNAT_SDK TEST_TRIGGER_ENUM indicating what has triggered this method
	 */
	private static void runQosTests(InsertDataHelper insertHelper, boolean throughputTest, TNAT_SDK_TEST_TRIGGER_ENUM trigger, long ts) {
		synchronized(qosRunLock) {
			// isSystemTimeValid stops the SDK when the time is unstable, so a failed check here
			// also ends collection.
			if(isLocationAvailable() && isSystemTimeValid()) {

				boolean inPassiveMode = SdkState.getConfiguration().passiveModeEnabled;
				NatLogger.i(TAG, "run actual QOS tests: " + " inPassiveMode " + inPassiveMode + "Trigger: " + trigger.toString() + " Do TP: " + throughputTest);
                boolean triggerIsLocationChange = trigger.equals(TNAT_SDK_TEST_TRIGGER_ENUM.LocationChange);

                // The location test count is only checked for location changes
                boolean conditionsPassed = !triggerIsLocationChange || TNAT_SDK_NetworkFilter.isLocationTestDue(SdkState.getContext(), throughputTest);
                if(conditionsPassed) {

                    // The ID is picked once and reused by every passive branch below.
                    int connId = pickConnectionId();
                    if (!inPassiveMode) {
                        if (TUConnectionInformation.isOnWifi(SdkState.getContext())) {
                            // On a captive portal no active test is scheduled; a passive test is
                            // inserted instead.
                            if (!TUUtilityFunctions.checkIfOnCaptivePortal(SdkState.getContext(), false)) {
                                // Order on Wifi: a throughput test if requested and enabled, else
                                // a server response test if enabled, else a passive test.
                                if (throughputTest) {
                                    if (SdkState.getConfiguration().throughputTestOverWifiEnabled) {
                                        insertHelper.scheduleQoSTest(true, trigger.getValue(), ts);
                                    } else if (SdkState.getConfiguration().serverResponseTestOverWifiEnabled) {
                                        insertHelper.scheduleQoSTest(false, trigger.getValue(), ts);
                                    } else {
                                        insertPassiveTest(ts, false, false, trigger, connId);
                                    }
                                } else if (SdkState.getConfiguration().serverResponseTestOverWifiEnabled) {
                                    insertHelper.scheduleQoSTest(false, trigger.getValue(), ts);
                                } else {
                                    insertPassiveTest(ts, false, false, trigger, connId);
                                }
                            } else {
                                // Wifi Captive portal
                                insertPassiveTest(ts, false, false, trigger, connId);
                            }

                        } else if (TUConnectionInformation.isOnMobile(SdkState.getContext())) {
                            // On mobile, a connection or location change whose config flag is off
                            // inserts nothing, not even a passive test.
                            if (trigger.equals(TNAT_SDK_TEST_TRIGGER_ENUM.ConnectionChange)) {
                                if (SdkState.getConfiguration().qosTestOnConnectivityChange) {
                                    runMobileTests(insertHelper, throughputTest, trigger, ts);
                                }

                            } else if (trigger.equals(TNAT_SDK_TEST_TRIGGER_ENUM.LocationChange)) {
                                if (SdkState.getConfiguration().qosTestOnLocationChange) {
                                    runMobileTests(insertHelper, throughputTest, trigger, ts);
                                }

                            } else {
                                runMobileTests(insertHelper, throughputTest, trigger, ts);
                            }

                        } else {
                            insertPassiveTest(ts, false, false, trigger, connId);
                        }
                    } else {
                        //Schedule Passive Tests
                        insertPassiveTest(ts, false, false, trigger, connId);
                    }
                }
			}
		}

	}

    /*************************************************************************************************************************************************************************
	 ************************************************************Methods for DataBase Errors**********************************************************************************
	 *************************************************************************************************************************************************************************/
	protected static void autoRepairDb(TUUtilityFunctions.DBError dbError){

        // The paused flag keeps a second database error from starting another repair.
        if(!SdkState.isPaused()){
            SdkState.setPaused(true);
            try{
                if(SdkState.isRunning()) {
                    // The stop inserts no passive test.
                    fullStop2(false);
                }
                // The receiver is registered before the repair thread starts, so a repair
                // broadcast sent from that thread cannot arrive first.
                registerDbRepairReceiver();
                Runnable runnable = new DbErrorHandler.DbRepairTask(SdkState.getContext(), dbError);
                Thread thread = new Thread(runnable);
                thread.setName("DBAutoRepair");
                thread.start();

            }catch (TUException e){
                NatLogger.e(TAG, "Exception while attempting to start DBAutoRepair thread.", e);

            }
        }
    }

	/**************************************************************************************************************************************************************************
	 *************************************************************Methods for Initialization and Lifecycle*********************************************************************
	 **************************************************************************************************************************************************************************/

    /**
     * Starting point to start and initialize SDK with deployment key.
     *
     * @param deploymentKey
     * Key provided for specific deployments.
     * @param app
     * Application from which this is being ran.
     *
     * @throws TUException
     */

	static void startCollection(final String deploymentKey, Application app) throws TUException {

		startedInService = false;
		startSdk(deploymentKey, app, false, true);
	}

	/**
	 * @param deploymentKey
	 * @param app
	 * @param runningInService
	 * @param collectInBackground
	 * @throws TUException
	 */
	private static void startSdk(final String deploymentKey, Application app, boolean runningInService, boolean collectInBackground) throws TUException {

		SdkState.setApplication(app);
		NatLogger.setSessionStartTime(System.currentTimeMillis());

		// ONLY continue if the kill switch is not activated for this install
		if (!InternalPreferences.isKillSwitchActivated(SdkState.getApplication().getApplicationContext())) {

			TUUtilityFunctions.checkAllPermissionStrings(SdkState.getApplication().getApplicationContext(),
					TNAT_SDK_SystemConfiguration.getRequiredPermissions());

			TNAT_SDK_BackgroundCheck.setWasInBackground(false);
			registerCollectionReceiver(SdkState.getApplication().getApplicationContext());

			// The static key is taken from the stored preference, while the key passed in is the
			// one checked below.
			AutomatedCollection.deploymentKey = TUConfiguration.getValueFromPreferenceKey(app.getApplicationContext(), "DeploymentKey");
			Bundle bundle = fetchDeploymentStatus(SdkState.getApplication(), deploymentKey);

			// On a check, the token is validated asynchronously and the collection receiver
			// registered above handles the outcome. A shutdown that the status calls for is reported
			// as a failed initialization. Otherwise that receiver is dropped and collection starts
			// at once.
			if(bundle.getBoolean(shouldCheckKey)) {
				TURegistration.isTokenValidNonBlocking(app, deploymentKey, runningInService, collectInBackground, true);

			} else if (bundle.getBoolean(shouldShutdownKey)) {
				sendInitializationBroadcast(app.getApplicationContext(), false, false);
			} else {
				unregisterCollectionReceiver();
				initializeCollection(SdkState.getApplication());
				sendInitializationBroadcast(app.getApplicationContext(), true, false);
			}
		}

		else {
		    //Kill switch is active
            sendInitializationBroadcast(app.getApplicationContext(), false, false);
        }
	}

	/**
	 * Sends a broadcast with the uninitialization result.
	 * @param sdkInstanceWithKeyKey
	 * @param sdkPkgName
	 * @param isDK - true means this was a DK string, false means this was a DSC
	 * @param applicationContext Context of the host app
	 */
	static void sendUninitializationBroadcast(String sdkInstanceWithKeyKey, String sdkPkgName, boolean isDK, Context applicationContext){
		Intent broadcastIntent = new Intent(TNAT_SDK.getUninitializationCompleteAction());

		broadcastIntent.putExtra(TNAT_SDK.getUninitializationComplete_KeyExtra(), sdkInstanceWithKeyKey);
		broadcastIntent.putExtra(TNAT_SDK.getUninitializationComplete_ReferrerExtra(), sdkPkgName);
		broadcastIntent.putExtra(TNAT_SDK.getUninitializationComplete_isDKExtra(), isDK);

		LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(broadcastIntent);
	}

	static void runTestNow(final boolean throughputTest, final long ts, final TNAT_SDK_TEST_TRIGGER_ENUM trigger) {
		synchronized(immediateTestLock) {
			markTestNotPerformed();
			Runnable runnable = new TestTriggerRunnable(throughputTest, ts, trigger);
			// run() executes on the calling thread under immediateTestLock. Immediate tests never
			// overlap, and the caller waits for them.
			runnable.run();
		}
	}

	/**
	 * Runs the tests of a periodic tick; the timer's thread is a background thread already.
	 */
	static void triggerTest(boolean throughputTest, long ts, TNAT_SDK_TEST_TRIGGER_ENUM trigger) {
		runTestNow(throughputTest, ts, trigger);
	}

	/**
	 * Method to start the export timer.
	 */
	static void startExportTimer(boolean isAutomated, boolean recursing) {
		synchronized (exportTimerLock) {
			try {
				// Cancelling first leaves at most one export task scheduled.
				cancelExportTimer();
				if (SdkState.getConfiguration().periodicExportEnabled) {
					// Minutes are converted to milliseconds in int arithmetic; for example, 60
					// gives 3,600,000, and values up to 35,791 minutes fit. A frequency of 0 makes
					// schedule throw, which the catch below logs.
					int exportInterval = SdkState.getConfiguration().exportFrequency * 60 * 1000;
					long millisToExport = computeExportDelay(isAutomated, recursing);
					NatLogger.i(TAG, "Start export timer in " + String.valueOf(millisToExport / 1000) + "s");
					// After this call the two flags are always opposite: a first call marks no
					// export pending, and a recursive call marks one pending.
					exportNotPending = !recursing & true; // sets true for initial call
					exportPending = recursing;
					// The first export runs after the computed delay and then repeats at the full
					// export frequency.
					SdkState.getBackgroundTimer().schedule(new ExportTimerTask(), millisToExport, exportInterval);
				}

			} catch (IllegalStateException e) {
				NatLogger.e(TAG, "Can't schedule Export Timer", e);
			} catch (Exception e) {
				NatLogger.e(TAG, "Can't schedule Export Timer: " + e.getMessage(), e);
			}
		}
	}


	private static void startUiTimer(boolean runThroughputRunnable, boolean runServerTestsRunnable, long delay) {
        // elapsedSeconds starts at the delay in whole seconds, so 300,000 ms gives 300. The task
        // then fires every second.
        elapsedSeconds = (int) (delay / 1000);
		SdkState.getTimer().schedule(new DataCollectionTask(runThroughputRunnable, runServerTestsRunnable), delay, 1000);
	}

	static boolean shouldRunPassiveTest(long ts, int trigger) {
        boolean shouldRun = false;

		// Test in the database and it needs to be a connection newer than the first test in the system.
        long systemStartTime = ConnectionTable.getFirstConnectionStartTime();
        if (systemStartTime != TUException.getDefaultErrorCode() && ts >= systemStartTime) {

            long qosTime = QosTestTable.getLastTestStart();

            if (qosTime == TUException.getDefaultErrorCode()) {
                // If there is no earlier qos record accept with no condition
                shouldRun = true;

            } else if (ts >= qosTime) {
                int lastQosTrigger = QosTestTable.getLastTestTrigger();

                if (lastQosTrigger == -1) {
                    // Some error happened when finding the trigger
                    shouldRun = true;

                } else {
                    TNAT_SDK_TEST_TRIGGER_ENUM lastQosTriggerEnum = TNAT_SDK_TEST_TRIGGER_ENUM.getTriggerFromInt(lastQosTrigger);
                    TNAT_SDK_TEST_TRIGGER_ENUM triggerEnum = TNAT_SDK_TEST_TRIGGER_ENUM.getTriggerFromInt(trigger);

                    // If last trigger is created already let's check frequency
                    if (lastQosTriggerEnum != null && lastQosTriggerEnum.equals(triggerEnum)) {
                        int frequencyInSeconds;
                        switch (triggerEnum) {
                            case OnServerResponseTimer:
                                frequencyInSeconds = SdkState.getConfiguration().serverResponseTestFrequency;
                                break;
                            case OnThroughputTimer:
                                frequencyInSeconds = SdkState.getConfiguration().periodicThroughputTestFrequency;
                                break;
                            case LocationChange:
                                frequencyInSeconds = SdkState.getConfiguration().locationUpdateTime;
                                break;

                            // Matching triggers that have no frequency always pass.
                            default:
                                return true;
                        }

                        long timeFromLastTest = ts - qosTime;
                        // Create passive test only if (TNOW - testStart >= freq) and the times differ
                        if (timeFromLastTest >= frequencyInSeconds && timeFromLastTest != 0) {
                            shouldRun = true;
                        }

                    } else {
                        // handle connectionTrigger or other
                        shouldRun = true;
                    }
                }
            }
        }

		return shouldRun;
	}

	static boolean checkIfShouldInsertConnectionInfo(long ts, boolean connectionChangeFlag, ConnectionReport passedInConnectionReport, boolean throughputTest, boolean insertQos) {

		synchronized(connectionLock) {

			// getDeviceId may queue an archive or clear the tables when the id has changed. In
			// that case no connection row is written.
			if(deviceIdChanged(SdkState.getContext(), TUUtilityFunctions.getCurrentTimeSecondsRounded(ts))) {
				return false;
			}

			NatLogger.i(TAG, "In checkIfShouldInsertConnectionInfo():" + " FromConnectionChange - " + connectionChangeFlag);
			boolean connectionTableIsEmpty = DbUtilities.isTableEmpty(ConnectionTable.tableName);
			if ((connectionChangeFlag || connectionTableIsEmpty) && !SdkState.isStopped()) {
				// Keep the connection times increasing
				if(SdkState.getLastTime() <= ts){
					SdkState.setLastTime(ts);
				}


				if(passedInConnectionReport == null) {
					TUConnectivityState connectivityState = TUConnectionInformation.getConnectivityState(SdkState.getContext());
					SdkState.setConnectionMonitor( ConnectionTracker.createConnectionReport(SdkState.getContext(), ts, connectivityState));
				}

				else {
					SdkState.setConnectionMonitor(passedInConnectionReport);
				}

				// The outer check already requires a connection change or an empty table, so this
				// condition always holds. The method returns true whenever the outer block runs.
				if (connectionChangeFlag || connectionTableIsEmpty || SdkState.isStopped()) {

					// The tracker's last connection is replaced only by a strictly newer event. An
					// equal timestamp keeps the stored values.
					if (ConnectionTracker.getLastConnectionTime() < ts) {
						ConnectionTracker.setLastConnection(ts, SdkState.getConnectionMonitor().getCellId(),
								SdkState.getConnectionMonitor().getLac(),
								SdkState.getConnectionMonitor().getBssid(),
								SdkState.getConnectionMonitor().getMobileTechnology(),
								SdkState.getConnectionMonitor().getPci(),
								SdkState.getConnectionMonitor().getConnectivityState());
					}

					InsertDataHelper.insertConnectionData(SdkState.getConnectionMonitor(), ts, throughputTest, insertQos);

					return true;

				}
			}
		}

		return false;
	}

	/**
	 * Called to take appropriate action on a connection change.
	 * @param ts Time of the connection event.
	 * @param connectionChangeFlag Flag for whether this is a connection change or not
	 * @param removeRecords Flag passed on to the connection insert.
	 */
	static boolean checkConnectionInfoInsert(long ts, boolean connectionChangeFlag, boolean removeRecords) {

		// removeRecords is forwarded in the throughputTest position, and no QoS row is requested
		// with the connection.
		return checkIfShouldInsertConnectionInfo(ts, connectionChangeFlag, /*passedInConnectionReport*/ null, removeRecords, /*insertQos*/ false);
	}

	/**
	 * Compares the recorded and most recent device cell id, tech, pci and location area code.
	 * @param recordedCid String: The cell id from the last execution
	 * @param recordedLac String: The location area code from the last execution
	 * @param recordedTech String: The value of the tech byte of the last execution
	 * @return true if all the following conditions are met, false if any of them is not met
	 * 			recordedCid equals newest cid
	 * 			recordedLac equals newest lac
	 * 			recordedTech equals newest tech
	 * 			recordedPci equals newest pci
	 * 			last BSSID is empty
	 */
	private static boolean isSameCell(String recordedCid,String recordedLac, String recordedTech, String recordedPci, String cachedBssid)
	{
		String cId = String.valueOf(TUConnectionInformation.getDeviceCellId(SdkState.getContext()));
		String lac = String.valueOf(TUConnectionInformation.getDeviceLac(SdkState.getContext()));
		String pci = String.valueOf(TUConnectionInformation.getPCI(SdkState.getContext()));
		String cServiceTech = String.valueOf(TUConnectionInformation.getMobileTechnology(SdkState.getContext()).getRepNumber());

		// A cached BSSID that is not empty makes the cell never match.
		return recordedCid.equals(cId) && recordedTech.equals(cServiceTech) && cachedBssid.equals("") && recordedPci.equals(pci) && recordedLac.equals(lac);
	}

	/**
	 * Convenience function to retrieve remaining refresh time which may be used to quickly decide if a refresh window has expired.
	 * @return boolean for whether the refresh window has expired.
	 */
	static boolean isRefreshWindowExpired() {
		boolean windowExpired = false;
		// Any failure reading the refresh time counts as not expired.
		try {
			long remainingRefreshSeconds = remainingRefreshSeconds(SdkState.getContext());
			if (remainingRefreshSeconds == 0) {
				windowExpired = true;
			}
		} catch (Exception e) {
		}
		return windowExpired;
	}


	static void sendInitializationBroadcast(Context referrerContext, boolean success, boolean isIncomingDsc) {
		// Send success/fail broadcast back to the user
		Intent broadcastIntent = new Intent(TNAT_SDK.getInitializationCompleteAction());
		// Put info into Intent
		broadcastIntent.putExtra(TNAT_SDK.getInitializationComplete_SuccessExtra(), success);
		broadcastIntent.putExtra(TNAT_SDK.getIncomingDSC_Extra(), isIncomingDsc);
		LocalBroadcastManager.getInstance(referrerContext).sendBroadcast(broadcastIntent);
	}

    /**
     * Runs the immediate tests for connection related triggers and starts the UI timer for the periodic tests.
     * <p>
     * If the system time is invalid we don't start the UI Timer
     *
     * @param trigger
     */
    static void startConnectionTests(TNAT_SDK_TEST_TRIGGER_ENUM trigger, long ts) {

        // An invalid time also stops the SDK inside isSystemTimeValid. Then no immediate test runs
        // and no timer starts.
        if(isSystemTimeValid()) {
            boolean runTestNow = false;
            boolean isOnConnectionTask = false;

            if (trigger.equals(TNAT_SDK_TEST_TRIGGER_ENUM.OnStart) || trigger.equals(TNAT_SDK_TEST_TRIGGER_ENUM.OnExport) || trigger.equals(TNAT_SDK_TEST_TRIGGER_ENUM.ConnectionChange)|| trigger.equals(TNAT_SDK_TEST_TRIGGER_ENUM.LocationChange)) {
                runTestNow = true;
                isOnConnectionTask = true;
            }

            if (runTestNow) {
                runTestNow(isOnConnectionTask, ts, trigger);
            }

            boolean executeThroughputTest = SdkState.getConfiguration().periodicThroughputTestEnabled;
            boolean executeServerResponseTest = SdkState.getConfiguration().periodicServerResponseTestEnabled;

            if (executeThroughputTest || executeServerResponseTest) {
                long delayAfterImmediateRun = 0;

                // After an immediate run, the first timer tick waits one interval. For other
                // triggers the delay is 0.
                if (isOnConnectionTask) {
                    long intervalBetweenRunnables = 0;
                    if (executeThroughputTest && executeServerResponseTest) {
                        // Set update time which ever is lower.
                        if (SdkState.getConfiguration().serverResponseTestFrequency >= SdkState.getConfiguration().periodicThroughputTestFrequency) {
                            intervalBetweenRunnables = SdkState.getConfiguration().periodicThroughputTestFrequency;
                        } else {
                            // server response test frequency is lower
                            intervalBetweenRunnables = SdkState.getConfiguration().serverResponseTestFrequency;
                        }

                    } else {
                        // only run one test
                        intervalBetweenRunnables = executeThroughputTest ? SdkState.getConfiguration().periodicThroughputTestFrequency :
                                SdkState.getConfiguration().serverResponseTestFrequency;
                    }

                    // start the timer after the interval in milliseconds
                    delayAfterImmediateRun = intervalBetweenRunnables * 1000L;

                }
                // Example: throughput every 900 s and server response every 300 s give a first
                // tick after 300,000 ms.
                startUiTimer(executeThroughputTest, executeServerResponseTest, delayAfterImmediateRun);
            }

        }
    }

    static void handleLiveDataConnection(ConnectionReport newConnectionReport){

        try {
            // The pending export is restarted with no delay only on Wifi, and only when the last
            // export did not fail.
            boolean canExportPassiveConnection = ((newConnectionReport.getConnectivityState() == TUConnectivityState.Wifi ||
                    newConnectionReport.getConnectivityState() == TUConnectivityState.WifiRoaming) &&
                    InternalPreferences.isPendingExport(SdkState.getContext()) &&
                    !InternalPreferences.isLastExportFailed(SdkState.getContext()));
            if (canExportPassiveConnection){
                AutomatedCollection.startExportTimer(/*isAutomated*/ false, /*recursing*/ true);
            }

            // The connection row is always written with insertQos set, after any export restart.
            checkIfShouldInsertConnectionInfo(newConnectionReport.getTimestamp(), /* connectionChangeFlag */ true,
                    newConnectionReport, /* throughputTest */ false, /* insertQos */ true);

        } catch (Exception e) {
            NatLogger.e(TAG, "Error in handleLiveDataConnection", e);
        }
    }


	/**
	 * Processes the current connection: inserts device info, and either reports a changed connection
	 * or runs the QoS tests for the current one.
	 */
	static void processConnection(boolean throughputTest, long ts, TNAT_SDK_TEST_TRIGGER_ENUM trigger) {

		NatLogger.i("Processing Connection", "Do TP: " + throughputTest + ", Trigger: " + trigger.toString());

		// The flag check runs outside the lock. An error reading the flags is logged, and
		// processing continues.
		try {
			boolean isExportInProcess = InternalPreferences.isExportInProgress(SdkState.getContext());
			boolean isArchiveInProcess = InternalPreferences.isArchivingInProgress(SdkState.getContext());
			if(isExportInProcess || isArchiveInProcess){
				NatLogger.w(TAG, "Exit because of: midExport= " + isExportInProcess + " midArchive= " + isArchiveInProcess);
				return;
			}
		}catch (Exception e){
			NatLogger.w(TAG, "Unexpected error in processConnection while checking export/archive flags");
		}

		synchronized(processConnectionLock) {

			try {
				NatLogger.i(TAG, "Processing the current connection");
				// When the database is too large, this call only flags an export and collects
				// nothing.
				if (DatabaseUtilityFunctions.checkDatabaseSize(SdkState.getContext(), "TNData")) {
					// The table is too large, flag it for export.
					InternalPreferences.setPendingExport(SdkState.getContext(), true);
				} else {

					long currentTimeMillis = System.currentTimeMillis();
					// A ts of 0 means the current time is used.
					if (ts == 0){
						ts = currentTimeMillis;
					}
					// insertDeviceInfo expects seconds, so ts is rounded from milliseconds.
					AutomatedCollection.insertDeviceInfo(TUUtilityFunctions.getCurrentTimeSecondsRounded(ts), false);

					// A stale connection record leads to a connection change broadcast instead of
					// QoS tests.
					if (!isConnectionRecordCurrent()) {
						ConnectionTracker.broadcastConnectionChange(SdkState.getContext(), ConnectionTracker.createConnectionReport(SdkState.getContext(), System.currentTimeMillis(), TUConnectionInformation.getConnectivityState(SdkState.getContext())));
					} else {

						InsertDataHelper insertHelper = new InsertDataHelper();

						runQosTests(insertHelper, throughputTest, trigger, ts);

						String action;
						if (TUConnectionInformation.isOnWifi(SdkState.getContext())) {
							action = "Wifi AP";
						} else if (TUConnectionInformation.isOnMobile(SdkState.getContext())) {
							action = "Mobile AP";
						} else {
							action = "Unknown Connection";
						}
						NatLogger.i(TAG, action + " : " + "connection processed");
					}
				}
			} catch (Exception e) {
				NatLogger.logError(190, TAG, "Error in processConnection()" + e.getMessage(), e);
			}

		}
	}

	/**
	 * Insert test information for mobile network.
	 *
	 * @param insertHelper
	 *            for insertion of data.
	 * @param throughputTest
	 *            whether a throughput test should be run.
     * @return boolean indicating if tests were run or not.
	 */
	private static boolean runMobileTests(InsertDataHelper insertHelper, boolean throughputTest, TNAT_SDK_TEST_TRIGGER_ENUM trigger, long ts) {
		boolean runtests = false;
		NatLogger.i(TAG, "run mobile test  doTP  " + throughputTest);
		// Returns false whenever only a passive test is inserted; otherwise it returns what
		// scheduleQoSTest reports.
		if (SdkState.getConfiguration().throughputTestOverCellular && throughputTest) {
			//Run throughput tests
			runtests = insertHelper.scheduleQoSTest(true, trigger.getValue(), ts);
		} else {
			if (SdkState.getConfiguration().serverResponseTestOverCellular){
				//Run latency test
				runtests = insertHelper.scheduleQoSTest(false, trigger.getValue(), ts);
			} else {
				//Insert passive test
                int connId = pickConnectionId();
                insertPassiveTest(ts, false, false, trigger, connId);
			}
		}
		return runtests;
	}

	/**
	 * Requests an export of the database. While the SDK is running the export is queued, otherwise it is performed directly.
	 *
	 * @param canExportFlagOn - forces the export regardless of the time and network conditions
	 * @param recursing - indicates a recursive export request
	 * @param isApproachingShutdown - export request when shutting down SDK
	 */
	static boolean exportDb(boolean canExportFlagOn, boolean recursing, boolean isApproachingShutdown) {

		boolean exportPerformed = false;
		synchronized(exportDbLock) {
			try {

				if (canExport(canExportFlagOn, recursing, isApproachingShutdown)) {
					NatLogger.i("AutomatedCollection exportDb()", "shouldExport: " + true);

					// Without a valid device id the request returns false and sends no completion
					// broadcast.
					if (!ensureDeviceId()) {
						return exportPerformed;
					}

					long ts = System.currentTimeMillis();

					// The attempt time is stored before either path, so computeExportDelay counts
					// from this attempt even if the export fails.
					InternalPreferences.setLastExportAttempt(SdkState.getContext(), ts);
					if(SdkState.isRunning()) {
						NatLogger.i(TAG, "Adding to Queue: Export Database at time: " + ts);
						NetworkQueueController.enqueueIfAllowed(new ExportHelper(canExportFlagOn, recursing, isApproachingShutdown), "EXPORT_DATABASE_DATA");
						// true here means queued, not finished.
						exportPerformed = true;
					}
					else{
						//blocking export
						InternalPreferences.setExportInProgress(SdkState.getContext(), true);
						pauseTests();
						long currentTimeSeconds = TUUtilityFunctions.getCurrentTimeSecondsRounded(ts);
						DbUtilities.getSyncedConnectionId(currentTimeSeconds);
						boolean sdkIdSameAsLastRunningSDKID = ConnectionTable.isSameSdkAsLastRunning();
						if (sdkIdSameAsLastRunningSDKID) {
							// The open connection is closed at export time only when this SDK was
							// the last one running.
							long exportTimestamp = ConnectionTable.setConnectionEndTime(currentTimeSeconds);
							if (exportTimestamp == TUException.getDefaultErrorCode()) {
								InternalPreferences.setExportInProgress(SdkState.getContext(), false);
								ExportHelper.sendExportCompleteBroadcast(false, recursing, false);
								return exportPerformed;
							}
						}
						DatabaseExporter.startExport(SdkState.getContext(), "TNData", SdkState.getDatabase(), SdkState.getCachedValue(), recursing);
						InternalPreferences.setExportInProgress(SdkState.getContext(), false);
						exportPerformed = true;
					}
				}else{
					// A rejected request still sends a failed completion broadcast that carries
					// the recursing flag.
					ExportHelper.sendExportCompleteBroadcast(false, recursing, false);
					NatLogger.i("AutomatedCollection exportDb()", "Export request was rejected");
				}

			} catch (Exception e) {
				NatLogger.e("AutomatedCollection exportDb()", "Exception happened during export request", e);
				InternalPreferences.setExportInProgress(SdkState.getContext(), false);
			}
		}
		return exportPerformed;
	}

	/**************************************************************************************************************************************************************************
	 *************************************************************Methods for Event Receiver Management****************************************************************************
	 **************************************************************************************************************************************************************************/

	/**
	 * Makes sure the QoS SDK is initialized when this SDK is; throws if neither is initialized.
	 */
    static void checkInitialization() throws TUException {
        String message = "Initialization Check: ";
        // Only the QoS SDK is initialized here. If it is already initialized, the check passes
        // whatever the state of this SDK.
        if(SdkState.isInitialized() && !TTQoSSDK.isInitialized()) {
            TTQoSSDK.initialize(SdkState.getContext());
            message += "passed";

        } else if (!SdkState.isInitialized() && !TTQoSSDK.isInitialized()) {
            (new TUException("Initialization Exception. Please initialize the SDK.")).getException();
            throw new TUException("Initialization Exception");
        }

        NatLogger.i(TAG, message);
	}
	
	static void unregisterCollectionReceiver() {

		try {
			if (collectionReceiverRegistered) {
				LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(collectionReceiver);
				collectionReceiverRegistered = false;
			}
		} catch (Exception e) {

		}
	}

	static void registerConfigReceiver() {
		if(!configReceiverRegistered) {
			//register setup receiver
			IntentFilter filter = new IntentFilter("TU: Configuration_Refreshed");
			LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(configRefreshReceiver, filter);
			configReceiverRegistered = true;
		}
	}

	private static void unregisterConfigReceiver() {
		if(configReceiverRegistered && configRefreshReceiver != null) {		
			LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(configRefreshReceiver);
			configReceiverRegistered = false;
		}
	}

	
	/**
	 * Setup the NAT Manager variables
	 */
	private static void setupNatManagers() {
		NatLogger.i(TAG, "Setting NAT Managers");
		ensureTelephonyManager();
	}

    /**
     * Sets up the receivers, the telephony listener and the location services required by the SDK.
     */
    static void setupReceivers() {
        NatLogger.i(TAG, "Setting up receivers and listeners");
        // registerReceivers sets receiversRegistered even when single registrations fail. This
        // block runs at most once until stopReceivers clears the flag.
        if(!receiversRegistered) {
            registerReceivers();
            registerUnregistrationReceiver();
            setupTelephony();
            NatLocationListener.connectLocationServices();
        }
    }

	private static void registerExportCompleteReceiver(){

		if (!exportReceiverRegistered) {
			NatLogger.i(TAG, "register Export Complete Receiver");
			IntentFilter exportCompleteIntentFilter = new IntentFilter(BroadcastConstants.getExportComplete_Action());
			LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(exportCompleteReceiver,
					exportCompleteIntentFilter);
            exportReceiverRegistered = true;
		}
	}

	private static void unregisterExportCompleteReceiver(){

		if (exportReceiverRegistered&& exportCompleteReceiver != null) {
			NatLogger.i(TAG, "unregister Export Complete Receiver");
			LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(exportCompleteReceiver);
			exportReceiverRegistered = false;
		}
	}

	private static void unregisterUnregistrationReceiver(){

		if (unregistrationReceiverRegistered&& unregistrationReceiver != null) {
			NatLogger.i(TAG, "Listener for unregistration request unRegistered");
			LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(unregistrationReceiver);
            unregistrationReceiverRegistered = false;
		}
	}

	/**
	 * This method registers a receiver for the unregistration request of this SDK instance
	 */
	private static void registerUnregistrationReceiver(){
		try{
			NatLogger.i(TAG, "Listener for unregistration request registering");
			IntentFilter unregistrationIntentFilter = new IntentFilter(BroadcastConstants.getUnregistrationAction());
			LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(unregistrationReceiver, unregistrationIntentFilter);
			unregistrationReceiverRegistered = true;
			TUConfiguration.setInitializingSDKId(SdkState.getContext(), -1);
		}
		catch(Exception e){
			NatLogger.logError(190, TAG, "Error in registering unregistration receiver", e);
		}
	}
	
	private static void registerReceivers(){

        // Each registration has its own try, so one failure does not block the others.
        try {
            NatLogger.i(TAG, "register receivers ");
            if (SdkState.getConfiguration().collectingWifiScans) {
                IntentFilter wifiScanIntentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                // The Wifi scan receiver is registered on the Context rather than the local
                // broadcast manager, because scan results are a system broadcast.
                SdkState.getContext().registerReceiver(SdkState.getWifiScanReceiver(), wifiScanIntentFilter);
            }
        } catch (Exception e) {
            NatLogger.logError(190, TAG, "Error in registering wifi scan receiver", e);
        }

		try {
			ConnectionTracker.registerConnectivityReceiver(SdkState.getContext());
		} catch (Exception e) {
            NatLogger.logError(190, TAG, "Error in registering Utilities connectivity receiver", e);
		}

		try{
			if(!connectivityReceiverRegistered){
				IntentFilter connectionFilter = new IntentFilter(BroadcastConstants.getConnectivityChanged_Action());
				LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(connectivityReceiver, connectionFilter);
				connectivityReceiverRegistered = true;
			}
		}
		catch(Exception e){
            NatLogger.logError(190, TAG, "Error in registering app level connectivity change receiver", e);
		}
        
        try {
            BatteryMonitor.registerBatteryReceiver(SdkState.getContext());
            
        } catch (Exception e) {
            NatLogger.logError(190, TAG, "Error in registering battery receiver", e);
        }

		try{
			registerConfigReceiver();
		}
		catch(Exception e) {
            NatLogger.logError(190, TAG, "Error in dsc refresh receiver", e);
		}

		receiversRegistered = true;
	}
	
	private static void setupTelephony() {

		NatLogger.i(TAG, "setup Telephony manager  ");
		ensureTelephonyManager();
		SdkState.getPhoneStateListener().startUpTelephoneManager(SdkState.getContext());
	}

	private static void ensureTelephonyManager(){
		if(SdkState.getTelephonyManager() == null){
			NatLogger.i(TAG, "enable  Telephony manager  ");
			TU_PhoneStateListener.enableTelephonyManager(SdkState.getContext());
            SdkState.setTelephonyManager(TU_PhoneStateListener.getTelephonyManager());
		}
	}

	static void enableWifiManager() {
		NatLogger.i(TAG, "enable  wifi  manager  ");
		SdkState.setWifiManager((WifiManager) SdkState.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
	}

	/**************************************************************************************************************************************************************************
	 *************************************************************Methods for Log Management***********************************************************************************
	 **************************************************************************************************************************************************************************/

	/**
	 * Init script on logger. 
	 */
	static void initLogger() {

		try {
			NatLogger.resetLogger();
			Context logContext = SdkState.getContext();
			if(SdkState.getCachedValue().equals("")){
				SdkState.setCachedValue(TUConfiguration.getDeploymentKey(logContext));
			}
			String tag = SdkState.getCachedValue();
			String version = String.valueOf(TNAT_SDK_SystemConfiguration.getSDKVersion());
			String dbVersion = String.valueOf(TNAT_SDK_SystemConfiguration.getDatabaseVersion());
			String googlePlayVersion = String.valueOf(TUGooglePlayLocationServices.getDeviceGooglePlayServicesVersion(logContext));

			TULoggerConfig config = new TULoggerConfig(logContext, tag, "TNATLogs", version, dbVersion, googlePlayVersion);
			TULogger logger = TULog.init(config);
			NatLogger.setLogger(logger);
			TULog.setDbErrorHandler(AutomatedCollection::autoRepairDb);

		} catch (Exception e) {
			// Logger initialization must never break the host application.
			e.printStackTrace();
		}
	}
	
	/**
	 * Resets the elapsed seconds and replaces the UI timer.
	 */
	private static void resetUiTimer() {
        elapsedSeconds = 0;
		cancelUiTimer();
	}

	/**
	 * Attempts to cancel the uiTimer and replaces it with a new one. 
	 */
	static void cancelUiTimer(){
		if(SdkState.getTimer()!= null){
			// A cancelled java.util.Timer cannot schedule again, so it is replaced for the next
			// startUiTimer.
			SdkState.getTimer().cancel();
			SdkState.getTimer().purge();
			SdkState.setTimer(new Timer());
		}
	}

	/**
	 * Convenience method to attempt to cancel and replace the exportTimer.
	 */
	static void cancelExportTimer(){
		if(SdkState.getBackgroundTimer() != null){
						
			// The cancelled export timer is replaced for the same reason, so startExportTimer can
			// schedule again.
			SdkState.getBackgroundTimer().cancel();
			SdkState.getBackgroundTimer().purge();
			SdkState.setBackgroundTimer(new Timer());
		}
	}

	static void pauseTests(){
		// testsPaused marks the paused state; clearLogs reads it to avoid pausing twice.
		testsPaused = true;
		// The queue is disabled before the tests stop, so no queued test starts in between.
		// Pending throughput and server response operations are then dropped.
		NetworkQueueController.disableQueue();
		TTQoSSDK.stopThroughputAndServerResponseTests();
		NetworkQueueController.removeOperationsWithTag("THROUGHPUT_TEST");
		NetworkQueueController.removeOperationsWithTag("SERVER_RESPONSE_TEST");
		if (qosReceiverRegistered && qosTestReceiver != null) {
			LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(qosTestReceiver);
			qosReceiverRegistered = false;
		}
	}
	
	static void resumeTests(){
		testsPaused = false;
		TTQoSSDK.startThroughputAndServerResponseTests();
		NetworkQueueController.startQueueExecutions();
		// The QoS receiver is registered once, however often resumeTests is called.
		if(!qosReceiverRegistered) {
			IntentFilter qosTestIntentFilter = new IntentFilter(TTQoSSDK.getQoSTestAction());
			LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(qosTestReceiver, qosTestIntentFilter);
			qosReceiverRegistered = true;
		}
	}
	
	/**
	 * Picks a connection ID considering the following:
	 * <ul>
	 * <li>If the status code is -1 always choose the most
	 * recent connection ID. Otherwise, will choose the smallest
	 * between the status code and the most recent connection id.</li>
	 * </ul>
	 * 
	 * @return the chosen connection ID or -1
	 */
	static int pickConnectionId(){

		synchronized(connectionIdLock) {

            int statusCode = SdkState.getStatusCode();
            int connId = ConnectionTable.getLatestConnectionId();

            // Example: status 3 and latest 5 give 3, status 7 and latest 5 give 5, and status -1
            // gives 5.
            if (statusCode == -1) {
                if (connId != -1) {
                    return connId;

                } else {
                    return -1;
                }

            } else {

                if (statusCode < connId) {
                    return statusCode;

                } else {
                    if (connId != -1) {
                        return connId;

                    } else {
                        return -1;
                    }

                }
			}
		}
	}


	/**
	 * Checks whether the SDK version differs from the stored preference. If it has changed the databases are reset,
	 * the preference is updated and the logs are cleared.
     *
	 * @return boolean: true: if the version has changed, false: if no action was performed.
	 */
    protected static boolean checkAppVersionUpdate() {

        NatLogger.i(TAG, "Checking to see if app version has updated.");
        String versionUpdateLog = "";
        boolean versionUpdated = false;
        if (isAppVersionIncreased(SdkState.getContext())) {
            versionUpdateLog = "Updating app version.";
        } else if (isAppVersionDecreased(SdkState.getContext())) {
            versionUpdateLog = "Handling SDK downgrade.";
        }

        // Both an upgrade and a downgrade reset the databases.
        if (!versionUpdateLog.equals("")) {
            versionUpdated = true;
            DbUtilities.resetDatabases();
            NatLogger.d(TAG, versionUpdateLog);

            // Finally set the SDK Version Preference
            TUUtilityFunctions.setSDKVersionPreference(SdkState.getContext(), TNAT_SDK_SystemConfiguration.getSDKVersion());
            TULog.getLogger("TNATLogs").clearLogs(true);
            TUConfiguration.setValueFromPreferenceKey(SdkState.getContext(), "DeviceCreationDate", "0");
        }

		return versionUpdated;
	}


	
	/**
	 * Convenience method to disable the phone state listener.
	 */
	private static void stopListeners() {

		try {
			NatLogger.i(TAG, "stop listener ");
			if(SdkState.getTelephonyManager() != null){
				SdkState.getTelephonyManager().listen(SdkState.getPhoneStateListener(), PhoneStateListener.LISTEN_NONE);
			}
		} catch (Exception e) {
            NatLogger.e(TAG, "Error stopping listeners", e);
		}
	}

	/**
	 * A convenience method to stop all receiver functionality
	 */
	private static void stopReceivers() {

		if (receiversRegistered) {

			try {
				NatLogger.i(TAG, "stop receivers  ");
				unregisterCollectionReceiver();
				unregisterExportCompleteReceiver();
                unregisterUnregistrationReceiver();

                if (SdkState.getConfiguration().collectingWifiScans && SdkState.getWifiScanReceiver() != null) {
					SdkState.getContext().unregisterReceiver(SdkState.getWifiScanReceiver());
				}

				ConnectionTracker.unregisterConnectivityReceiver(SdkState.getContext());

				if(connectivityReceiverRegistered && connectivityReceiver != null){
					LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(connectivityReceiver);
					connectivityReceiverRegistered = false;
				}

                unregisterConfigReceiver();
				unregisterArchiveReceiver();
			} catch (Exception e) {
                NatLogger.w(TAG, "Error stopping receivers");
			}

			// stopListeners runs even when unregistering threw, since it is outside the try.
			stopListeners();

			receiversRegistered = false;
		}

	}

	/**
	 * Returns true if device id is updated successfully or already exists in DB.
     *
	 * @return boolean: True if device id is set or no changes required.  False if device return unset.
	 */
	static boolean ensureDeviceId() {
		String deviceUidFromDeviceTable = DeviceTable.getDeviceUid();
		
		// A uid equal to the error code string means no device row could be read. The table is
		// emptied and one fresh row is inserted.
		if(deviceUidFromDeviceTable.equals(String.valueOf(TUException.getDefaultErrorCode()))) {
            NatLogger.w(TAG,"Device id is error code");
			long defaultTimeInSeconds = TUUtilityFunctions.getCurrentTimeSecondsRounded(System.currentTimeMillis());
			DatabaseUtilityFunctions.deleteTableRows(SdkState.getDatabase(), Constants.DEVICE_TABLE_NAME);
			String deviceId = getDeviceId(SdkState.getContext(), defaultTimeInSeconds);
			InsertDataHelper.insertDeviceData(deviceId, defaultTimeInSeconds);
			deviceUidFromDeviceTable = DeviceTable.getDeviceUid();
		}

		boolean deviceIdSet = (deviceUidFromDeviceTable != null && !deviceUidFromDeviceTable.equals("") && !deviceUidFromDeviceTable.equals(String.valueOf(TUException.getDefaultErrorCode())));
		if (!deviceIdSet) {
            NatLogger.w(TAG,"Device id has wrong format2");
			String defaultDeviceId = getDeviceId(SdkState.getContext(), TUUtilityFunctions.getCurrentTimeSecondsRounded(System.currentTimeMillis()));
			deviceIdSet = DeviceTable.setDeviceUid(defaultDeviceId);
			// Duplicates are purged in both branches, so one device row remains.
			purgeDuplicateRecords();
		}else {
			purgeDuplicateRecords();
		}
		return deviceIdSet;
	}

	/**
	 * Removes device records until only one is left.
	 */
	private static void purgeDuplicateRecords(){
		SQLiteDatabase db = DbUtilities.getDatabase();
		// Rows are removed one at a time through deleteFirstRecord until one is left; an empty
		// table stays empty.
		while (DatabaseUtilityFunctions.getRowCount(db, Constants.DEVICE_TABLE_NAME) > 1) {
			DbUtilities.deleteFirstRecord(DeviceTable.tableName, "_id");
		}
	}

	/**
	 * Calculates the delay before the export timer starts.
	 * @param isAutomated
	 * @param recursing
	 * @return long: milliseconds for when to start export
	 */
	private static long computeExportDelay(boolean isAutomated, boolean recursing) {
		long startExportAfter = 0;

		// A recursive request always exports without delay.
		if (!recursing) {
			long exportIntervalInMs = SdkState.getConfiguration().randomizedExportFrequency * 60 * 1000L;

			if (isAutomated) {
				// Use randomized interval from start
				startExportAfter = exportIntervalInMs;

			} else {
				// Example: a 60-minute randomized interval is 3,600,000 ms. With the last attempt
				// 1,200,000 ms ago, the timer starts after 2,400,000 ms. An attempt older than the
				// interval gives 0.
				long timeSinceLastExportAttempt = timeSinceLastRun(false);

				if (timeSinceLastExportAttempt < exportIntervalInMs) {
					// Start remainder of interval after timer started
					startExportAfter = exportIntervalInMs - timeSinceLastExportAttempt;
				}
			}
		}
		return startExportAfter;
	}

	/**
	 * Checks whether enough time has passed since the last successful export.
	 * After a failed export, for recursive requests or when shutting down, the randomized interval is used.
	 */
	static boolean isExportTimeDue(boolean recursing, boolean isExportOrShutdown) {
		long timeSinceLastExport = timeSinceLastRun(true);
		boolean lastExportFailed = InternalPreferences.isLastExportFailed(SdkState.getContext());
		boolean firstSuccessAfterFail = InternalPreferences.isFirstSuccessExportAfterFail(SdkState.getContext());
		long exportIntervalInMs;
		// The regular frequency applies only when all four flags are false. A failure, a recursive
		// request or a shutdown switches to the randomized interval.
		if (!lastExportFailed && !recursing && !firstSuccessAfterFail && !isExportOrShutdown) {
			exportIntervalInMs = SdkState.getConfiguration().exportFrequency * 60 * 1000L;
		} else {
			exportIntervalInMs = SdkState.getConfiguration().randomizedExportFrequency * 60 * 1000L;
		}
		// An interval of 0 makes every call due. Example: 1440 minutes is 86,400,000 ms, scaled by
		// the export interval multiplier.
		return exportIntervalInMs == 0 || timeSinceLastExport >= exportIntervalInMs * AppConstants.getExportIntervalMultiplier();
	}

	/**
	 * Decides whether an export should happen: the export time must be due (or forced) and there must be
	 * QoS records or an archive to export, over an allowed network unless forced.
	 *
	 * @param canExport - forces the export regardless of time and network
	 * @param recursing - recursive export request
	 * @param isExportOrShutdown - export request when shutting down
	 */
	static boolean canExport(boolean canExport, boolean recursing, boolean isExportOrShutdown) {
		boolean shouldExport = false;
		synchronized(shouldExportLock) {

			boolean shouldExportBasedOnTime = isExportTimeDue(recursing, isExportOrShutdown);

			// A forced request skips the time and network checks but still needs data to export.
			if (shouldExportBasedOnTime || canExport) {
				boolean isDbEmpty = DbUtilities.isTableEmpty(QosTestTable.tableName);
				boolean isDbAvailable = false;
				File qosArchive = new File(SdkState.getContext().getFilesDir() + "/TEMPZIP.zip");
				boolean onWifi = TUConnectionInformation.isOnWifi(SdkState.getContext());
				boolean onMobile = TUConnectionInformation.isOnMobile(SdkState.getContext());

				NatLogger.i("AutomatedCollection-shouldExport", "isQoSEmpty: " + String.valueOf(isDbEmpty) + ", Wifi:" + String.valueOf(onWifi) + ", Mobile: " + String.valueOf(onMobile));

				if (!isDbEmpty) {
					isDbAvailable = true;
					NatLogger.i("AutomatedCollection-shouldExport", "QOS for export are available.");
				} else if (qosArchive.exists() && qosArchive.isFile() && qosArchive.length() > 0) {
					isDbAvailable = true;
					NatLogger.i("AutomatedCollection-shouldExport", "Archive available for export.");
				}

				if (isDbAvailable) {
					// The pending flag is set as soon as data exists, even if the network does not
					// allow exporting now. handleLiveDataConnection reads it on Wifi.
					InternalPreferences.setPendingExport(SdkState.getContext(), true);
					if (canExport) {
						shouldExport = true;

					} else {
						if (onWifi && SdkState.getConfiguration().exportingOnWifi) {
							shouldExport = true;

						} else if (onMobile && SdkState.getConfiguration().exportingOnCellular) {
							shouldExport = true;

						} else {
							NatLogger.i("AutomatedCollection- shouldExport", "Export not allowed. Wifi/Export:"
									+ onWifi + "/" + SdkState.getConfiguration().exportingOnWifi
									+ " Cell/Export:" + onMobile + "/" + SdkState.getConfiguration().exportingOnCellular);
						}
					}
				}
			}
		}
		return shouldExport;
	}

	private static boolean isConnectionRecordCurrent() {
		boolean matchesDB = true;
		Bundle lastConnectionRecordInfo = ConnectionTable.getLastConnectionRecordInfo();

		// Without a stored record the connection counts as current, so no change is broadcast.
		if (lastConnectionRecordInfo.getBoolean("SUCCESS")) {
			String cachedBssid = lastConnectionRecordInfo.getString("BSSID");
			String cachedCID = lastConnectionRecordInfo.getString("CID");
			String cachedTech = lastConnectionRecordInfo.getString("TECH");
			String cachedLAC = lastConnectionRecordInfo.getString("LAC");
			String cachedPCI = lastConnectionRecordInfo.getString("PCI");

			if (TUConnectionInformation.isOnWifi(SdkState.getContext())) {
				String bssid = TUConnectionInformation.getDeviceBssid(SdkState.getContext());
				matchesDB = bssid.equals(cachedBssid);

			} else if (TUConnectionInformation.isOnMobile(SdkState.getContext())) {
				matchesDB = isSameCell(cachedCID, cachedLAC, cachedTech, cachedPCI, cachedBssid);

			} else {
				if (!isSameCell(cachedCID, cachedLAC, cachedTech, cachedPCI, cachedBssid)){
					// When the device is on neither Wifi nor mobile, a cell mismatch counts only
					// if the cached CID is not the not-performed code.
					if(!cachedCID.equals(String.valueOf(TUException.getDefaultTestNotPerformedCode()))) {
						matchesDB = false;
					}
				}
			}
		}

		return matchesDB;
	}

    /**
     * Un-initializes the QoS portion of the SDK
     */
    static void unInitializeQoS() {
        TTQoSSDK.unInitializeSDK();
        SdkState.setInitialized(false);
    }

	/**
	 * Closes the latest connection record if it is still open, using the last QoS enter time when it belongs
	 * to that connection and the connection start time otherwise.
	 */
	static void restoreConnectionRecord() {
		int latestConnectionId = ConnectionTable.getLatestConnectionId();

		long connectionEndCTS = ConnectionTable.getConnectionValue(latestConnectionId, "C5");
		// An end time of 0 marks an open connection; only such a record is closed here.
		if (connectionEndCTS == 0) {
			Bundle lastQosExportID = QosTestTable.getLastConnectionInfo();
			int lastQosConnID = lastQosExportID.getInt("CID", -1);
			long lastQosEnterTime = lastQosExportID.getLong("CD", -1);

			// If the last QoS row belongs to another connection, or none exists (-1), the
			// connection is closed at its own start time and so has zero length.
			if (lastQosConnID != latestConnectionId) {
				long connectionStartCTS = ConnectionTable.getConnectionValue(latestConnectionId, "C4");
				ConnectionTable.setConnectionEndTime(connectionStartCTS);
			} else {
				ConnectionTable.setConnectionEndTime(lastQosEnterTime);
			}
		}
	}

    /**
     * Sets the default error code to the test-not-performed code and, on API 25 and below,
     * starts the refresh in a separate thread.
     */
	private static void markTestNotPerformed() {

		SdkState.setDefaultErrorCode(TUException.getDefaultTestNotPerformedCode());
		// API 25 and below refresh on a new thread; newer levels only set the code.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
			Runnable runnable = new RefreshRunnable();
			Thread thread = new Thread(runnable);
			thread.start();
		}
	}

	/**
	 * Reconnects the location services when the Google Play services version is up to date.
	 */
	public static void refreshLocationServices() {
		if (TUGooglePlayLocationServices.isGooglePlayServiceVersionUpToDate(SdkState.getContext())) {
			NatLocationListener.disconnectLocationServices();
			NatLocationListener.connectLocationServices();
		}
	}

	private static void registerArchiveReceiver(){

		if(!archiveReceiverRegistered){
			IntentFilter copyDbIntentFilter = new IntentFilter(AppConstants.getArchiveCompleteAction());
			LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(archiveCompleteReceiver,
					copyDbIntentFilter);
			archiveReceiverRegistered = true;
		}
	}

	static void unregisterArchiveReceiver(){

		if (archiveReceiverRegistered && archiveCompleteReceiver != null) {
			LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(archiveCompleteReceiver);
			archiveReceiverRegistered = false;
		}
	}

	/**
	 * Checks the stability of the system time. If it is not stable the SDK is stopped.
	 *
	 * @return boolean
	 */
	static boolean isSystemTimeValid() {

		if (!TUUtilityFunctions.checkSystemTimeStability()) {
			try {
				// The stop inserts no passive test. A failed stop is logged, and false is still
				// returned.
				fullStop2(false);
			} catch (Exception e) {
				NatLogger.e(TAG, "Couldnt stop SDK after failed time validation "+e.getMessage(),e);
			}

			NatLogger.w(TAG,"Could not get valid system time: "+System.currentTimeMillis());
			return false;
		}
		return true;
	}

	static void unregisterDbRepairReceiver() {
		if (dbRepairReceiverRegistered && dbRepairReceiver != null) {
			NatLogger.i(TAG, "RepairDB receiver is being unRegistered");
			LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(dbRepairReceiver);
			dbRepairReceiverRegistered = false;
		}
	}

	private static void registerDbRepairReceiver() {
		try {
			NatLogger.i(TAG, "Registering RepairDB Receiver");
			IntentFilter repairDbFilter = new IntentFilter(BroadcastConstants.getDbRepairAction());
			LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(dbRepairReceiver, repairDbFilter);
			dbRepairReceiverRegistered = true;
		}
		catch (Exception e) {
			NatLogger.logError(190, TAG, "Error in registering DB repair receiver", e);
		}
	}

    /******************************************************************************************************************
	 ***********************************************************Helper Methods****************************************
	 ******************************************************************************************************************/

	/**
	 * Time in milliseconds since the last export or the last export attempt.
	 * @return long: difference in time since last export.
	 */
	private static long timeSinceLastRun(boolean lastExportSuccessful) {
		long lastRunTime;
		// true measures from the last successful export and false from the last attempt, both in
		// milliseconds.
		if(lastExportSuccessful) {
			lastRunTime = InternalPreferences.getLastExportTime(SdkState.getContext());
		} else {
			lastRunTime = InternalPreferences.getLastExportAttemptTime(SdkState.getContext());
		}
		return System.currentTimeMillis() - lastRunTime;
	}

	/**
	 * Clears the database tables and inserts the device info again.
	 */
	static void clearLogs() {
		NatLogger.i(TAG, "Clearing db.");
		// Pausing only when not already paused and the QoS receiver is registered avoids a second
		// unregister.
		if (!testsPaused && qosReceiverRegistered) {
			pauseTests();
		}
		DatabaseUtilityFunctions.clearDatabase(SdkState.getDatabase(), true);
		NatLogger.i(TAG, "DB tables cleared.");
		// insertDeviceInfo reinserts the device row if the device table is now empty; otherwise it
		// only validates the row.
		insertDeviceInfo(TUUtilityFunctions.getCurrentTimeSecondsRounded(System.currentTimeMillis()), false);
	}

	static void initializeCollection(Context context){
        if(!TTQoSSDK.isInitialized()) {
            TTQoSSDK.initialize(context);
        }
		SdkState.setInitialized(true);
		SdkState.setActive(startedInService);
		SdkState.setCachedValue(TUConfiguration.getDeploymentKey(context));
        initLogger();
        setupNatManagers();
		NatLocationListener.ensureLocationServices();
		// After a recorded database failure, the databases are reset instead of initialized, and
		// the flag is cleared first.
		if (InternalPreferences.isDbFailure(context)){
			InternalPreferences.setDbFailureFlag(context, false);
			DbUtilities.resetDatabases();

		} else {
			DbUtilities.initializeDatabases();
		}
		// An archive flag left from an earlier run clears the tables and is then dropped.
		if (InternalPreferences.isArchivingInProgress(context)) {
			NatLogger.i(TAG, "Clearing DB tables due to pending archive flag.");
			DatabaseUtilityFunctions.clearDatabase(SdkState.getDatabase(), true);
			InternalPreferences.setArchivingInProgress(context, false);
		}
		// Export flags from an earlier run are reset, so a new process does not treat a stale
		// export as running or failed.
		InternalPreferences.setExportInProgress(context, false);
		InternalPreferences.setLastExportFailed(context, false);
		InternalPreferences.setFirstSuccessExportAfterFail(context, false);

        NetworkQueueController.startQueueExecutions();
        // Closes any connection record still left open.
        restoreConnectionRecord();
		TUUtilityFunctions.resetPackageInfoPrefs(context);
	}

	/**
	 * Calculates the remaining seconds until the next automatic configuration refresh.
     *
	 * @param referrerContext
	 * @return long: The remaining refresh time in seconds, never below 0
	 */
	static long remainingRefreshSeconds(Context referrerContext) {
		long lastRefreshTime = ConfigurationContainer.getUpdateManager(referrerContext, false, false).getLastRefreshTime().getTime();
		long refreshRetryTime = ConfigurationContainer.getAutomaticRefreshTime();

		// The millisecond difference is converted to seconds. Example: a refresh time of 3600 s
		// and a last refresh 1000 s ago leave 2600 s. Anything past the window gives 0, which
		// isRefreshWindowExpired tests for.
		long secondsSinceLastRefresh = TUUtilityFunctions.getCurrentTimeSecondsRounded(System.currentTimeMillis() - lastRefreshTime);
		long autoRefreshSeconds = refreshRetryTime - secondsSinceLastRefresh;
		if(autoRefreshSeconds >= 0){
			return autoRefreshSeconds;
		}else{
			return 0;
		}
	}


	/*************************************************************************************************************************************************************************
	 ************************************************************Start Methods *********************************************************************************
	 *************************************************************************************************************************************************************************/


	protected static boolean isLocationAvailable() {

		boolean locationAvailable = false;

		if (TUUtilityFunctions.checkLocationPermissionAvailability(SdkState.getContext())) {
			locationAvailable = TUGooglePlayLocationServices.isLocationAvailable();

			if (locationAvailable) {
				// A last known coordinate equal to the error code counts as no location, even when
				// the services report one.
				if (NatLocationListener.getLastKnownLatitude() == TUException.getDefaultErrorCode() || NatLocationListener.getLastKnownLongitude() == TUException.getDefaultErrorCode()) {
					locationAvailable = false;
				}

			} else {
				// Disconnected services are reconnected as a side effect, and this call still
				// returns false.
				if(!TUGooglePlayLocationServices.isConnected()) {
					refreshLocationServices();
				}
			}
		}

		if (!locationAvailable) {
			NatLogger.i(TAG, "Location issue! GPS connected:" + TUGooglePlayLocationServices.isConnected() + "Lat:" + NatLocationListener.getLastKnownLatitude() + " Long:" + NatLocationListener.getLastKnownLongitude());
		}

		return locationAvailable;
	}

	static void sendExportPendingBroadcast(Context applicationContext, boolean exportPending){
		// This is sent with the archive complete action, so it reaches the archive complete
		// receiver and is told apart by the pending extra.
		Intent pendingIntent = new Intent(AppConstants.getArchiveCompleteAction());
		pendingIntent.putExtra(exportIsPendingExtra, exportPending);
		LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(pendingIntent);
	}


	public static void setSdkStopped(boolean stopped){
		sdkStopped = stopped;
	}

	/**************************************************************************************************************************************************************************
	 *************************************************************Methods for cleanup and shutdown*****************************************************************************
	 **************************************************************************************************************************************************************************/
	/**
	 * Starts the collection unless the SDK was stopped.
	 *
	 * @param isUponActivation true to request an export instead of setting up receivers and connection info
	 */
	protected static void startCollectionLifecycle(boolean isUponActivation) throws TUException {

		if(!sdkStopped) {
			// Protection for SDK integrations which call initialize/start SDK from background on > API 25
			if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) && SdkState.isPassiveEnabled()){
				try {
					fullStop2(true);
				}catch (TUException e){
					NatLogger.e(TAG, "Attempt to stop SDK failed: "+ e.getMessage(), e);
				}

			}else if (isSystemTimeValid()) {
				// Recorded before the start, so later checks see this SDK as the last one running.
				TUConfiguration.setIdOfLastRunningSDK(SdkState.getContext(), TNAT_SDK_SystemConfiguration.getSdkId());
				TUConfiguration.setLastRunSDKNameFromPreference(SdkState.getContext(), AutomatedCollection.class.getName());
				NatLogger.i(TAG, "Attempting to start NAT");

				// Clear the DB if the last export didn't clear it
				if (InternalPreferences.isDbCleanupPending(SdkState.getContext())) {
					try {
						DatabaseUtilityFunctions.clearDatabase(SdkState.getDatabase(), true);
						TUUtilityFunctions.cleanUpTempDBFiles(SdkState.getContext(), null); // remove all TEMP files
					} catch (Exception e) {
						NatLogger.e(TAG, "Cannot clear DB on START. Last Export didn't clear DB!", e);
					}
					InternalPreferences.setDbCleanupPending(SdkState.getContext(), false);
					// The pending export is dropped along with the data it referred to.
					InternalPreferences.setPendingExport(SdkState.getContext(), false);
				}

				if (SdkState.isRunning()) {
					// A running collection is stopped first, without a passive test, so receivers
					// and timers start fresh.
					stopCollection(false);
				}

				if (!InternalPreferences.isKillSwitchActivated(SdkState.getContext())) {

					if(!SdkState.isAppStarted()){
						TNAT_SDK_BackgroundCheck.registerLifecycleCallbacks(SdkState.getApplication(), SdkState.getBackgroundCheck());
					}


					SdkState.setCache(new ConfigurationContainer());
					SdkState.setRunning(true);
					// The version check may reset the databases, so it runs before the device row
					// is inserted.
					checkAppVersionUpdate();

					long ts = System.currentTimeMillis();
					AutomatedCollection.insertDeviceInfo(TUUtilityFunctions.getCurrentTimeSecondsRounded(ts), false);
					// resumeTests registers the QoS receiver and starts the queue before any test
					// can be scheduled.
					resumeTests();
					registerExportCompleteReceiver();

					if (isUponActivation) {
						// On activation only a recursive export is requested; receivers, refresh
						// and connection rows are not set up.
						AutomatedCollection.exportDb(false, true, false);

					} else {
						ConfigurationContainer.ensureAutomaticRefresh(SdkState.getContext());
						AutomatedCollection.setupReceivers();

                        TUConnectivityState connectivityState = TUConnectionInformation.getConnectivityState(SdkState.getContext());

                        // Insert connection info directly only when there is no connection
                        if(connectivityState == TUConnectivityState.None){
                            // For other states no connection row is inserted here.
                            AutomatedCollection.checkConnectionInfoInsert(ts, true, false);
                        }
					}
                }
			}
		}
	}

	/**
	 *
	 * @param flaggedforExport
	 * @throws TUException
	 */
	static void fullStop2(boolean flaggedforExport) throws TUException {
		TNAT_SDK_BackgroundCheck.unregisterLifecycleCallbacks(SdkState.getApplication(), SdkState.getBackgroundCheck());

		// A passive test is inserted only when the SDK was running and the stop is flagged for
		// export.
		stopCollection(SdkState.isRunning() && flaggedforExport);
	}

	/**
	 * Stop the automatic collection property.
     *
	 * @param passiveTest Boolean: Whether to perform a passive Test
	 */
	protected static void stopCollection(boolean passiveTest) {

		try {
            // This throws when neither SDK is initialized, which skips the whole stop and only
            // logs.
            checkInitialization();
            NatLogger.i(TAG, "Attempting to stop NAT");

			// Running is cleared first, so exportDb and resetAndRestart treat the SDK as stopped
			// from here on.
			SdkState.setRunning(false);
			sdkActive = false;
			setSdkStopped(false);
			stopReceivers();
			resetUiTimer();
            cancelExportTimer();
            long ts = System.currentTimeMillis();
			// Tests are paused before the OnStop insert, and that insert leaves them paused.
			pauseTests();

			DbUtilities.getDatabase();
			// The connection ID is taken for the stop time, not from pickConnectionId.
			int connId = DbUtilities.getCurrentConnectionId(TUUtilityFunctions.getCurrentTimeSecondsRounded(ts));
			if (passiveTest) {
				insertPassiveTestWithFilter(ts, false, true, TNAT_SDK_TEST_TRIGGER_ENUM.OnStop, true, connId);
			}
            BatteryMonitor.unregisterBatteryReceiver(SdkState.getContext());
            NatLocationListener.disconnectLocationServices();
            InternalPreferences.setExportInProgress(SdkState.getContext(), false);
            ConfigurationContainer.stopConfigurationRefresh();

        } catch (Exception e) {
            NatLogger.logError(TUBaseLogCode.WARNING.low, TAG, "Error in stop(): ", e);
        }

	}

	/**
	 * Checks whether the device id stored in the preferences differs from the current one.
	 *
	 * @param referrerContext
	 * @return true if the device id has changed
	 */
	static boolean deviceIdChanged(Context referrerContext, long ts) {

		// The stored id is read before getDeviceId, which may overwrite the preference with the
		// current id, so a change is seen only through this earlier value. With no stored id, the
		// current id is compared with itself, so a first run never counts as a change.
		String cachedDeviceIdFromPreferences = InternalPreferences.getDeviceId(referrerContext);
		String sdkDeviceId = getDeviceId(referrerContext, ts);
		String deviceIdToCompare = (cachedDeviceIdFromPreferences == null) ? sdkDeviceId : cachedDeviceIdFromPreferences;

		return !sdkDeviceId.equals(deviceIdToCompare);
	}

	/**
	 * Returns the device ID. When the stored ID differs from the current one the stored ID is replaced and the
	 * database is either archived (queued) or cleared.
     *
	 * @param referrerContext
	 * @return the device ID
	 */
	static String getDeviceId(Context referrerContext, long ts){
		String idFromPrefs = InternalPreferences.getDeviceId(referrerContext);

		// When an id is already stored and checkDatabaseSize reports the database as too large,
		// the stored id is returned without comparing it to the current device id.
		if (idFromPrefs == null || !DatabaseUtilityFunctions.checkDatabaseSize(SdkState.getContext(), "TNData")) {
			// Check to see if the ID has changed
			String idToReturn = idFromPrefs;
			String idFromUtilities = TUDeviceInfo.getDeviceId(referrerContext);
			if (idFromPrefs == null) {
				InternalPreferences.setDeviceId(referrerContext, idToReturn = idFromUtilities);
			} else if (!idFromPrefs.equals(idFromUtilities)) {
				// The new id is stored before ensureDeviceId runs below. ensureDeviceId calls back
				// into this method, and that nested call then finds matching ids, so it does not
				// reach this branch again.
				InternalPreferences.setDeviceId(referrerContext, idToReturn = idFromUtilities);

				// On a changed id, a database with only one table or an empty device table has
				// nothing to archive. The new id is returned at once and the database is left as
				// it is.
				if (DatabaseUtilityFunctions.getTableCount(SdkState.getDatabase()) == 1 || DbUtilities.isTableEmpty(DeviceTable.tableName)){
					return idToReturn;
				}

				// With a valid device row and QoS rows present, the data is archived. With no QoS
				// rows, the tables are cleared and the device row is reinserted instead.
				if (ensureDeviceId() && !DbUtilities.isTableEmpty(QosTestTable.tableName)) {
					// An export that is already queued is not joined by an archive operation.
					if (NetworkQueueController.isExportDatabasePending()){
						NatLogger.d(TAG, "Export in progress - skipping archiving");

					} else {
						// Flag that the next successful export needs to clear the db and enqueue archiving.
						InternalPreferences.setArchivingInProgress(referrerContext, true);
						// resumeTests restarts the network queue, which the archive operation
						// queued below runs on.
						resumeTests();

						try {
							registerArchiveReceiver();
						} catch (Exception e){
							NatLogger.w(TAG, "Registering Archive Complete Receiver has failed:"+ e.getMessage());
						}

						Runnable cleanRepeatDeviceUid = new ArchiveDbRunnable(referrerContext, ts);
						NatLogger.i(TAG, "Adding to Queue: Archive Database at time: " + System.currentTimeMillis());
						NetworkQueueController.replaceOperation(cleanRepeatDeviceUid, "ARCHIVE_DATABASE_DATA");
					}

				} else {
					clearLogs();
				}

			}
			idFromPrefs = idToReturn;
		}

		return idFromPrefs;
	}

    /**
     * Starting point for using the SDK from the service.
     *
     * @param deploymentKey
     * Key provided for specific deployments.
     * @param app
     * Application from which this is being ran.
     *
     * @throws TUException
     */
    static void initializeRunningInService(String deploymentKey, Application app) throws TUException{
        startedInService = true;
        startSdk(deploymentKey, app, true, true);
    }



	/**
	 * Decides whether the deployment key has to be checked over the network and whether the SDK has to shut down.
     *
	 * @param referrerContext
	 * @param deploymentKey
	 * @return Bundle with the should-check and should-shutdown flags
	 */
	static Bundle fetchDeploymentStatus(Context referrerContext, String deploymentKey) {

		boolean shouldCheck = true;
		boolean shouldShutdown = false;
		// Any SDK version change clears the expired flag and forces a key check.
		boolean appVersionChanged = isAppVersionIncreased(referrerContext) || isAppVersionDecreased(referrerContext);

        if (appVersionChanged) {
            try {
                TUConfiguration.setValueFromPreferenceKey(referrerContext, "GetDKExpired", "false");
            } catch (Exception e) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Failed to reset DK expired flag:"+e.getMessage(), e);
            }

        } else {
            boolean registrationFailedLastAttemp = TURegistration.getTokenFailedLastAttemptPreference(referrerContext);
            boolean shutdownTimeExpirationFlag = isAfterExpiration(referrerContext, System.currentTimeMillis());
            String cachedDeploymentKey = TUConfiguration.getDeploymentKey(referrerContext);
            // A missing key becomes a placeholder, so it never equals the given key and the
            // default check applies.
            cachedDeploymentKey = (cachedDeploymentKey == null) ? "First Insert" : cachedDeploymentKey;

			/*
			 * No check: keys match, not expired and no failed token check
			 */
            if(cachedDeploymentKey.equals(deploymentKey) && !shutdownTimeExpirationFlag && !registrationFailedLastAttemp) {
                shouldCheck = false;
                shouldShutdown = false;

            }
			/*
			 * Check: keys match but expired
			 */
            else if(cachedDeploymentKey.equals(deploymentKey) && shutdownTimeExpirationFlag && !registrationFailedLastAttemp) {
                shouldCheck = true;
                shouldShutdown = false;

            }
			/*
			 * Check: keys match but previous token check failed
			 */
            else if(cachedDeploymentKey.equals(deploymentKey) && !shutdownTimeExpirationFlag && registrationFailedLastAttemp) {
                shouldCheck = true;
                shouldShutdown = false;

            }
			/*
			 * Shut down: keys match, expired, previously failed and the last check is less than 24 hrs old
			 */
            else if (cachedDeploymentKey.equals(deploymentKey) && shutdownTimeExpirationFlag &&
                        registrationFailedLastAttemp && !needsDeploymentKeyRefresh(referrerContext)) {
                // The SDK is stopped here with a passive test. The key is not checked again until
                // 24 hours have passed since the last check.
                shouldCheck = false;

                try {
                    fullStop2(true);

                } catch (TUException e) {
                    TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Performing fullStop() failed: " + e.getMessage(), e);
                }
                shouldShutdown = true;

            }
			/*
			 * Default process is to check the key
			 */
            else {
                shouldCheck = true;
                shouldShutdown = false;
            }
		}

		// Update last 24 hour check based on shouldCheck flag
		if (shouldCheck) {
			// Recording the check time restarts the 24-hour window used by
			// needsDeploymentKeyRefresh.
			InternalPreferences.setDkCheckTime(referrerContext, System.currentTimeMillis());
		}

		Bundle bundle = new Bundle();
		bundle.putBoolean(shouldCheckKey, shouldCheck); // Should run token network request
		bundle.putBoolean(shouldShutdownKey, shouldShutdown); // Shutting down SDK

		return bundle;
	}

	/**
	 * Returns a new connection based on the contents of a connection bundle being passed in.
     *
	 * @param bundle
	 * @return the connection report
	 */
	static ConnectionReport connectionFromBundle(Bundle bundle) {
		// Missing extras read as 0 for numbers and null for strings; the type defaults to rep
		// number 0.
		TUConnectivityState connectionType = TUConnectivityState.fromRepNumber(bundle.getInt(BroadcastConstants.getConnectivityChangedType_Extra(), 0));
		int lanIp = bundle.getInt(BroadcastConstants.getConnectionLanIpExtra());
		String netmask = bundle.getString(BroadcastConstants.getConnectionNetmaskExtra());
		long sequenceCTS = bundle.getLong(BroadcastConstants.getConnectivityChangedTime_Extra(), 0);
		int cellularTech = bundle.getInt(BroadcastConstants.getConnectionCellularTechExtra());
		int cellId = bundle.getInt(BroadcastConstants.getConnectionCellIdExtra());
		String providerName = bundle.getString(BroadcastConstants.getConnectionProviderNameExtra());
		String bssid = bundle.getString(BroadcastConstants.getConnectionBssidExtra());
		long startTime = bundle.getLong(BroadcastConstants.getConnectionStartTimeExtra(), 0);
		long endTime = bundle.getLong(BroadcastConstants.getConnectionEndTimeExtra(), 0);
		int phoneType = bundle.getInt(BroadcastConstants.getConnectionPhoneTypeExtra());
		int dataState = bundle.getInt(BroadcastConstants.getConnectionDataStateExtra());
		int networkType = bundle.getInt(BroadcastConstants.getConnectionNetworkTypeExtra());
		int deviceSignal = bundle.getInt(BroadcastConstants.getConnectionDeviceSignalExtra());
		int ecion = bundle.getInt(BroadcastConstants.getConnectionEcioExtra());
		int lac = bundle.getInt(BroadcastConstants.getConnectionLacExtra());
		int psc = bundle.getInt(BroadcastConstants.getConnectionPscExtra());
		return new ConnectionReport(connectionType, lanIp, netmask, sequenceCTS, cellularTech, cellId, providerName, bssid, startTime, endTime, phoneType, dataState, networkType, deviceSignal, ecion, lac, psc);
	}

	/**
	 * Resumes the SDK upon returning to foreground.
     *
	 * @param referrerContext
	 * @param deploymentKey
	 * @throws TUException
	 */
	static void resumeOnForeground(Context referrerContext, String deploymentKey) throws TUException {

		// Only a return from background resumes. The flag is cleared first, so a repeated call
		// does nothing.
		if(TNAT_SDK_BackgroundCheck.wasInBackground()){
			NatLogger.i(TAG, "resuming SDK on foreground re-entry");
			TNAT_SDK_BackgroundCheck.setWasInBackground(false);
            boolean isInitialized = true;

            try {
                checkInitialization();
            } catch (TUException e) {
                isInitialized = false;
            }

            // A failed initialization check restarts from startSdk with the current active flag.
            if (!isInitialized) {
                startSdk(deploymentKey, SdkState.getApplication(), SdkState.isActive(), true);

            } else {
                Bundle bundle = fetchDeploymentStatus(SdkState.getApplication(), deploymentKey);
                boolean shouldCheckDk = bundle.getBoolean(shouldCheckKey);
                if(shouldCheckDk) {
                    registerCollectionReceiver(referrerContext);
                    // Unlike startSdk, the token check here passes false for collecting in
                    // background.
                    TURegistration.isTokenValidNonBlocking(SdkState.getApplication(), deploymentKey, SdkState.isActive(), false, true);
                } else {
                    boolean shouldShutDownDSC = bundle.getBoolean(shouldShutdownKey);
                    if(shouldShutDownDSC) {
                        stopCollection(false);
                        unInitializeQoS();
                        // Send success/fail broadcast back to the user
                        sendInitializationBroadcast(referrerContext, false, false);
                    }

                    else {
                        // Collection restarts only when the SDK is neither active nor running, and
                        // then as an activation that requests an export.
                        if (!SdkState.isActive()){
                            if(!SdkState.isRunning()) {
                                initializeCollection(SdkState.getContext());
                                startCollectionLifecycle(true);
                            }
                        }
                    }
                }
            }
        }
    }

	// Check expiration of shutdown
	private static boolean isAfterExpiration(Context referrerContext, long currentTime) {
		long expirationTime = deploymentKeyExpirationMs(referrerContext);
		// Strictly after, so at the exact expiration time the key still counts as valid.
		return (currentTime > expirationTime);
	}

	private static boolean needsDeploymentKeyRefresh(Context referrerContext) {
		long dkCheckTimestamp = InternalPreferences.getDkCheckTime(referrerContext);

		// 24 * 60 * 60 * 1000 is 86,400,000 ms and fits in an int. A stored time of 0 means never
		// checked.
		boolean shouldCheckForDkRefresh = (dkCheckTimestamp == 0) || (System.currentTimeMillis() - dkCheckTimestamp
				>= (24 * 60 * 60 * 1000));

		return shouldCheckForDkRefresh;
	}

	static long deploymentKeyExpirationMs(Context referrerContext){
		// 1000L forces long arithmetic; for example, 1,600,000,000 s gives 1,600,000,000,000 ms.
		return TURegistration.getDeploymentKeyExpirationTimeInSeconds(referrerContext) * 1000L;
	}

}
