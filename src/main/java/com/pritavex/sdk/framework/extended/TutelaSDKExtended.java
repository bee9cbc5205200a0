package com.pritavex.sdk.framework.extended;

import android.content.Context;

import com.pritavex.utilities.security.TUSecurity;

/**
 * Certificate configuration for uploads and DSC message verification.
 */

public class TutelaSDKExtended {

    //////////////
    // Methods //
    ////////////

    /**
     * Configures SDK to upload using a non-tutela certificate
     * @param context      application context
     * @param rawCertResID certificate resource ID
     */
    protected static void uploadUsingCertificate(Context context, int rawCertResID) {
        // This only passes the values to TUSecurity. This class keeps no state, so the setting
        // lives wherever TUSecurity stores it.
        TUSecurity.setNonTutelaUploadCertificate(context, rawCertResID);
    }

    /**
     * Configures SDK to check DSC message using a non-tutela certificate
     * @param context application context
     * @param cert certificate
     */
    protected static void verifyDSCUsingCertificate(Context context, String cert) {
        // This is the same pass-through, for the certificate string used to check DSC messages.
        TUSecurity.setCertificate(context, cert);
    }
}
