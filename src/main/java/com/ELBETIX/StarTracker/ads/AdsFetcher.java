package com.ELBETIX.StarTracker.ads;

import android.os.SystemClock;

import com.ELBETIX.StarTracker.PSTActivity;

/**
 * Polls the active and standby slots once per tick until stopped or until no active slot remains.
 */
class AdsFetcher implements Runnable {
    /**
     * Created by reset; run locks on it, so reset must come first, and pause and resume do nothing
     * before it.
     */
    private Object lock;
    protected String adUnitId = "";
    AdsSlot activeSlot;
    AdsSlot standbySlot;

    private void swapSlots()
    {
        AdsSlot tmp;
        new StringBuilder().append("swap and load next slot:").append(standbySlot);
        // The former active slot becomes the standby and keeps its state.
        tmp = activeSlot; activeSlot = standbySlot; standbySlot = tmp;
    }

    public AdsFetcher reset() {
        lock = new Object();
        stopped = false;
        paused = false;
        return this;
    }

    public final void pause(){
        // Takes effect at the wait check near the end of the tick; the current tick still
        // finishes.
        if (lock!=null) if (!paused) synchronized (lock) {
            paused = true;
        }
    }
    public final void resume(){
        if (lock!=null) if (paused) synchronized (lock) {
            // Slots are reset before the loop wakes, so it resumes with fresh slot state.
            if(activeSlot!= null) activeSlot.reset();
            if(standbySlot!= null) standbySlot.reset();
            paused = false;
            lock.notifyAll();
        }
    }
    private boolean paused;
    private boolean stopped;

    @Override
    public void run() {
        while (!stopped && activeSlot != null) {
            new StringBuilder().append("AdsFetcher check:state[").append(activeSlot).append("]=")
                    .append(activeSlot.state).append(",next_load_tick=").append(activeSlot.waitTicks);
            switch (activeSlot.state) {
                case NO_ADS:
                    if (activeSlot.waitTicks <= 0) {
                        if (PSTActivity.canLoadAds()) {
                            activeSlot.startLoad();
                            break;
                        }
                        // Cannot load now, so it retries after 30 ticks.
                        activeSlot.waitTicks = 30;
                    }
                    break;
                case ADS_LOADING:
                    // A load still running when waitTicks runs out is started again.
                    if (activeSlot.waitTicks <= 0)
                        activeSlot.startLoad();
                    break;
                case ADS_SHOW:
                case ADS_LOADED:
                    // The age is in milliseconds, so maxTicks is compared as milliseconds here; it
                    // swaps only when the standby slot is idle.
                    if ((System.currentTimeMillis() - activeSlot.loadedTime > activeSlot.maxTicks) && (standbySlot != null) && (standbySlot.state == AdState.NO_ADS)) {
                        swapSlots();
                        activeSlot.startLoad();
                    }
                    break;
                case ADS_REUSE:
                    // Once the wait expires the ad is reused; before that, an idle standby slot
                    // takes over and loads.
                    if(activeSlot.waitTicks<=0)
                        activeSlot.onReuse();
                    else {
                        if ((standbySlot != null) && (standbySlot.state == AdState.NO_ADS)) {
                            swapSlots();
                            activeSlot.startLoad();
                        }
                    }
                    break;
                default:
                    break;
            }
            // A reusing standby slot counts down on its own; the active slot's count drops at the
            // end of the tick.
            if ((standbySlot != null) && standbySlot.state == AdState.ADS_REUSE){
                if(standbySlot.waitTicks<=0)
                    standbySlot.onReuse();
                standbySlot.waitTicks--;
            }
            synchronized (lock) {
                // Loops so a wakeup counts only after resume clears paused; interrupts are
                // ignored.
                while (paused) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            // Counts down every tick in every state and can go negative; the checks above use <=
            // 0.
            activeSlot.waitTicks--;
            // One tick is one second of sleep plus the work done in the loop.
            SystemClock.sleep(1000); //1 tick = 1 second
        }
    }


}
