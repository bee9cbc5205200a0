/*
 * Stand-in for the AerServ ad SDK's banner view (no ad network is reachable here). A load shows a
 * plain placeholder and reports AD_LOADED to the config's listener.
 */
package com.aerserv.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AerServBanner extends FrameLayout {

    private AerServConfig config;

    public AerServBanner(Context context) {
        super(context);
    }

    public AerServBanner configure(AerServConfig config) {
        this.config = config;
        return this;
    }

    public void show() {
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("AD " + config.placement);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(0xff1e5aa0);
        placeholder.setGravity(Gravity.CENTER);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (config.listener != null) {
            config.listener.onAerServEvent(AerServEvent.AD_LOADED, new ArrayList<Object>());
        }
    }
}
