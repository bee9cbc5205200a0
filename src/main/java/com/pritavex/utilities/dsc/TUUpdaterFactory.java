/*
 * Builds a new TUUpdaterImpl on the application context at every call, with nothing cached.
 */
package com.pritavex.utilities.dsc;

import android.content.Context;

public final class TUUpdaterFactory {

    private TUUpdaterFactory() {
    }

    public static TUUpdater getATuUpdater(Context context) {
        return new TUUpdaterImpl(context.getApplicationContext());
    }
}
