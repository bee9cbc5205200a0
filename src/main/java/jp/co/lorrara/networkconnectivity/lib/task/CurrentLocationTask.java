package jp.co.lorrara.networkconnectivity.lib.task;

import android.content.Context;
import android.location.Location;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.lorrara.networkconnectivity.lib.util.AlarmTaskHolder;
import jp.co.lorrara.networkconnectivity.lib.util.CommonUtils;
import jp.co.lorrara.networkconnectivity.lib.util.LocationCallback;
import jp.co.lorrara.networkconnectivity.lib.util.LocationResolver;
import jp.co.lorrara.networkconnectivity.lib.util.FusedLocationResolver;

/**
 * Waits on the calling thread for a position and hands it to the listener on that thread. Fixes
 * are delivered on the main looper, so the caller must not be the main thread.
 */
public final class CurrentLocationTask {

    public interface Listener {
        void onLocationUpdated(AlarmTaskHolder holder);

        void onLocationTimeout();
    }

    Context context;
    Listener listener;
    private LocationResolver resolver;
    private FusedLocationResolver fusedResolver;

    public CurrentLocationTask(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Looks for a recent accurate platform fix (LocationResolver.getBestLastLocation) once a second
     * for up to 5 seconds while the best provider is asked for updates.
     */
    public final boolean waitForBestLocation() {
        resolver = new LocationResolver(context);
        resolver.priority = 1;
        resolver.startLocationUpdates();
        for (int i = 0; i < 5; i++) {
            Location location = resolver.getBestLastLocation();
            if (location != null) {
                listener.onLocationUpdated(new AlarmTaskHolder(location, false));
                return true;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Starts FusedLocationResolver (mode 1 for high precision, else 3) and waits for its first fix for
     * up to tries times seconds.
     */
    public final boolean waitForLocation(int tries, int seconds) {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<AlarmTaskHolder> fix = new AtomicReference<>();
        fusedResolver = new FusedLocationResolver(context);
        fusedResolver.callback = new LocationCallback() {
            @Override
            public void onLocation(AlarmTaskHolder holder) {
                fix.compareAndSet(null, holder);
                latch.countDown();
            }
        };
        fusedResolver.start(CommonUtils.isHighPrecisionLogEnabled(context) ? 1 : 3);
        try {
            for (int i = 0; i < tries && fix.get() == null; i++) {
                latch.await(seconds, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // the fix, if any, is still used
        }
        if (fix.get() == null) {
            return false;
        }
        listener.onLocationUpdated(fix.get());
        return true;
    }

    public final void reset() {
        if (fusedResolver != null) {
            fusedResolver.stopUpdates();
        }
        if (resolver != null && resolver.listener != null) {
            resolver.locationManager.removeUpdates(resolver.listener);
        }
    }
}
