/*
 * Runs on the UI thread when the screen comes on, raising the current ad above the mask.
 */
package com.ELBETIX.StarTracker.ads;

final class ScreenUpTask implements Runnable {

	final AdManager adManager;

	ScreenUpTask(AdManager adManager) {
		this.adManager = adManager;
	}

	public final void run() {
		if (adManager.currentSlot != null) {
			adManager.currentSlot.view.bringToFront();
		}
	}

}
