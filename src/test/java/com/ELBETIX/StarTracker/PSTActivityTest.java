/*
 * Robolectric tests that start the app as the launcher would and drive it through sensors,
 * location, configuration changes, pause and resume, rendering and touches. Native-side effects
 * are checked through system properties named PSTjni.<call>, which hold that call's last
 * arguments. @After pauses AdManager and stops the LocalServer when one was started, so neither
 * outlives a test.
 */
package com.ELBETIX.StarTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ELBETIX.StarTracker.ads.AdManager;

import localserver.LocalServer;
import localserver.LorraraEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start as the launcher starts it. launchShowsSkyAndAdStrip is also the README's start
 * command: with the SDKs pointed at the local server, it prints the view tree and saves
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
public class PSTActivityTest {

    private ActivityController<? extends Activity> controller;
    private LocalServer server;

    /** Starts the activity the manifest names for the launcher intent. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // If the manifest names no launcher activity, getLaunchIntentForPackage returns null and
        // the next line throws NullPointerException.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible before returning.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    @After
    public void stopAdThreadsAndServer() {
        // Pausing here stops ad threads even when a test failed before its own pause call.
        AdManager.getInstance().pause();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void launchShowsSkyAndAdStrip() throws Exception {
        server = new LocalServer();
        // commit writes the preferences before launch, so the activity reads the local server URLs
        // on its first start.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("lorrara_server_base_url", server.baseUrl() + LorraraEndpoints.BASE)
                .putString("lorrara_download_url", server.baseUrl() + LorraraEndpoints.DOWNLOAD)
                .putString("nat_deployment_key", "DEPLOYMENT_KEY")
                .putString("nat_tut", "{\"tutDeploymentCheckUrl\":\"" + server.baseUrl() + "/tokenCheck.php\"}")
                .putString("nat_config_lookup_url", server.baseUrl() + "/config/configlookup").commit();
        controller = launch();
        PSTActivity activity = (PSTActivity) controller.get();
        // Runs queued and delayed main-looper tasks for three seconds of simulated time, so posted
        // layout and ad work completes before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The static instance must point at the activity that was just launched.
        assertSame(activity, PSTActivity.instance);
        assertSame(activity.rootLayout, activity.starView.getParent());
        // the backdrop and the screen-off mask of the ad strip
        int strip = 0;
        // The exact-class comparison excludes subclasses of View, so only plain Views with a
        // height equal to RemoteConfig.dp(50) are counted.
        for (int i = 0; i < activity.rootLayout.getChildCount(); i++) {
            View child = activity.rootLayout.getChildAt(i);
            if (child.getClass() == View.class && child.getHeight() == RemoteConfig.dp(50)) {
                strip++;
            }
        }
        assertEquals(2, strip);

        View root = activity.getWindow().getDecorView();
        System.out.println(tree(root, ""));
        // createBitmap throws IllegalArgumentException for a zero width or height, so the decor
        // view must be laid out by now.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // FileOutputStream does not create directories, so target must already exist in the
        // working directory.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Builds an indented outline, two spaces per level, of class name, position in the parent and
     * size. For example, a FrameLayout at 0,0 measuring 1080 by 1920 prints "FrameLayout [0,0
     * 1080x1920]".
     */
    private static String tree(View v, String indent) {
        StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName())
                .append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']').append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(tree(((ViewGroup) v).getChildAt(i), indent + "  "));
            }
        }
        return s.toString();
    }

    @Test
    public void skyFollowsTheDevicesSensorsAndLocation() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added before launch, so the activity finds them when it registers its
        // listeners.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(rotation);
        shadowOf(sensors).addSensor(magnetic);
        // The permission is granted before launch, so location updates are requested during
        // startup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = launch();
        AdManager.getInstance().pause();
        // These three properties record the arguments of the native init calls made while the
        // activity started.
        assertEquals(app.getExternalFilesDir(null) + " " + app.getObbDir(), System.getProperty("PSTjni.init"));
        assertEquals("assets", System.getProperty("PSTjni.AssetManager_init"));
        assertEquals(String.valueOf(app.getResources().getDisplayMetrics().densityDpi), System.getProperty("PSTjni.updateDPI"));

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {0.5f, 0.5f, 0.5f})
                .setTimestamp(7).build());
        // The fourth 0.50 equals sqrt(1 - 3 × 0.25), the scalar part implied by a three-component
        // rotation vector. The timestamp 7 comes last.
        assertEquals("0.50 0.50 0.50 0.50 7", System.getProperty("PSTjni.sensor_rotation_vector"));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {20f, -5f, 40f})
                .setTimestamp(8).build());
        // The sensor type leads, then the three values to two decimals, then the timestamp.
        assertEquals(Sensor.TYPE_MAGNETIC_FIELD + " 20.00 -5.00 40.00 8", System.getProperty("PSTjni.sensor3x"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.6);
        fix.setLongitude(-122.3);
        fix.setAltitude(50);
        fix.setAccuracy(10);
        fix.setTime(1735689600000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Delivers the simulated fix to listeners on the main looper before the property is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Latitude and longitude are written to four decimals, altitude and accuracy as whole
        // numbers, and time in milliseconds.
        assertEquals("47.6000 -122.3000 50 10 1735689600000", System.getProperty("PSTjni.update_location"));
        // Seattle's declination is some 15 degrees east
        double declination = Double.parseDouble(System.getProperty("PSTjni.update_magfix"));
        // A range is asserted because the declination is computed from the fix, not fixed by the
        // test.
        assertTrue(String.valueOf(declination), declination > 13 && declination < 17);

        controller.pause();
        // Clearing the property first means a null result can only come from the event not being
        // delivered.
        System.clearProperty("PSTjni.sensor3x");
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {1f, 2f, 3f}).build());
        // After pause, the sensor listener no longer receives events.
        assertNull(System.getProperty("PSTjni.sensor3x"));
    }

    @Test
    public void aTurnOfThePhoneKeepsTheActivityAndTheAdStrip() throws Exception {
        controller = launch();
        PSTActivity activity = (PSTActivity) controller.get();
        // Child 0 of rootLayout is kept, so the check after rotation shows the same view is still
        // attached.
        View mask = activity.rootLayout.getChildAt(0);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height are swapped. The new height reads the original width from the activity,
        // because the previous line already overwrote landscape.screenWidthDp.
        landscape.screenWidthDp = landscape.screenHeightDp;
        landscape.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(landscape);

        // configurationChange recreates the activity unless it handles these changes itself, so
        // the same instance shows it was kept.
        assertSame(activity, controller.get());
        assertSame(activity, PSTActivity.instance);
        assertSame(activity.rootLayout, mask.getParent());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.getResources().getConfiguration().orientation);
    }

    @Test
    public void pauseAndResumeFollowTheActivity() throws Exception {
        controller = launch();
        AdManager.getInstance().pause();
        controller.pause();
        // StarView.paused is static, so it reflects the last pause or resume, whichever view
        // instance saw it.
        assertTrue(StarView.paused);
        controller.resume();
        assertFalse(StarView.paused);
    }

    @Test
    public void rendererAndTouchesReachTheNativeRenderer() throws Exception {
        controller = launch();
        AdManager.getInstance().pause();
        StarRenderer renderer = new StarRenderer();
        // The GL argument is passed as null, so the renderer must not use it for these calls.
        renderer.onSurfaceChanged(null, 480, 800);
        assertEquals("480x800", System.getProperty("PSTjni.resize"));
        System.clearProperty("PSTjni.render");
        renderer.onDrawFrame(null);
        // An empty string records that render was called without arguments; the clear above
        // separates this call from earlier frames.
        assertEquals("", System.getProperty("PSTjni.render"));

        StarView view = ((PSTActivity) controller.get()).starView;
        long t = SystemClock.uptimeMillis();
        MotionEvent one = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 20f, 0);
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[1].x = 40f;
        // Two pointers: pointer 0 at 0,0 and pointer 1 at 40,0, which gives the expected "0 0 40
        // 0" after the action.
        MotionEvent two = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        assertTrue(view.onTouchEvent(one));
        // A single-pointer event reports its action and coordinates as whole numbers.
        assertEquals(MotionEvent.ACTION_DOWN + " 10 20", System.getProperty("PSTjni.touch1p"));
        assertTrue(view.onTouchEvent(two));
        assertEquals(MotionEvent.ACTION_MOVE + " 0 0 40 0", System.getProperty("PSTjni.touch2p"));
    }
}
