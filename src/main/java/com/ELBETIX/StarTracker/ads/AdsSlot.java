/*
 * Base state machine for one ad placement. startLoad marks it ADS_LOADING, and onLoaded moves it
 * to ADS_LOADED and hands it to AdManager.addSlot. ShowSlotTask then marks it ADS_SHOW, and on
 * switch-off it becomes ADS_REUSE or NO_ADS; onReuse puts a reusable slot back in the list.
 * onLoaded, onLoadFailed and onClicked return early unless the slot is in the state they expect,
 * so late or repeated callbacks are ignored. Subclasses supply the view, the price ladder through
 * priceAt and the display cap through getWaitTime.
 */
package com.ELBETIX.StarTracker.ads;

import android.view.View;

import com.ELBETIX.StarTracker.PSTActivity;
import com.ELBETIX.StarTracker.RemoteConfig;

class AdsSlot {

	public static final int WAIT_TIME_60 = 60; //60s
	public AdsFetcher fetcher;

	public AdState state = AdState.NO_ADS;
	public long requestTime;
	protected float price;
	private long firstRequestTime = 0;
	protected int requestCount = 0;
	public long loadedTime;
	public long shownTime;
	protected boolean onWifi;
	public View view;
	public String slotName;
	public int waitTicks;
	int defaultTicks = 10 * 1000;
	public int maxTicks = defaultTicks;
	protected boolean reusable = false;
	public int reuseCount = 0;
	/**
	 * Multiplier applied by getPrice; toString shows the raw price without it.
	 */
	protected float priceRatio = 1.0f;
	int eCPMIndex = 0;

	AdsSlot(AdsFetcher adsFetcher) {
		super();
		fetcher = adsFetcher;
	}

	protected float priceAt(int index) {
		return 0;
	}

	public final void onLoadFailed(String str, String msg) {
		if (state != AdState.ADS_LOADING) {
			return;
		}
		state = AdState.NO_ADS;
		waitTicks = 2; //2s
		long currentTime = System.currentTimeMillis();
		long dt = currentTime - requestTime;
		new StringBuilder().append(this).append(" onSlotFailToLoad(err=").append(str).append("),msd=").append(msg).append(", dt=").append(dt);
		if (requestTime > 0 && dt < 250000) {
			PSTActivity.trackEvent(slotName + "_Banner_FailTime", dt);
			if (RemoteConfig.getBoolean("GA_log_FailToLoad_android", true)) {
				PSTActivity.trackEvent(slotName, "onAdFailLoaded_" + str, msg, dt);
			}
		}
	}

	/**
	 * Does nothing until a subclass sets view. firstRequestTime and requestCount span all attempts
	 * until a success: attempts at 0 s and 5 s that load at 8 s report a load time of 3 s, a total
	 * time of 8 s and a count of 2.
	 */
	public void startLoad() {
		if (null != view) {
			requestTime = System.currentTimeMillis();
			state = AdState.ADS_LOADING;
			waitTicks = WAIT_TIME_60;
			if (firstRequestTime == 0) {
				firstRequestTime = requestTime;
			}
			requestCount += 1;
		}
	}

	public AdsSlot init() {
		new StringBuilder().append(this).append(" start init()");

		onWifi = PSTActivity.isWifi();

		return this;
	}

	public boolean canShowOnScreenUp() {
		return true;
	}

	public final float getPrice() {
		return price * priceRatio;
	}

	public int getWaitTime() {
		return 15;
	}

	public final void onLoaded() {
		if (state != AdState.ADS_LOADING) {
			return;
		}
		state = AdState.ADS_LOADED;
		reuseCount = 0;
		if (reusable) {
			// With the default threshold and step (1.45 and 1.449), a price of 4.4 gives (4.4 -
			// 1.45) / 1.449 = 2.03, so 3 reuses, clamped to the configured maximum (default 2). A
			// price of 1.44 just passes the 0.01 tolerance and gets 1; any price below that leaves
			// reuseCount at 0.
			float threshold = RemoteConfig.getFloat("ads_eCPM_reuse_threshold_android", 1.45f);
			float step = RemoteConfig.getFloat("ads_eCPM_reuse_step_android", 1.45f) - 0.001f;
			if (getPrice() >= threshold - 0.01) {
				reuseCount = (int) ((getPrice() - threshold) / step) + 1;
				reuseCount = PSTActivity.clamp(reuseCount, 1, RemoteConfig.getInt("ads_eCPM_reuse_count_max_android", 2));
				new StringBuilder().append(this).append(" setup switch ReuseCount=").append(reuseCount);
				PSTActivity.trackEvent("AdManager Reuse setup", (long) (getPrice()*1000));
				if (RemoteConfig.getBoolean("GA_log_SlotReuse_android", true)) {
					PSTActivity.trackValue("AdManager", "Reuse setup", slotName, (long) (getPrice()*1000));
				}
			}
		}
		waitTicks = 30;
		loadedTime = System.currentTimeMillis();
		long dt2 = loadedTime - firstRequestTime;
		long dt1 = loadedTime - requestTime;
		new StringBuilder().append(this).append(" onSlotLoaded(), dt=").append(dt1);
		if (requestTime > 0 && dt1 < 250000) {
			long insertPrice = (long) (getPrice() * 1000);
			PSTActivity.trackEvent(slotName + "_Price", insertPrice);
			PSTActivity.trackEvent(slotName + "_LoadTime", dt1);
			PSTActivity.trackEvent(slotName + "_TotalLoad_Time", dt2);
			PSTActivity.trackEvent(slotName + "_TotalLoad_RequestCount", requestCount);
			PSTActivity.trackEvent("AdManager onAdLoaded Total used Time", slotName, requestCount + "", dt2);
		}
		requestCount = 0;
		firstRequestTime = 0;
		// Runs last, so the slot joins the list only after its state and times are set, because
		// the timer thread may show it at once.
		AdManager.getInstance().addSlot(this);
	}

