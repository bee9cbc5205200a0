/*
 * Reacts to the deployment-key check broadcast by reading a DeploymentSettings object from the
 * intent extras. If the object is missing, the initializing SDK id is reset. A non-pending check
 * that fetchDeploymentStatus marks for checking is queued in BatchManager until the batch limit is
 * reached, and after that the batch is reset. The settings then set the SDK's active state and
 * choose whether collection starts, or stops and uninitializes QoS, or is initialized with dynamic
 * configuration. Each choice sends an initialization broadcast. Exceptions are logged through
 * TULog.
 */
package com.pritavex.nat.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pritavex.utilities.BroadcastConstants;
import com.pritavex.utilities.DeploymentSettings;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.dsc.UpdateManagerFactory;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

final class DkCheckReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // ctx is the application context used for the initialization broadcasts and
        // initializeCollection.
        final Context ctx = context.getApplicationContext();
        // The stopped flag is cleared first, so even a broadcast without settings leaves the SDK
        // marked not stopped.
        AutomatedCollection.setSdkStopped(false);

        // The context is set only when no application is held yet.
        if (SdkState.getApplication() == null) {
            SdkState.setContext(context.getApplicationContext());
        }

        try {

            final Bundle bundle = intent.getExtras();

            // If getExtras returns null, this line throws and the catch below logs it.
            final DeploymentSettings temporaryHolder = (DeploymentSettings) bundle.getSerializable(BroadcastConstants.getSettingsExtra());

            if (temporaryHolder == null) {
                TUConfiguration.setInitializingSDKId(SdkState.getApplication(), -1);
            } else {

                if (!temporaryHolder.getPending()
                    && AutomatedCollection.fetchDeploymentStatus(SdkState.getApplication(),
                                                                 temporaryHolder.getDeploymentKey()).getBoolean(AutomatedCollection.shouldCheckKey)) {
                    
                    // Example: with four batch limits, counts 0 to 3 queue the settings and
                    // return. At count 4 the batch is reset and processing goes on.
                    if (BatchManager.getBatchCount(temporaryHolder.getApplication()
                                                                  .getApplicationContext()) < 
                        BatchManager.getBatchLimits().length) {
                        
                        BatchManager.queueConfiguration(temporaryHolder);
                        // Returning here skips unregistering the collection receiver and updating
                        // the active state.
                        return;
                    } else {
                        BatchManager.resetBatch(temporaryHolder.getApplication()
                            .getApplicationContext());
                        TUConfiguration.setInitializingSDKId(SdkState.getApplication(), -1);
                    }
                }

                AutomatedCollection.unregisterCollectionReceiver();

                SdkState.setActive(temporaryHolder.isEnabled());

                // Neither logging nor isInitializedFlag set leads here. The else-if covers every
                // other case.
                if (!temporaryHolder.isLoggingEnabled()
                    && !AutomatedCollection.isInitializedFlag) {

                    if (temporaryHolder.getPending()) {
                        // Collection starts only when SdkState reports inactive after setActive
                        // above.
                        if (!SdkState.isActive()) {
                            AutomatedCollection.initializeCollection(SdkState.getApplication());
                            AutomatedCollection.startCollectionLifecycle(true);
                        }
                    } else {
                        // Setting the flag sends the next broadcast into the else-if branch.
                        AutomatedCollection.isInitializedFlag = true;
                        AutomatedCollection.stopCollection(false);
                        AutomatedCollection.unInitializeQoS();
                        AutomatedCollection.sendInitializationBroadcast(ctx,
                                                    temporaryHolder.getPending(), false);
                    }
                } else if (temporaryHolder.isLoggingEnabled()
                           || AutomatedCollection.isInitializedFlag) {

                    if (temporaryHolder.getPending()) {
                        // Clearing the flag lets a later broadcast without logging enabled take
                        // the first branch again.
                        AutomatedCollection.isInitializedFlag = false;
                        SdkState.setUpdateManager(UpdateManagerFactory.getAnUpdateManager(SdkState.getContext()));
                        AutomatedCollection.initializeCollection(ctx);

                        if (SdkState.getConfiguration().dynamicConfigurationEnabled) {
                            AutomatedCollection.registerConfigReceiver();

                            if (AutomatedCollection.isRefreshWindowExpired()) {
                                // The result of resetting the configuration becomes the stopped
                                // flag, which the broadcast below carries.
                                AutomatedCollection.setSdkStopped(ConfigurationContainer.setConfiguration(
                                    SdkState.getContext(), true, true,
                                    false));
                            }
                        }
                        AutomatedCollection.sendInitializationBroadcast(ctx,
                            temporaryHolder.getPending(), AutomatedCollection.sdkStopped);

                        final long currentTime = System.currentTimeMillis();

                        // A stored value of 0 means the time is unset. Such a time is seeded with
                        // now, and existing times are kept.
                        if (InternalPreferences.getLastExportTime(SdkState.getContext()) == 0) {
                            InternalPreferences.setLastExportTime(SdkState.getContext(),
                                                                  currentTime);
                        }

                        if (InternalPreferences.getLastExportAttemptTime(SdkState.getContext()) == 0) {
                            InternalPreferences.setLastExportAttempt(SdkState.getContext(),
                                                                     currentTime);
                        }
                    } else {
                        AutomatedCollection.isInitializedFlag = true;
                        AutomatedCollection.stopCollection(false);
                        AutomatedCollection.unInitializeQoS();

                        AutomatedCollection.sendInitializationBroadcast(ctx,
                                                    temporaryHolder.getPending(), false);
                    }

                    // The background check starts after both the pending and non-pending cases of
                    // this branch, but not from the first branch.
                    TNAT_SDK_BackgroundCheck.start(temporaryHolder.getApplication(), SdkState.getBackgroundCheck());
                }
            }
        } catch (final Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.ERROR.high, "AutomatedCollection",
                               "Exception in DKcheck receiver. " + e.getMessage(), e);

        }
    }
}
