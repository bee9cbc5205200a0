package com.pritavex.qos.sdk;

import android.content.Context;

/**
 * Holds the initialization method of the QoS testing SDK.
 * <p/>
 * No other QoS methods should be called before initialization.
 */
class QosSdkInitializer {

    /**
     * Initializes the QoS SDK.
     * <p/>
     * All methods contained in the QoS SDK should not be called before
     * initialization.
     */
    protected static void initialize(Context context) {
        SdkConfig.setContext(context);
        SdkConfig.setInitialized(true);
    }

    /**
     * Convenience method to check if the SDK has been initialized.
     * True if initialized, false otherwise.
     */
    protected static boolean isInitialized() {
        return SdkConfig.isInitialized();
    }

    public static void unInitializeSDK() {
        SdkConfig.setInitialized(false);
    }
}
