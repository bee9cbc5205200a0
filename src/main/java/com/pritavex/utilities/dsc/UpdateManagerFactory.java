/*
 * Returns a fresh UpdateManager on every call, so stopping automatic refresh needs the same
 * instance that started it.
 */
package com.pritavex.utilities.dsc;

import android.content.Context;

public final class UpdateManagerFactory {

    private UpdateManagerFactory() {
    }

    public static UpdateManager getAnUpdateManager(Context context) {
        return new UpdateManager(context);
    }
}
