/*
 * Lazily creates one shared PhsStateInfo. getInstance is synchronized, so concurrent first calls
 * still create only one instance. The Context argument is not used.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.content.Context;

/**
 * The PHS state holder, one per process. Every SignalStrengthResolver announces itself with
 * BROADCAST_ACTION; no receiver in the library listens for it.
 */
public final class PhsStateInfo {

    public static final String BROADCAST_ACTION = "jp.co.lorrara.networkconnectivity.PHS_STATE";

    /**
     * Null until the first getInstance call; it is never reset afterwards.
     */
    private static PhsStateInfo instance = null;

    public static synchronized PhsStateInfo getInstance(Context context) {
        if (instance == null) {
            instance = new PhsStateInfo();
        }
        return instance;
    }
}
