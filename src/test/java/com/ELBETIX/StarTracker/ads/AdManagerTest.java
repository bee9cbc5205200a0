/*
 * Exercises the ad manager singleton inside Robolectric through the launched PSTActivity. The
 * tests wait for a banner slot to be shown, flip the top view with accelerometer events, pause and
 * resume the ads with the activity lifecycle, and check that slots are ordered by price.
 * AdManager.getInstance() is shared by every test, so the @After step always pauses it, and the
 * slot test clears its list before and after. Waits poll wall-clock time with short sleeps while
 * idling the main looper, so posted UI work runs while the ad threads advance.
 */
package com.ELBETIX.StarTracker.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.ELBETIX.StarTracker.PSTActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * One instance for every test method, so whatever one test leaves in it is seen by the next.
     */
    private final AdManager manager = AdManager.getInstance();

    @After
    public void stopAdThreads() {
        // Stops the ad threads so that they do not keep running into the next test.
        manager.pause();
    }

    /** Runs the app until the AerServ fetcher's banner has loaded and been put on screen. */
    private AerServSlot shownBanner(PSTActivity activity) throws InterruptedException {
        // Polls for up to 20 real seconds. Each pass runs pending main-looper work, then sleeps 10
        // ms so the background ad threads can progress. It returns only once the current slot is
        // an AerServSlot in ADS_SHOW whose view hangs directly under rootLayout.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AdsSlot slot = manager.currentSlot;
            if (slot instanceof AerServSlot && slot.state == AdState.ADS_SHOW && slot.view.getParent() == activity.rootLayout) {
                return (AerServSlot) slot;
            }
            Thread.sleep(10);
        }
        fail("no AerServ banner was shown");
        // fail always throws, so this line only completes the method's return path.
        return null;
    }

    private static PSTActivity launch() {
        return Robolectric.buildActivity(PSTActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    private static View topChild(PSTActivity activity) {
        // The last child is drawn above its siblings, so the tests use it to tell which view is
        // visible on top.
        return activity.rootLayout.getChildAt(activity.rootLayout.getChildCount() - 1);
    }

    @Test
    public void aLoadedBannerIsPutOnScreen() throws InterruptedException {
        PSTActivity activity = launch();
        AerServSlot slot = shownBanner(activity);
        // loaded at the top of the price ladder, shown above everything else
        assertEquals(3.0f, slot.getPrice(), 0f);
        assertSame(slot.view, topChild(activity));
    }

    @Test
    public void faceDownRaisesTheMaskAndFaceUpTheBanner() throws InterruptedException {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before launch, so it is present when the activity is set up.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        PSTActivity activity = launch();
        shownBanner(activity);
        // With the ad threads paused, only the sensor events below can change which view is on
        // top.
        manager.pause();
        // A z reading of -9.8 with x and y at zero is the face-down case; it must bring bottomView
        // to the top.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, -9.8f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(manager.bottomView, topChild(activity));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.8f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(manager.currentSlot.view, topChild(activity));
    }

    /** True once the switch timer's tick stands still for 200 ms; false if it runs on. */
    private boolean ticksStandStill() throws InterruptedException {
        // Samples nextSwitchTick, waits 200 ms and compares again, for up to 10 seconds; the first
        // unchanged window returns true.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            int tick = manager.nextSwitchTick;
            Thread.sleep(200);
            if (manager.nextSwitchTick == tick) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theActivitysPauseAndResumeStopAndRestartTheAds() throws InterruptedException {
        ActivityController<PSTActivity> controller = Robolectric.buildActivity(PSTActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        controller.pause();
        assertTrue(manager.paused);
        assertTrue(ticksStandStill());
        controller.resume();
        assertFalse(manager.paused);
        int tick = manager.nextSwitchTick;
        // After resume, checks every 20 ms for up to 10 seconds until the tick moves; the assert
        // below fails if it never does.
        for (long end = System.currentTimeMillis() + 10000; manager.nextSwitchTick == tick && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertNotEquals(tick, manager.nextSwitchTick);
    }

    @Test
    public void slotsAreKeptByFallingPriceAndSetTheThreshold() {
        manager.slots.clear();
        AdsSlot[] added = new AdsSlot[4];
        // Added in the order 1, 3, 2, 2, the expected list is 3.0, then the first 2.0, then the
        // second 2.0, then 1.0.
        float[] prices = { 1.0f, 3.0f, 2.0f, 2.0f };
        for (int i = 0; i < prices.length; i++) {
            // A null view is enough here, since only the price and the list order are read.
            added[i] = new AdsSlot(null);
            added[i].price = prices[i];
            manager.addSlot(added[i]);
        }
        // an equal price goes after the slot already there
        assertEquals(Arrays.asList(added[1], added[2], added[3], added[0]), manager.slots);
        // the third-best price is the threshold
        assertEquals(2.0f, manager.eCPMThreshold, 0f);
        // Clears again so these view-less slots do not reach later tests through the shared
        // singleton.
        manager.slots.clear();
    }
}
