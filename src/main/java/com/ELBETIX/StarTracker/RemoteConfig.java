/*
 * Holds fixed answers for remote settings plus small view helpers: the helpers convert dp to
 * pixels, detach a view from its parent, and reapply a view's layout params.
 */
package com.ELBETIX.StarTracker;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

/**
 * Remote settings and small view helpers. No remote-config service is here, so every getter
 * answers the caller's default.
 */
public final class RemoteConfig {

    public static int getInt(String key, int def) {
        return def;
    }

    public static float getFloat(String key, float def) {
        return def;
    }

    public static boolean getBoolean(String key, boolean def) {
        return def;
    }

    /** Density-independent pixels to pixels. */
    public static int dp(int dp) {
        // Uses the system display density, so 10 dp at density 2.0 gives 20 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void removeView(View v) {
        // A view with no parent, or whose parent is not a ViewGroup, is left as it is.
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    /** Applies a changed layout height. */
    public static void fitView(View v) {
        // Setting the same params again makes the view request a new layout pass.
        v.setLayoutParams(v.getLayoutParams());
    }
}
