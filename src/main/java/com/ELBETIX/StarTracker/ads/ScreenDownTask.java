/*
 * Runs on the UI thread when the screen goes off. If the top filler and the mask are shorter than
 * the current ad, it grows them to its height, then brings the mask in front so it covers the ad.
 */
package com.ELBETIX.StarTracker.ads;

final class ScreenDownTask implements Runnable {

	final AdManager adManager;

	ScreenDownTask(AdManager adManager) {
		this.adManager = adManager;
	}

	public final void run() {
		if (adManager.bottomView != null) {
			if (null != adManager.currentSlot) {
				int currentViewHeight = adManager.currentSlot.view.getHeight();
				if (adManager.topView.getHeight() < currentViewHeight) {
					adManager.topView.getLayoutParams().height = currentViewHeight;
					adManager.topView.setLayoutParams(adManager.topView.getLayoutParams());
					adManager.bottomView.getLayoutParams().height = currentViewHeight;
					adManager.bottomView.setLayoutParams(adManager.bottomView.getLayoutParams());
				}
			}

			adManager.bottomView.bringToFront();
		}
	}

}
