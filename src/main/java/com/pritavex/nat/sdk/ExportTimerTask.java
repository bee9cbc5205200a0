package com.pritavex.nat.sdk;

import java.util.TimerTask;

/**
 * Runs one export using the current pending flags, then clears both flags.
 */
final class ExportTimerTask extends TimerTask {

    @Override
    public final void run() {        
        try {
            AutomatedCollection.exportDb(AutomatedCollection.exportPending, false,
                                          AutomatedCollection.exportNotPending);
            // The flags are cleared only after exportDb returns. If it throws, they stay set and
            // the next run retries with them.
            if (AutomatedCollection.exportNotPending) {
                AutomatedCollection.exportNotPending = false;
            }

            if (AutomatedCollection.exportPending) {
                AutomatedCollection.exportPending = false;
            }
        } catch (Exception e) {
            NatLogger.logError("AutomatedCollection", "Error starting Export Timer", e);
        }
    }
}
