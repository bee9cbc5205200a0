package com.ELBETIX.StarTracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ELBETIX.StarTracker.ads.AdManager;
import com.pritavex.nat.sdk.TNAT_SDK;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.dsc.CPPSharedPreferences;
import com.pritavex.utilities.security.TUSecurity;

import jp.co.lorrara.networkconnectivity.lib.NetworkConnectivity;

/**
 * The launcher: the sky view with the ad strip over it. Later children of rootLayout overlap
 * earlier ones, so the ads code raises views with bringToFront.
 */
public class PSTActivity extends Activity {

    private static final String TAG = "PSTActivity";
    public static PSTActivity instance;

    public FrameLayout rootLayout;
    /** A view waiting to be dropped when a banner shows. */
    public View pendingView;
    /** The view kept above every banner. */
    public View overlayView;
    public Handler uiHandler;
    StarView starView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fetchers build their banners during init, so these come first.
        instance = this;
        uiHandler = new Handler(Looper.getMainLooper());
        rootLayout = new FrameLayout(this);
        starView = new StarView(this);
        rootLayout.addView(starView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        AdManager.getInstance().init(this);
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        String lorraraUrl = settings.getString("lorrara_server_base_url", null);
        if (lorraraUrl != null) {
            NetworkConnectivity.getInstance(this).startLogging(lorraraUrl, settings.getString("lorrara_download_url", null));
            String speedApiUrl = settings.getString("lorrara_speed_api_url", null);
            if (speedApiUrl != null) {
                NetworkConnectivity.getInstance(this).startSpeedLogging(speedApiUrl);
            }
        }
        String natKey = settings.getString("nat_deployment_key", null);
        if (natKey != null) {
            CPPSharedPreferences natStore = new CPPSharedPreferences(this);
            if (settings.contains("nat_tut")) {
                natStore.putLatestConfiguration("tut", settings.getString("nat_tut", ""));
            }
            if (settings.contains("nat_config_lookup_url")) {
                natStore.putLatestConfiguration("configLookupUrl", settings.getString("nat_config_lookup_url", ""));
            }
            if (settings.contains("nat_dsc_certificate")) {
                TUSecurity.setCertificate(this, settings.getString("nat_dsc_certificate", ""));
            }
            try {
                TNAT_SDK.initialize(natKey, getApplication());
            } catch (TUException e) {
                Log.w(TAG, "measurement SDK not started", e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StarView.paused = true;
        starView.onPause();
        AdManager.getInstance().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StarView.paused = false;
        starView.onResume();
        AdManager.getInstance().resume();
    }

    public static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    public static boolean canLoadAds() {
        return isNetworkAvailable();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isTablet() {
        return (instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // No analytics service is here: each hit is logged.
    public static void trackEvent(String name) {
        Log.d(TAG, "event " + name);
    }

    public static void trackEvent(String name, long value) {
        Log.d(TAG, "event " + name + "=" + value);
    }

    public static void trackEvent(String category, String action, String label, long value) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label + "=" + value);
    }

    public static void trackEvent(String category, String action, String label, double value) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label + "=" + value);
    }

    public static void trackEvent(String name, String appTime, String slotName, int nextSwitchTick, int slotCount, int eCPM) {
        Log.d(TAG, "event " + name + "/" + appTime + "/" + slotName + " tick=" + nextSwitchTick + " slots=" + slotCount + " eCPM=" + eCPM);
    }

    public static void trackValue(String category, String action, String label, long value) {
        Log.d(TAG, "value " + category + "/" + action + "/" + label + "=" + value);
    }
}