	/**
	 * Clearing reuseCount keeps a clicked ad from being put back in the list when ShowSlotTask
	 * switches it off.
	 */
	public final void onClicked() {
		if (state != AdState.ADS_SHOW) {
			return;
		}
		reuseCount = 0;
		AdManager.getInstance().forceSwitch();
		long dt = System.currentTimeMillis() - shownTime;
		new StringBuilder().append(this).append(" onSlotClicked(), ClickToOpen dt=").append(dt);
		if (shownTime > 0 && dt < 150000) {
			PSTActivity.trackEvent(slotName + "_ClickToOpen_Time", dt);
			PSTActivity.trackEvent("AdManager ClickToOpen Time", dt);
			PSTActivity.trackEvent("AdManager", "ClickToOpen Time", slotName, dt);
		}
	}

	/**
	 * Expects ADS_REUSE with reuses left. Each call spends one reuse and adds the slot back at its
	 * price with a fresh loadedTime, so the wait-for-show time is measured from here. When no
	 * reuses remain, the slot falls back to NO_ADS.
	 */
	public final void onReuse() {
		if (state != AdState.ADS_REUSE || reuseCount <= 0) {
			new StringBuilder().append(this).append(" Slot reuse finished, reset state");
			state = AdState.NO_ADS;
			waitTicks = 0;
			return;
		}
		new StringBuilder().append(this).append(" switch onSlotReuse(), reuse_count=").append(reuseCount);
		reuseCount--;
		state = AdState.ADS_LOADED;
		loadedTime = System.currentTimeMillis();
		long insertPrice = (long) (getPrice() * 1000);
		PSTActivity.trackEvent("AdManager Reuse insert", insertPrice);
		if (RemoteConfig.getBoolean("GA_log_SlotReuse_android", true)) {
			PSTActivity.trackValue("AdManager", "Reuse insert", slotName, insertPrice);
		}
		AdManager.getInstance().addSlot(this);
	}

	public final void reset() {
		shownTime = 0;
		loadedTime = 0;
		requestTime = 0;
		waitTicks = 0;
		firstRequestTime = 0;
		requestCount = 0;
	}

	/**
	 * Walks eCPMIndex toward 0 until the ratio-adjusted price at that index reaches the manager's
	 * threshold, and stops at 0 in any case. For a ladder of [2.0, 1.2, 0.8], a ratio of 1, a
	 * threshold of 1.0 and index 2, it stops at index 1.
	 */
	protected void adjustToThreshold() {
		float threshold = AdManager.getInstance().eCPMThreshold;
		if (threshold <= 0.0f) { //not set yet
			return;
		}
		int beforeIndex = eCPMIndex;
		// move to lower indices until the price reaches the threshold
		while (eCPMIndex > 0) {
			if (threshold <= priceAt(eCPMIndex) * priceRatio) {
				break;
			}
			eCPMIndex--;
		}
		long newPrice = (long) (priceAt(eCPMIndex) * 1000);
		if (beforeIndex != eCPMIndex) {
			new StringBuilder().append(this).append(" setECPMtoThreshold from idx(").append(beforeIndex).append(") to: ").append(priceAt(eCPMIndex)).append(" at idx(").append(eCPMIndex).append(")");
			PSTActivity.trackEvent("AdManager eCPM_thresh AdsSlot set eCPM", newPrice);
			if (RemoteConfig.getBoolean("GA_log_ECPM_Threshold_android", false)) {
				PSTActivity.trackValue("AdManager", "eCPM_thresh AdsSlot set eCPM", slotName, newPrice);
			}
		} else {
			if (RemoteConfig.getBoolean("GA_log_ECPM_Threshold_android", false)) {
				PSTActivity.trackValue("AdManager", "eCPM_thresh AdsSlot no change", slotName, newPrice);
			}
		}
	}

	public String toString() {
		return slotName + "("+price+")";
	}

}
