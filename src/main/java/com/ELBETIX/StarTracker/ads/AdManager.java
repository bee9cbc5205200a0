/*
 * Keeps one shared list of loaded ad slots, sorted by price with the highest first, and drives
 * which slot is on screen. init adds two filler views to the activity's root layout, then starts
 * one thread per fetcher from FetcherList and one SwitchTimerTask thread. Slots enter the list
 * through addSlot when they load or are reused, and the timer thread takes the top eligible slot
 * and posts it for display. pause and resume gate both the fetchers and the timer through
 * pauseLock, and do nothing until init has set activity and pauseLock. The screen handlers use
 * activity without a check, so they need init first.
 */
package com.ELBETIX.StarTracker.ads;

import android.view.View;
import android.widget.LinearLayout;

import com.ELBETIX.StarTracker.PSTActivity;
import com.ELBETIX.StarTracker.RemoteConfig;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class AdManager {

	private static AdManager instance = new AdManager();
	public boolean firstLoadDone;
	View bottomView;
	AdsSlot currentSlot;
	List<AdsFetcher> fetchers;
	Runnable switchTask;
	View topView;
	long appStartTime;
	boolean paused;
	Object pauseLock;
	boolean stopped;
	/**
	 * Ordered by getPrice descending, so index 0 is the next slot to show. It is changed only by
	 * addSlot and by the timer's synchronized block, both of which hold this object's monitor.
	 */
	LinkedList<AdsSlot> slots;
	int slotCount;
	/**
	 * Price of the slot at the configured check position, or 0 when fewer slots are loaded. Slots
	 * walk their price ladder toward it in adjustToThreshold, and the timer uses it to evict cheap
	 * tail slots.
	 */
	float eCPMThreshold;
	PSTActivity activity;
	boolean screenOff;
	/**
	 * Seconds until the timer thread shows the next slot; the timer decrements it once per pass
	 * and acts at zero or below.
	 */
	int nextSwitchTick;
	long screenUpTime;
	long screenDownTime;
	
	private AdManager() {
		slots = new LinkedList<AdsSlot>();
		slotCount = 0;
		eCPMThreshold = 0.0f;
		firstLoadDone = false;
		appStartTime = -1;
		screenOff = false;
		nextSwitchTick = 6;
	}

	public static AdManager getInstance() {
		return instance;
	}
	
	/**
	 * Recomputes slotCount and eCPMThreshold after each list change. With the check position at 3
	 * and prices [2.0, 1.5, 1.0, 0.8], the threshold becomes 1.0; with only two slots it stays 0,
	 * which adjustToThreshold treats as unset.
	 */
	final void updateStatus() {
		slotCount = slots.size();
		eCPMThreshold = 0.0f;
		int checkNum = PSTActivity.clamp(RemoteConfig.getInt("ads_eCPM_threshold_slot_num_android", 3), 1, 6);
		if (slotCount >= checkNum) {
			AdsSlot thresholdSlot = slots.get(checkNum-1);	//slots[i] >= slots[i+1]
			if (null != thresholdSlot) {
				eCPMThreshold = thresholdSlot.getPrice();
			}
		}
		new StringBuilder("updateStatus, check_last_num=").append(checkNum).append(",eCPM_threshold=").append(eCPMThreshold);
		if (RemoteConfig.getBoolean("GA_log_ECPM_Threshold_android", false)) {
			PSTActivity.trackEvent("AdManager", "eCPM_thresh update", "" + slotCount, eCPMThreshold);
		}
	}

	public final void init(PSTActivity activity) {
		this.activity = activity;

		// Add View to remain same height after switch banner.
		topView = new View(activity);
		topView.setBackgroundColor(0xff15001c);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, RemoteConfig.dp(50));
		activity.rootLayout.addView(topView, 0, llp);

		// black mask when screen off
		bottomView = new View(activity);
		bottomView.setBackgroundColor(0x66000000);
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, RemoteConfig.dp(50));
		activity.rootLayout.addView(bottomView, 0, llp);

		// setup AdsFetcher
		fetchers = new FetcherList(this);

		// start fetcher threads 
		ThreadGroup fetcherThreadGroup = new ThreadGroup("fetcherThreadGroup");
		long stackSize = 2500000L;
		for (AdsFetcher fetcher : fetchers) {
			try {
				new Thread(fetcherThreadGroup, fetcher, fetcher.getClass().getName(), stackSize).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// pause and resume
		pauseLock = new Object();
		stopped = false;
		paused = false;

		// init switcher
		nextSwitchTick = RemoteConfig.getInt("house_ads_show_time_android", 6);
		switchTask = new SwitchTimerTask(this);
		try {
			new Thread(switchTask).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		appStartTime = System.currentTimeMillis();
		screenUpTime = appStartTime;
		
		String netType = "No Network";
		if (PSTActivity.isNetworkAvailable()) {
			netType = PSTActivity.isWifi()?"WiFi":"3G";
		}
		PSTActivity.trackEvent("AdManager_init");
		PSTActivity.trackValue("AdManager", "init", netType, 1L);
	}

	/**
	 * Inserts the slot before the first entry with a strictly lower price, so equal prices keep
	 * their arrival order. Adding 1.5 to [2.0, 1.0] gives [2.0, 1.5, 1.0]; adding 1.0 instead
	 * gives [2.0, 1.0, 1.0(new)]. It is synchronized because the timer thread removes slots under
	 * the same monitor.
	 */
	public final synchronized void addSlot(AdsSlot newSlot) {
		if (0 == slots.size()) {
			if (!firstLoadDone) {
				firstLoadDone = true;
				long dt = System.currentTimeMillis() - appStartTime;
				new StringBuilder("switch: first load from: ").append(newSlot).append(", dt:").append(dt);
				if (dt < 600000) {
					PSTActivity.trackEvent("AdManager", "first load time", 
							newSlot.slotName + (PSTActivity.isWifi()?" WiFi":" 3G"), dt);
					PSTActivity.trackEvent("AdManager", "first load price", newSlot.slotName, newSlot.getPrice());
				}
			}
			slots.addFirst(newSlot);
			updateStatus();
			return;
		}

		AdsSlot slot = null;
	    for (ListIterator<AdsSlot> it=slots.listIterator(); it.hasNext(); ) {
			slot = it.next();
			if (slot == null) {
				continue;
			}
			if (newSlot.getPrice() > slot.getPrice()) {
				// previous() steps back over the cheaper slot, so add places the new slot in front
				// of it.
				it.previous();
				it.add(newSlot);
				updateStatus();
				return;
	        }
	    }
	    slots.addLast(newSlot);
	    updateStatus();
		return;
	}

	public final void forceSwitch() {
		nextSwitchTick = 0;
	}

	/**
	 * A repeated pause returns early; once paused is true, the timer thread blocks on pauseLock
	 * before its next tick.
	 */
	public final void pause() {
	    if (activity == null || pauseLock == null || paused) {
	    	return;
	    }
	    synchronized (pauseLock) {
	    	paused = true;
		    if (fetchers != null) {
				for (AdsFetcher fetcher : fetchers) {
					if (fetcher != null) {
						fetcher.pause();
					}
				}
		    }
	    }
	}

	/**
	 * Both screen timestamps are reset even when not paused, so the next screen-on interval is
	 * measured from here.
	 */
	public final void resume() {
		screenDownTime = System.currentTimeMillis();
		screenUpTime = screenDownTime;
	    if (activity == null || pauseLock == null || !paused) {
	    	return;
	    }
	    synchronized (pauseLock) {
		    if (fetchers != null) {
				for (AdsFetcher fetcher : fetchers) {
					if (fetcher != null) {
						fetcher.resume();
					}
				}
				paused = false;
				pauseLock.notifyAll();
		    } 
	    }
	}

	/**
	 * Records how long the screen was on, skipping intervals of 295000 ms or more, then lets
	 * ScreenDownTask raise the dimming mask on the UI thread.
	 */
	public final void onScreenDown() {
		screenOff = true;
		screenDownTime = System.currentTimeMillis();
		long dt = screenDownTime - screenUpTime;
		long maxSleepTime = 295000;
		if (dt < maxSleepTime) {
			PSTActivity.trackEvent("screen down time", PSTActivity.isWifi()?"WiFi":"3G", String.valueOf(dt), dt);
		}
	    activity.runOnUiThread(new ScreenDownTask(this));
	}

	public final void onScreenUp() {
		screenOff = false;
		screenUpTime = System.currentTimeMillis();
		long dt = screenUpTime - screenDownTime;
		long maxSleepTime = 295000;
		if (dt < maxSleepTime) {
			PSTActivity.trackEvent("screen up time", PSTActivity.isWifi()?"WiFi":"3G", String.valueOf(dt), dt);
		}
	    activity.runOnUiThread(new ScreenUpTask(this));
	}

}
