/*
 * Stand-in for the Google Play services client (the Play services app it talks to is not on this
 * machine). See GoogleApiClient for what the stand-in does.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** No Play services activity is here to resolve an error. */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Always throws. The library's method does nothing when there is no resolution.
        throw new IntentSender.SendIntentException("no resolution");
    }
}
