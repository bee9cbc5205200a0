/*
 * Runs the sky view and feeds it device data. onCreate publishes the activity through instance and
 * builds a FrameLayout holding StarView. It then starts the native library and the ad manager, and
 * starts connectivity logging and the measurement SDK when their keys are stored in the "settings"
 * preferences. onResume registers the sensor and location listeners and onPause removes them, so
 * readings arrive only while the activity is in front. Each reading goes to PSTJNILib. The static
 * helpers reach the system through instance, so onCreate must have run before they are called.
 */
package com.ELBETIX.StarTracker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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

import java.io.File;

import jp.co.lorrara.networkconnectivity.lib.NetworkConnectivity;

/**
 * The launcher: the sky view with the ad strip over it. Later children of rootLayout overlap
 * earlier ones, so the ads code raises views with bringToFront.
 */
public class PSTActivity extends Activity implements SensorEventListener, LocationListener {

    private static final String TAG = "PSTActivity";
    /**
     * Set in onCreate; the static helpers below reach the activity's services and resources
     * through it.
     */
    public static PSTActivity instance;

    public FrameLayout rootLayout;
    /** A view waiting to be dropped when a banner shows. */
    public View pendingView;
    /** The view kept above every banner. */
    public View overlayView;
    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread.
     */
    public Handler uiHandler;
    StarView starView;
    /** True while the accelerometer finds the screen facing the ground. */
    boolean screenDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fetchers build their banners during init, so these come first.
        instance = this;
        uiHandler = new Handler(Looper.getMainLooper());
        rootLayout = new FrameLayout(this);
        starView = new StarView(this);
        // StarView is the first child, so views added later, such as banners, draw over it.
        rootLayout.addView(starView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        // Every Throwable from the native setup is caught and ignored, so the ads and other
        // services still start if that setup fails.
        try {
            // Either folder is null while shared storage is not available.
            File external = getExternalFilesDir(null), obb = getObbDir();
            PSTJNILib.init(external == null ? null : external.getPath(), obb == null ? null : obb.getPath());
            PSTJNILib.AssetManager_init(getAssets());
            PSTJNILib.updateDPI(getResources().getDisplayMetrics().densityDpi);
        } catch (Throwable t) {
        }
        AdManager.getInstance().init(this);
        // Each optional service below starts only when its key is present in this private
        // preferences file; when the key is absent, the service stays off.
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        String lorraraUrl = settings.getString("lorrara_server_base_url", null);
        if (lorraraUrl != null) {
            // The download URL is null when only the base URL is stored.
            NetworkConnectivity.getInstance(this).startLogging(lorraraUrl, settings.getString("lorrara_download_url", null));
            String speedApiUrl = settings.getString("lorrara_speed_api_url", null);
            if (speedApiUrl != null) {
                // Speed logging starts only together with logging, never on its own.
                NetworkConnectivity.getInstance(this).startSpeedLogging(speedApiUrl);
            }
        }
        String natKey = settings.getString("nat_deployment_key", null);
        if (natKey != null) {
            // Each value is copied only when its key exists, and all copies are made before
            // initialize runs.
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
                // A rejected key is logged as a warning, and the app carries on without the SDK.
                Log.w(TAG, "measurement SDK not started", e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // paused is static, so it is shared by every StarView.
        StarView.paused = true;
        starView.onPause();
        // Listeners are removed on every pause, so sensors and location providers stop sending
        // readings while the activity is in the background; onResume registers them again.
        AdManager.getInstance().pause();
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StarView.paused = false;
        starView.onResume();
        AdManager.getInstance().resume();
        // Each sensor type is registered only if the device has one; a missing gyroscope, for
        // example, is skipped.
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE}) {
            Sensor sensor = sensors.getDefaultSensor(type);
            if (sensor != null) {
                sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
        LocationManager locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Without fine location permission no updates are requested, so this class passes no
        // location to the native code.
        if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locations.getAllProviders().contains(provider)) {
                    // Asks for updates at most every 1000 ms with no minimum distance, so both
                    // providers can feed onLocationChanged.
                    locations.requestLocationUpdates(provider, 1000, 0, this);
                }
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        try {
            if (type == Sensor.TYPE_ROTATION_VECTOR) {
                // w, x, y, z: the w part is worked out where the device gives only three values.
                float[] q = new float[4];
                SensorManager.getQuaternionFromVector(q, event.values);
                // The quaternion is reordered from w, x, y, z to x, y, z, w for the native call.
                PSTJNILib.sensor_rotation_vector(q[1], q[2], q[3], q[0], event.timestamp);
            } else {
                // Accelerometer, magnetic field and gyroscope readings each pass their three axis
                // values along with the sensor type.
                PSTJNILib.sensor3x(type, event.values[0], event.values[1], event.values[2], event.timestamp);
            }
        } catch (Throwable t) {
        }
        // Gravity reads below 0 on z when the screen faces the ground.
        if (type == Sensor.TYPE_ACCELEROMETER && (event.values[2] < 0) != screenDown) {
            // The flag flips only when the sign changes, so AdManager hears about each turn once
            // rather than on every reading.
            screenDown = !screenDown;
            if (screenDown) {
                AdManager.getInstance().onScreenDown();
            } else {
                AdManager.getInstance().onScreenUp();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // Altitude is narrowed to float; the time is the fix's UTC time in milliseconds.
            PSTJNILib.update_location(location.getLatitude(), location.getLongitude(), (float) location.getAltitude(),
                    location.getAccuracy(), location.getTime());
            // The magnetic declination at each fix, in degrees east of true north, is computed and
            // handed over after the location.
            PSTJNILib.update_magfix(new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                    (float) location.getAltitude(), location.getTime()).getDeclination());
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public static int clamp(int v, int min, int max) {
        // For example, clamp(15, 0, 10) gives 10 and clamp(-3, 0, 10) gives 0.
        return Math.max(min, Math.min(max, v));
    }

    public static boolean canLoadAds() {
        // Ads are allowed whenever a connected network exists; there is no other condition.
        return isNetworkAvailable();
    }

    private static NetworkInfo activeNetwork() {
        // Reads instance, so calling this before onCreate throws a NullPointerException.
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        // A network that is known but not connected counts as unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // Only the type is checked, so Wi-Fi is reported even while it is not yet connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isTablet() {
        // The size constants are ordered, so large and extra-large screen layouts both count as
        // tablets.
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
