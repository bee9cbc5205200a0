/*
 * Runs on the UI thread to put a slot on screen and retire the previous one. It removes any
 * pending view, fits either the outgoing ad or the filler views, attaches the new slot's view to
 * the root layout once and marks the slot ADS_SHOW. It then restacks the views so the mask stays
 * in front while the screen is off and overlayView stays on top. The outgoing slot becomes
 * ADS_REUSE if it has reuses left, otherwise NO_ADS.
 */
package com.ELBETIX.StarTracker.ads;

import android.widget.LinearLayout;

import com.ELBETIX.StarTracker.PSTActivity;
import com.ELBETIX.StarTracker.RemoteConfig;

final class ShowSlotTask implements Runnable {

	final AdManager adManager;
	final AdsSlot slot;

	ShowSlotTask(AdManager adManager, AdsSlot slot) {
		this.adManager = adManager;
		this.slot = slot;
	}

	public final void run() {
		// clear any pending view
		if (adManager.activity.pendingView != null) {
			RemoteConfig.removeView(adManager.activity.pendingView);
			adManager.activity.pendingView = null;
		}

		// adjust top dummy view height
		if (null != adManager.currentSlot) {
			int currentViewHeight = adManager.currentSlot.view.getHeight();
			// An outgoing ad taller than a quarter of the display is squeezed to the filler height
			// instead of growing the fillers.
			if (currentViewHeight > adManager.activity.getWindowManager().getDefaultDisplay().getHeight() / 4) {
				adManager.currentSlot.view.getLayoutParams().height = adManager.topView.getHeight();
				RemoteConfig.fitView(adManager.currentSlot.view);
			} else {
				if (adManager.topView.getHeight() < currentViewHeight) {
					adManager.topView.getLayoutParams().height = currentViewHeight;
					adManager.topView.setLayoutParams(adManager.topView.getLayoutParams());
					adManager.bottomView.getLayoutParams().height = currentViewHeight;
					adManager.bottomView.setLayoutParams(adManager.bottomView.getLayoutParams());
				}
			}
			adManager.topView.bringToFront();
		}

		// switch in slot
		if (slot.view.getParent() != adManager.activity.rootLayout) {
			// AerServ banners get a fixed height of 90 dp on tablets and 50 dp otherwise; other
			// views wrap their content.
			int slotHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
			if (slot instanceof AerServSlot) {
				slotHeight = PSTActivity.isTablet()?RemoteConfig.dp(90):RemoteConfig.dp(50);
			}
			adManager.activity.rootLayout.addView(slot.view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, slotHeight));
		}

		// mark slot as shown
		if (slot.state != AdState.ADS_LOADED) {
			new StringBuilder().append(slot).append(" onSlotShown(), state error, set to no ads, state=").append(slot.state);
			slot.state = AdState.NO_ADS;
		} else {
			slot.state = AdState.ADS_SHOW;
			slot.waitTicks = 30;
			slot.shownTime = System.currentTimeMillis();
			long waitTime = slot.shownTime - slot.loadedTime;
			new StringBuilder().append(slot).append(" onSlotShown(), waiting for show, dt=").append(waitTime);
			if (slot.loadedTime > 0 && waitTime < 350000) {
				long showPrice = (long) (slot.getPrice() * 1000);
				PSTActivity.trackEvent(slot.slotName + "_WaitForShow_Time", waitTime);
				PSTActivity.trackEvent("AdManager Show Price", showPrice);
				PSTActivity.trackEvent("AdManager", "WaitForShow Time", slot.slotName, waitTime);
			}
		}
		slot.view.bringToFront();
		
		// screen off
		if (adManager.screenOff) {
			adManager.bottomView.bringToFront();
		}
		
		// switch
		if (adManager.currentSlot != slot) {
			if (adManager.currentSlot != null) {
				// switch off the previous slot
				AdsSlot previousSlot = adManager.currentSlot;
				new StringBuilder().append(previousSlot).append(" switchOffSlot(), reuse_count=").append(previousSlot.reuseCount);
				if (previousSlot.reuseCount > 0) {
					previousSlot.state = AdState.ADS_REUSE;
					// The outgoing slot waits this many ticks (default 16) as ADS_REUSE.
					previousSlot.waitTicks = RemoteConfig.getInt("ads_eCPM_reuse_interval", 16);
				} else {
					previousSlot.state = AdState.NO_ADS;
					previousSlot.waitTicks = 0;
				}
			}
			adManager.currentSlot = slot;

			// make sure overlay view is on top of all views
			adManager.activity.rootLayout.bringChildToFront(adManager.activity.overlayView);
		}
	}

}
