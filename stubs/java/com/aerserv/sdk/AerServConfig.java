/*
 * Stand-in for the AerServ ad SDK's request config: a placement and the listener its events go to.
 */
package com.aerserv.sdk;

import android.content.Context;

public class AerServConfig {

    final String placement;
    AerServEventListener listener;

    public AerServConfig(Context context, String placement) {
        this.placement = placement;
    }

    public AerServConfig setEventListener(AerServEventListener listener) {
        this.listener = listener;
        return this;
    }
}
