/*
 * Stand-in for the Google Play services client (the Play services app it talks to is not on this
 * machine). See GoogleApiClient for what the stand-in does.
 */
package com.google.android.gms.common.api;

/** A result the stand-in already has: the callback gets it at once. */
public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // The callback runs before this call returns. The library instead delivers it later on the
        // caller's looper.
        callback.onResult(result);
    }
}
