/*
 * Background loop that makes one pass per second until AdManager.stopped is set. When
 * nextSwitchTick has run down to zero or below, it takes the highest-priced eligible slot out of
 * the list under the AdManager monitor, recomputes the threshold and may evict the cheapest slot.
 * It then sets the next switch delay from the chosen slot's price and posts ShowSlotTask to the UI
 * thread. While paused it blocks on pauseLock, and the tick is decremented only after that wait,
 * so paused time is not counted.
 */
package com.ELBETIX.StarTracker.ads;

import android.os.SystemClock;

import com.ELBETIX.StarTracker.PSTActivity;
import com.ELBETIX.StarTracker.RemoteConfig;

import java.util.Iterator;

final class SwitchTimerTask implements Runnable {

	final AdManager adManager;

	SwitchTimerTask(AdManager adManager) {
		this.adManager = adManager;
	}

	public final void run() {
		while (!adManager.stopped) {
			// if a slot is waiting to show
			if (adManager.nextSwitchTick <= 0) {
				if (adManager.slots != null) {
					// switch to top slot
					if (!adManager.slots.isEmpty()) {
						new StringBuilder("switchBanner timer trigger, adsSlots=").append(adManager.slots);

						AdsSlot slot = null;
						synchronized (adManager) {

							for(Iterator<AdsSlot> it = adManager.slots.iterator(); it.hasNext(); ) {
								slot = it.next();
							    new StringBuilder("adsSlots get:").append(slot).append(", shouldShowOnScreenUp=").append(slot.canShowOnScreenUp());
								// With the screen off, slots that refuse to show on screen up are
								// skipped. If all of them refuse, slot ends as null and nothing is
								// shown, and the check repeats on every later pass because the
								// tick stays below zero.
								if (adManager.screenOff && slot.canShowOnScreenUp() == false) {
									slot = null;
									continue;
								}
								break;
							}
							if (slot != null) {
								adManager.slots.remove(slot);
								adManager.updateStatus();

								// insert back
								if (adManager.slots != null && adManager.slots.size() > RemoteConfig.getInt("ads_eCPM_reload_last_slot_num_android", 6)) {
									AdsSlot lastSlot = adManager.slots.getLast();	//slots[i] >= slots[i+1]
									if ((lastSlot != null) && !(lastSlot.getPrice() >= adManager.eCPMThreshold - 0.1)) {
										lastSlot = adManager.slots.removeLast();
										if (lastSlot != null) {
											new StringBuilder("reloadLastSlot=").append(lastSlot).append(",eCPM_threshold=").append(adManager.eCPMThreshold);										
											if (RemoteConfig.getBoolean("GA_log_ReloadLastSlot_android", true)) {
												PSTActivity.trackEvent("AdManager", "eCPM_thresh reloadLastSlot", lastSlot.slotName, lastSlot.getPrice());
											}
											lastSlot.state = AdState.NO_ADS;
											lastSlot.waitTicks = 10;
										}
									}
								}
							}
						}
						if (slot != null) {
							float dotMin = RemoteConfig.getFloat("ads_switch_timer_x1_android", 0.5f);
							float dotMax = RemoteConfig.getFloat("ads_switch_timer_x2_android", 3.5f);
							float timeMin = RemoteConfig.getFloat("ads_switch_timer_y1_android", 8.5f);
							float timeMax = RemoteConfig.getFloat("ads_switch_timer_y2_android", 13.5f);
							float time;
							float dot = slot.getPrice();
							// Display time grows linearly with price between the configured
							// bounds. With the defaults, a price of 2.0 gives 8.5 + 5 × 1.5 / 3 =
							// 11 s; the getWaitTime cap then applies, which is 10 for AerServ.
							if (dot <= dotMin) {
								time = timeMin;
							} else if (dot >= dotMax) {
								time = timeMax;
							} else {
								time = timeMin + (timeMax - timeMin)*(dot - dotMin)/(dotMax - dotMin);
							}
							adManager.nextSwitchTick = Math.round(time);
							adManager.nextSwitchTick = Math.min(adManager.nextSwitchTick, slot.getWaitTime());
							int eCPM = (int)(slot.getPrice() * 1000);
							
							// Tracking eCPM and Length (app_using_time).
							long appUsingTime = (System.currentTimeMillis() - adManager.appStartTime)/1000;
							new StringBuilder("[AppTime=").append(appUsingTime).append("]: Top AdsSlot price [").append(slot.slotName).append("]=").append(slot.getPrice())
							.append(", next_switch_tick=").append(adManager.nextSwitchTick);
							
							// Buckets the elapsed seconds for tracking: 15 becomes 14, 37 becomes
							// 35 and 143 becomes 140.
							if (appUsingTime <= 20) {
								appUsingTime /= 2;
								appUsingTime *= 2;
							} else if (appUsingTime <= 60) {
								appUsingTime /= 5;
								appUsingTime *= 5;
							} else {
								appUsingTime /= 10;
								appUsingTime *= 10;
							}
							String appEventValue = "";				
							if (appUsingTime >= 0 && appUsingTime < 999) {
								appEventValue = String.format("%03d", appUsingTime);
								PSTActivity.trackEvent("AdManager show ads eCPM (app using time)", 
										appEventValue,
										slot.slotName,
										adManager.nextSwitchTick,
										adManager.slots.size() + 1,	//plus the one will be removed.
										eCPM);
								PSTActivity.trackValue("AdManager slot length (app using time)", 
										appEventValue,
										PSTActivity.isWifi()?"WiFi":"3G",
										adManager.slots.size() + 1);	//plus the one will be removed.
							}
							if (RemoteConfig.getBoolean("GA_log_NextSwitchTick_android", true)) {
								PSTActivity.trackValue("AdManager", "show ads next_switch_tick", slot.slotName, adManager.nextSwitchTick);
							}
							adManager.activity.uiHandler.post(new ShowSlotTask(adManager, slot));
						}
					} else if (PSTActivity.isNetworkAvailable() && adManager.nextSwitchTick == 0) {
						new StringBuilder("switchBanner timer trigger, no ads, current slot=").append(adManager.currentSlot);
						
						String slotName = "";
						float eCPM = 0.0f;
						if (adManager.currentSlot != null) {
							slotName = adManager.currentSlot.slotName;
							eCPM = adManager.currentSlot.getPrice();
						}
						PSTActivity.trackEvent("AdManager switch ads", "no ads", slotName, eCPM);
					}
				}
			}

			// wait resume
			synchronized (adManager.pauseLock) {
				// Re-checks paused after every wake, including one caused by an interrupt.
				while (adManager.paused) {
					try {
						adManager.pauseLock.wait();
					} catch(InterruptedException e) {}
				}
			}

			// decrease tick quota
			adManager.nextSwitchTick--;
			SystemClock.sleep(1000);
		}
	}

}
